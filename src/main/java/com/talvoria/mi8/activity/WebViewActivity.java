/*
 * Hosts a BridgeWebView that loads the "url" extra from the launching intent and gives the page
 * native features through named JS bridge handlers. Each handler builds a plugin from the page's
 * JSON string and its reply callback. The plugin is then run directly, started as an activity, or
 * started for a result. In that last case the plugin stays in a field so onActivityResult can pass
 * the outcome back through finishPlugin. Back presses go to the page as a "backEvent" call, and
 * geolocation prompts are granted only to file: origins.
 */
package com.talvoria.mi8.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.talvoria.mi8.R;
import com.talvoria.mi8.plugin.BrowserPlugin;
import com.talvoria.mi8.plugin.ClipboardPlugin;
import com.talvoria.mi8.plugin.ContactPlugin;
import com.talvoria.mi8.plugin.GetUserInfoPlugin;
import com.talvoria.mi8.plugin.InvoicePlugin;
import com.talvoria.mi8.plugin.OpenFilePlugin;
import com.talvoria.mi8.plugin.OpenPhotoLibraryPlugin;
import com.talvoria.mi8.plugin.QRcodePlugin;
import com.talvoria.mi8.plugin.RingUpPlugin;
import com.talvoria.mi8.plugin.SendSMSPlugin;
import com.talvoria.mi8.plugin.SettingPlugin;
import com.talvoria.mi8.plugin.ShowImagePlugin;
import com.talvoria.mi8.plugin.TakePhotoPlugin;
import com.talvoria.mi8.plugin.UpdateBadgerPlugin;
import com.talvoria.mi8.plugin.UpdateLocationPlugin;
import com.talvoria.mi8.plugin.UploadFilePlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    /**
     * Assigned in initView before any handler is registered, because every handler and the
     * location plugin depend on it.
     */
    private BridgeWebView mWebView;
    /**
     * Created once in registerPlugins and shared by the startLocation and stopLocation handlers.
     * Each startLocation call swaps in that call's callback, so location replies go to the most
     * recent caller.
     */
    private UpdateLocationPlugin updateLocationPlugin;
    /**
     * This field and the plugin fields below are replaced on every bridge call. For the ones
     * started for a result, onActivityResult only reaches the plugin created by the latest call.
     */
    private TakePhotoPlugin takePhotoPlugin;
    private OpenPhotoLibraryPlugin openPhotoLibraryPlugin;
    private Bundle mBundle;
    private RingUpPlugin ringUpPlugin;
    private SendSMSPlugin sendSMSPlugin;
    private UploadFilePlugin uploadFilePlugin;
    private GetUserInfoPlugin getUserInfoPlugin;
    private OpenFilePlugin openFilePlugin;
    private UpdateBadgerPlugin updateBadgerPlugin;
    private ShowImagePlugin showImagePlugin;
    private InvoicePlugin invoicePlugin;
    private QRcodePlugin qrcodePlugin;
    private ClipboardPlugin clipboardPlugin;
    private ContactPlugin contactPlugin;
    private SettingPlugin settingPlugin;
    private BrowserPlugin browserPlugin;

    /**
     * Request codes for startActivityForResult. Each must be distinct because onActivityResult
     * picks the plugin to finish by this value alone.
     */
    private static final int INVOICE_REQUEST_CODE = 3;
    private static final int QRCODE_REQUEST_CODE = 4;
    private static final int ALBUM_REQUEST_CODE = 1;
    private static final int CAMERA_REQUEST_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_webview);
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras with a "url" string; initView passes it to
        // loadUrl as its last step.
        mBundle = getIntent().getExtras();
        initView();
    }

    /**
     * Handlers and settings are all applied before loadUrl, so the first page already has the
     * bridge, cookies, JavaScript and the chrome client in place.
     */
    public void initView() {
        mWebView = findViewById(R.id.webview_content);
        // Runs after findViewById because it registers handlers on mWebView and hands the view to
        // UpdateLocationPlugin.
        registerPlugins();
        mWebView.getSettings().setDomStorageEnabled(true);
        // createInstance must precede getInstance, which throws IllegalStateException if no
        // instance was created.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().run();
        CookieManager.getInstance().setAcceptCookie(true);
        // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        // Enabling geolocation only lets the page ask; mWebChromeClient decides each prompt by
        // origin.
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 启动数据库存储API
        mWebView.getSettings().setDatabaseEnabled(true);
        // 设置数据库缓存路径
        String cacheDirPath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setDatabasePath(cacheDirPath);
        mWebView.setWebChromeClient(mWebChromeClient);
        crossDomain();
        // The bit test is true only when the app is built debuggable. The setting is static, so it
        // covers every WebView in the process.
        BridgeWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        mWebView.loadUrl(mBundle.getString("url"));
    }

    /**
     * Calls setAllowUniversalAccessFromFileURLs(false) by reflection on API 16 and above. Any
     * reflection failure is only printed, so view setup and the page load continue.
     */
    private void crossDomain() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Class<?> clazz = mWebView.getSettings().getClass();
                Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                // 本地页面不得读取其他源和本机文件，关闭此项
                method.invoke(mWebView.getSettings(), false);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册插件
     */
    private void registerPlugins() {
        // Built with "{}" data and a null callback; the real callback arrives later through
        // setCallBackFunction in the startLocation handler.
        updateLocationPlugin = new UpdateLocationPlugin("{}", this, null, mWebView);
        mWebView.registerHandler("closeWindow", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The page gets its success reply before the activity is asked to finish.
                function.onCallBack("{\"isSuccess\":true}");
                finish();
            }
        });
        mWebView.registerHandler("takePhoto", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The camera result comes back in onActivityResult under CAMERA_REQUEST_CODE and
                // is finished on this field.
                takePhotoPlugin = new TakePhotoPlugin(data, WebViewActivity.this, function);
                Intent intent = takePhotoPlugin.getIntent();
                startActivityForResult(intent, CAMERA_REQUEST_CODE);
            }
        });
        mWebView.registerHandler("openPhotoLibrary", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                openPhotoLibraryPlugin = new OpenPhotoLibraryPlugin(data, WebViewActivity.this, function);
                Intent intent = openPhotoLibraryPlugin.getIntent();
                startActivityForResult(intent, ALBUM_REQUEST_CODE);
            }
        });
        mWebView.registerHandler("ringUp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Started with startActivity, so onActivityResult never sees it; any reply to the
                // page is left to the plugin itself.
                ringUpPlugin = new RingUpPlugin(data, WebViewActivity.this, function);
                Intent intent = ringUpPlugin.getIntent();
                startActivity(intent);
            }
        });
        mWebView.registerHandler("sendSMS", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                sendSMSPlugin = new SendSMSPlugin(data, WebViewActivity.this, function);
                Intent intent = sendSMSPlugin.getIntent();
                startActivity(intent);
            }
        });
        mWebView.registerHandler("startLocation", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                updateLocationPlugin.setCallBackFunction(function);
                updateLocationPlugin.startLocation();
            }
        });
        mWebView.registerHandler("stopLocation", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The callback is not used here, so the page gets no reply to stopLocation.
                updateLocationPlugin.stopLocation();
            }
        });
        mWebView.registerHandler("uploadFile", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Plugins called directly, like this one, reply through the callback they were
                // given; the activity is not involved afterwards.
                uploadFilePlugin = new UploadFilePlugin(data, WebViewActivity.this, function);
                uploadFilePlugin.uploadFile();
            }
        });
        mWebView.registerHandler("getUserInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                getUserInfoPlugin = new GetUserInfoPlugin(data, WebViewActivity.this, function);
                getUserInfoPlugin.getUserInfo();
            }
        });
        mWebView.registerHandler("openFile", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                openFilePlugin = new OpenFilePlugin(data, WebViewActivity.this, function);
                openFilePlugin.openFile();
            }
        });
        mWebView.registerHandler("updateBadger", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                updateBadgerPlugin = new UpdateBadgerPlugin(data, WebViewActivity.this, function);
                updateBadgerPlugin.updateBadger();
            }
        });
        mWebView.registerHandler("showImage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                showImagePlugin = new ShowImagePlugin(data, WebViewActivity.this, function);
                Intent intent = showImagePlugin.getIntent();
                startActivity(intent);
            }
        });
        mWebView.registerHandler("invoiceInput", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                invoicePlugin = new InvoicePlugin(data, WebViewActivity.this, function);
                Intent intent = invoicePlugin.getIntent();
                startActivityForResult(intent, INVOICE_REQUEST_CODE);
            }
        });
        mWebView.registerHandler("qrcodeScan", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                qrcodePlugin = new QRcodePlugin(data, WebViewActivity.this, function);
                Intent intent = qrcodePlugin.getIntent();
                startActivityForResult(intent, QRCODE_REQUEST_CODE);
            }
        });
        mWebView.registerHandler("clipboardCopy", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                clipboardPlugin = new ClipboardPlugin(data, WebViewActivity.this, function);
                clipboardPlugin.copy();
            }
        });
        mWebView.registerHandler("showContactCard", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                contactPlugin = new ContactPlugin(data, WebViewActivity.this, function);
                Intent intent = contactPlugin.getIntent();
                startActivity(intent);
            }
        });
        mWebView.registerHandler("getSettingInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                settingPlugin = new SettingPlugin(data, WebViewActivity.this, function);
                settingPlugin.getSettingInfo();
            }
        });
        mWebView.registerHandler("openWebBrowser", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                browserPlugin = new BrowserPlugin(data, WebViewActivity.this, function);
                Intent intent = browserPlugin.getIntent();
                startActivity(intent);
            }
        });
    }

    /**
     * Set up as a field initializer, so it already exists when initView installs it on the view.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // 只允许应用自带的本地页面定位，且不保留授权
            callback.invoke(origin, origin.startsWith("file:"), false);
        }
    };


    /**
     * A cancelled or failed result returns early, leaving the pending plugin's callback
     * unanswered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case ALBUM_REQUEST_CODE:
                // Assumes the album picker returned an intent carrying the chosen image Uri.
                Uri uri = data.getData();
                openPhotoLibraryPlugin.finishPlugin(uri);
                break;
            case CAMERA_REQUEST_CODE:
                // The returned intent is ignored here; the plugin is finished with an empty
                // JSONObject.
                takePhotoPlugin.finishPlugin(new JSONObject());
                break;
            case INVOICE_REQUEST_CODE:
                // With no intent nothing is sent. If the extras Bundle is null, the
                // NullPointerException is caught below, and again no reply reaches the page.
                if (data != null) {
                    Bundle b = data.getExtras();
                    JSONObject obj = new JSONObject();
                    try {
                        // Missing extras fall back to "". For example, picPath "/x.jpg" with no
                        // invoiceString gives {"filePath":"/x.jpg","invoiceData":""}.
                        obj.put("filePath", b.getString("picPath", ""));
                        obj.put("invoiceData", b.getString("invoiceString", ""));
                        invoicePlugin.finishPlugin(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case QRCODE_REQUEST_CODE:
                if (data != null) {
                    Bundle b = data.getExtras();
                    try {
                        JSONObject obj = new JSONObject();
                        // For example, a scan extra "abc" yields {"data":"abc"}, and a missing
                        // extra yields {"data":""}.
                        obj.put("data", b.getString("data", ""));
                        qrcodePlugin.finishPlugin(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {
        mWebView.callHandler("backEvent", "{}", new CallBackFunction() {
            @Override
            public void onCallBack(String str) {
            }
        });
    }

}
