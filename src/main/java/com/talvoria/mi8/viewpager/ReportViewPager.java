/*
 * A ViewPager that fetches a report's page URLs from the server and shows them through
 * ReportVpAdapter. setViewData takes the report code from the first view set's URL and posts it
 * with the stored address and cookie. The network callback collects each record's htmlurl into a
 * list made for that call. That list goes to handler, which installs a new adapter only if the
 * list is still the current one, so a late reply to an earlier call cannot replace a newer result.
 */
package com.talvoria.mi8.viewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talvoria.mi8.adapter.ReportVpAdapter;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportViewPager extends ViewPager {

    /**
     * Kept so the handler can build the adapter with the constructing context.
     */
    private Context mContext;
    /**
     * Points to the list of the latest setViewData call; handler compares message lists against it
     * by identity.
     */
    private List<String> list = new ArrayList<>();

    public ReportViewPager(Context context) {
        super(context);
        this.mContext = context;
    }

    public ReportViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // Only the XML constructor installs this. On every touch it lets the parent intercept
        // touches again, and returning false still lets the ViewPager handle the event itself.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
    }

    /**
     * 设置需要放到该viewpager中的数据
     */
    public void setViewData(JSONObject object) {
        // Replaced rather than cleared, so an adapter built from the earlier list is not changed.
        // Each request fills its own list; only the latest one's is shown.
        final List<String> pages = new ArrayList<>();
        list = pages;
        String calc_id = "";
        try {
            // Only the first view set's Url is read; a missing Viewsets or Url throws, which is
            // caught below and leaves calc_id empty.
            String url = object.getJSONArray("Viewsets").getJSONObject(0).getString("Url");
            // Takes the text between "RepCode=" (8 characters) and "&RepSrc":
            // "...RepCode=R01&RepSrc=x" gives "R01". Without both markers, RepCode first, it stays "".
            int start = url.indexOf("RepCode=");
            // Searching from start ensures the end marker found comes after RepCode.
            int end = start < 0 ? -1 : url.indexOf("&RepSrc", start);
            if (end >= 0)
                calc_id = url.substring(start+8, end);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The saved address is the prefix of the endpoint URL, and the saved cookie goes with the
        // request.
        String address = SharedPreferencesUtils.getInstance().getValue(getContext(), "address", "");
        String cookie = SharedPreferencesUtils.getInstance().getValue(getContext(), "cookie", "");
        try {
            System.out.println("calc_id:" + calc_id);
            JSONObject obj = new JSONObject();
            obj.put("calc_id", calc_id);
            obj.put("calc_type", "report");
            // The callback may run off the UI thread, which is why results go through handler
            // instead of touching the adapter here.
            HttpUtil.sendPostRequestWithCookie(address + "/rest/api/EPM/EPMMetopeApi/PostAndConfigureBiHtml_Obj", obj, cookie, new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {

                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    final String json = response.body().string();
                    try {
                        JSONObject object = new JSONObject(json);
                        // If Msg or Record is missing, or a record lacks htmlurl, the exception
                        // stops the loop, no message is sent, and the pager stays unchanged.
                        JSONArray array = object.getJSONObject("Msg").getJSONArray("Record");
                        for (int i=0; i<array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            pages.add(obj.getString("htmlurl"));
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        // The list object itself is sent so handler can tell whether it belongs to
                        // the latest request.
                        msg.obj = pages;
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the looper of the thread constructing the view. Message 1 builds a new adapter over
     * list when its pages are still the current list.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If setViewData ran again before this message arrived, list is a newer object and
            // these stale pages are dropped.
            if (msg.what == 1 && msg.obj == list) {
                ReportVpAdapter adapter = new ReportVpAdapter(mContext, list);
                ReportViewPager.this.setAdapter(adapter);
            }
        }
    };
}
