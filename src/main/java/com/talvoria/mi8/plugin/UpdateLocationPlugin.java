/*
 * Streams device locations to the web page. startLocation builds one AMap location client on first
 * use, in high-accuracy continuous mode. It then acknowledges the start through the bridge
 * callback and starts the client. Each fix or error goes to onLocationChanged, which packs it into
 * JSON for the page's updateLocation handler. stopLocation stops the client but keeps it for
 * reuse.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 持续定位：startLocation 开始后，每次定位结果都通过页面的 updateLocation 处理器发给页面，stopLocation 停止
 */
public class UpdateLocationPlugin extends BasePlugin implements AMapLocationListener {
    private BridgeWebView webView;
    private AMapLocationClient mLocationClient;

    public UpdateLocationPlugin(String data, Context context, CallBackFunction callBackFunction, BridgeWebView webView) {
        super(data, context, callBackFunction);
        this.webView = webView;
    }

    public void startLocation() {
        // The client is made once per plugin, so repeated starts reuse it and its listener instead
        // of creating new ones.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(getContext());
            mLocationClient.setLocationListener(this);
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // Continuous mode: results keep arriving until stopLocation is called.
            option.setOnceLocation(false);
            mLocationClient.setLocationOption(option);
        }
        if (getCallBackFunction() != null) {
            // The page hears that the start was accepted before any fix arrives; when the callback
            // is null this step is skipped.
            getCallBackFunction().onCallBack("{\"isSuccess\":true}");
        }
        mLocationClient.startLocation();
    }

    public void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        JSONObject resultObj = new JSONObject();
        try {
            // Error code 0 means a valid fix; any other code sends isSuccess false with the SDK's
            // error code and message.
            if (aMapLocation.getErrorCode() == 0) {
                resultObj.put("isSuccess", true);
                resultObj.put("latitude", aMapLocation.getLatitude());
                resultObj.put("longitude", aMapLocation.getLongitude());
                resultObj.put("accuracy", aMapLocation.getAccuracy());
                resultObj.put("city", aMapLocation.getCity());
            } else {
                resultObj.put("isSuccess", false);
                resultObj.put("errCode", aMapLocation.getErrorCode());
                resultObj.put("errMsg", aMapLocation.getErrorInfo());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The empty callback ignores any reply from the page.
        webView.callHandler("updateLocation", resultObj.toString(), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
            }
        });
    }
}
