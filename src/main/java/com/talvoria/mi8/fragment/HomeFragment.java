/*
 * Builds the home screen. It shows a date line and a weather line, and the weather comes from a
 * one-shot location fix followed by a live weather query. It also shows a pager of package blocks
 * fetched from the server and two list views of work and project modules taken from ModuleUtil.
 * The package list, the weather text and requests posted by the module adapters all reach the UI
 * through the public handler as message codes. The inflated view is cached, so the setup and
 * network requests run once per fragment instance. Location updates stop on the first successful
 * fix, or in onDestroy.
 */
package com.talvoria.mi8.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.BlockDetailActivity;
import com.talvoria.mi8.activity.ModuleListActivity;
import com.talvoria.mi8.activity.WebViewActivity;
import com.talvoria.mi8.adapter.ModuleAdapter;
import com.talvoria.mi8.component.ModuleBlock;
import com.talvoria.mi8.dialog.Alert;
import com.talvoria.mi8.invoice.MainActivity;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.ListViewUtil;
import com.talvoria.mi8.utils.ModuleUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;
import com.talvoria.mi8.utils.UrlUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现主页面中间内容 包括功能模块和工作项目
 */
public class HomeFragment extends Fragment implements View.OnClickListener, AMapLocationListener, WeatherSearch.OnWeatherSearchListener {
    /**
     * Cached root view. A later onCreateView returns it unchanged, so the location request, the
     * package request and the adapters are not created again.
     */
    private View mView;

    private LinearLayout blockLayout;

    private ViewPager viewPager;
    private List<Map<String, String>> imageList = new ArrayList<>();


    private TextView weatherView;
    private TextView dateView;


    /**
     * Started in initWeather and stopped either in onLocationChanged after a good fix or in
     * onDestroy.
     */
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;


    private ArrayList<com.talvoria.mi8.model.Module> moduleList = new ArrayList<>();
    private Alert mAlert;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On a second onCreateView the cached view is returned early, skipping everything below.
        if (mView != null) {
            return mView;
        }
        //第一个参数用来标识展示的布局，第二个参数则用来指定该布局的父视图是什么  false为直接返回inflate 若为true，则为container
        mView = inflater.inflate(R.layout.activity_home, null);

        weatherView = (TextView) mView.findViewById(R.id.home_weather);
        dateView = (TextView) mView.findViewById(R.id.home_date);
        // The pattern "yyyy-MM-dd EEEE" gives the date followed by the weekday name in the
        // device's default locale.
        dateView.setText(getDateStr(new Date(), "yyyy-MM-dd EEEE"));
        // Only starts the location request; the weather text arrives later as handler message 4.
        initWeather();


        mView.findViewById(R.id.home_advertising).setOnClickListener(this);

        viewPager = (ViewPager) mView.findViewById(R.id.home_block_viewPager);
        // Sets a 40-pixel gap between pages and keeps up to three pages on each side of the
        // current one attached.
        viewPager.setPageMargin(40);
        viewPager.setOffscreenPageLimit(3);
        initBlockLayout();

        //初始化工作 和 项目的listview
        ModuleUtil moduleUtil = ModuleUtil.getInstance();
        moduleList =  moduleUtil.getModuleArrayList();

        //初始化工作
        ModuleAdapter moduleAdapter = new ModuleAdapter(getActivity(), moduleUtil.getWorkArrayList(), handler);
        ListView listView = (ListView) mView.findViewById(R.id.home_listview);
        listView.setAdapter(moduleAdapter);
        //重新计算ListView的高
        ListViewUtil.setListViewHeightBasedOnChildren(listView);

        //初始化项目
        ModuleAdapter projectAdapter = new ModuleAdapter(getActivity(), moduleUtil.getProjectArrayList(), handler);
        ListView projectListView = (ListView) mView.findViewById(R.id.home_listview_project);
        projectListView.setAdapter(projectAdapter);
        ListViewUtil.setListViewHeightBasedOnChildren(projectListView);
        return mView;
    }

    //初始化信息块
    private void initBlockLayout() {
        //加载数据
        HttpUtil.sendPostRequest(UrlUtil.getNSServer() + "app/GetPackageList", new JSONObject(), new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {

            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                String resultString = response.body().string();
                try {
                    JSONObject json = new JSONObject(resultString);
                    // Only a response with success true is used. Each row must carry packageName,
                    // brief and id, and any missing key ends parsing in the catch.
                    if (json.getBoolean("success")) {
                        JSONArray arr = json.getJSONArray("rows");
                        List<ModuleBlock> list = new ArrayList<>();
                        for (int i=0; i<arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            // Every block uses this fragment as its click listener, so a tap
                            // reaches onClick's default branch and opens that block's detail.
                            ModuleBlock moduleBlock = new ModuleBlock(getContext());
                            moduleBlock.setOnClickListener(HomeFragment.this);
                            moduleBlock.updateView(obj.getString("packageName"), obj.getString("brief"), i, obj.getString("id"));
                            list.add(moduleBlock);
                        }
                        // Code 3 carries the block list. The handler casts it to ArrayList, which
                        // matches the list created here.
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = list;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initWeather() {
        //初始化定位
        mLocationClient = new AMapLocationClient(getContext());
        //设置定位回调监听
        mLocationOption = new AMapLocationClientOption();
        mLocationClient.setLocationListener(this);
        //AMapLocationMode.Hight_Accuracy: 高精度定位模式：会同时使用网络定位和GPS定位，优先返回最高精度的定位结果；
        //AMapLocationMode.Device_Sensors:仅设备模式：不支持网络定位，返回速度会很慢;
        //AMapLocationMode.Battery_Saving:低功耗模式：不会使用GPS和其他传感器，仅基于网络定位
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); //采用高精度定位
        //只定位一次，默认为false
        mLocationOption.setOnceLocation(true);
        //使用option
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation(); //开始定位
    }

    /**
     * A null or empty format falls back to the full date-and-time pattern.
     */
    public static String getDateStr(Date date, String format) {
        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //未定位成功时停止定位，释放对本界面的引用
        mLocationClient.stopLocation();
    }

    @Override
    public void onClick(View view) {
        // The advertising view opens the module list, a ModuleBlock opens its detail, and any
        // other view id does nothing.
        switch (view.getId()) {
            //展开全部项目
            case R.id.home_advertising: {
                Intent intent = new Intent();
                intent.setClass(getContext(), ModuleListActivity.class);
                startActivity(intent);
                break;
            }
            //打开套餐详情
            default:
                if (view instanceof ModuleBlock) {
                    Intent intent = new Intent(getContext(), BlockDetailActivity.class);
                    // The detail screen receives the block's id and title text as extras.
                    intent.putExtra("blockId", ((ModuleBlock) view).getBlockId());
                    intent.putExtra("blockdetailTitle", ((ModuleBlock) view).getTitleText());
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Message codes: 1 opens a URL (obj is a String), 2 opens the invoice screen, 3 fills the
     * pager, 4 sets the weather text, 5 shows a no-permission alert. Messages that arrive after the
     * fragment has left its activity are dropped.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    // Code 1 expects a String URL in obj, which is passed to WebViewActivity under
                    // "url".
                    String url = (String) msg.obj;
                    FragmentActivity activity = getActivity();
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                }
                case 2: {
                    //打开票据页面
                    String address = SharedPreferencesUtils.getInstance().getValue(getContext(), "address", "");
                    String esn = SharedPreferencesUtils.getInstance().getValue(getContext(), "esn", "");
                    String username = SharedPreferencesUtils.getInstance().getValue(getContext(), "username", "");
                    Intent intent = new Intent();
                    intent.setClass(getContext(), MainActivity.class);
                    // Sends the stored address as productURL, the username as operatorCode and esn
                    // as enterpriseNo, with an empty operatorName and both flags off.
                    Bundle bundle = new Bundle();
                    bundle.putString("productURL", address);
                    bundle.putString("operatorName", "");
                    bundle.putString("operatorCode", username);
                    bundle.putString("enterpriseNo", esn);
                    bundle.putString("productName", "mi8");
                    bundle.putBoolean("needAttachment",  false); //是否需要附件
                    bundle.putBoolean("needCallback",false); //回调结果
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                }
                case 3: {
                    //线程 加载完毕后接收和解析数据用的
                    ArrayList<ModuleBlock> list = (ArrayList<ModuleBlock>) msg.obj;
                    // A new adapter replaces any earlier one, so the pager shows only the latest
                    // list.
                    viewPager.setAdapter(new MyPagerAdapter(list));
                    break;
                }
                case 4: {
                    //更新天气
                    String weather = (String) msg.obj;
                    // The text is built as city plus a space plus the weather description in
                    // onWeatherLiveSearched.
                    weatherView.setText(weather);
                    break;
                }
                case 5: {
                    //无权限
                    mAlert = new Alert(getContext());
                    mAlert.builder().setMsg("无功能权限").setPositiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mAlert.dissmiss();
                        }
                    }).show();
                    break;
                }


            }
        }
    };

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Only a zero error code goes on to the weather query. Any other code is logged and
            // the client is left running until onDestroy.
            if (aMapLocation.getErrorCode() == 0) {
                //可在其中解析amapLocation获取相应内容。
                int locationType = aMapLocation.getLocationType(); //获取定位到的位置信息的类型
                double latitude = aMapLocation.getLatitude(); //纬度
                double longitude = aMapLocation.getLongitude(); //经度
                float accuracy = aMapLocation.getAccuracy(); //精度信息
                String city = aMapLocation.getCity(); //获取城市
                // Stopping here ends location work after the first good fix. The city from the fix
                // then drives the live weather query.
                mLocationClient.stopLocation();
                //解析天气
                WeatherSearchQuery mQuery = new WeatherSearchQuery(city, WeatherSearchQuery.WEATHER_TYPE_LIVE);
                WeatherSearch mWeatherSearch = new WeatherSearch(getContext());
                mWeatherSearch.setOnWeatherSearchListener(HomeFragment.this);
                mWeatherSearch.setQuery(mQuery);
                mWeatherSearch.searchWeatherAsyn();
            } else {
                Log.e("AmapError","location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
            }
        }
    }

    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult weatherLiveResult, int rCode) {
        // Only result code 1000 with a non-null live result updates the weather line. Any other
        // result leaves the line unchanged.
        if (rCode == 1000) {
            if (weatherLiveResult != null && weatherLiveResult.getLiveResult() != null) {
                LocalWeatherLive weatherLive = weatherLiveResult.getLiveResult();
                System.out.println("weather:" + weatherLive.getWeather());
                Message message = new Message();
                message.what = 4;
                message.obj = weatherLive.getCity() + " " + weatherLive.getWeather();
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult localWeatherForecastResult, int i) {

    }

    /**
     * Pages are the ModuleBlock views themselves. instantiateItem adds the block and returns it as
     * the page key, and isViewFromObject matches a view against that key by identity.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private List<ModuleBlock> list;

        public MyPagerAdapter(List<ModuleBlock> list) {
            super();
            this.list = list;
        }

        @Override
        public void destroyItem(View viewPager, int position, Object view) {
            ((ViewPager)viewPager).removeView(list.get(position));
        }

        @Override
        public void finishUpdate(View view) {

        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(list.get(position));//在viewpager中添加显示的该节点的内容
            return list.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }
    }
}
