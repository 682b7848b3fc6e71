/*
 * Pages through report charts, one web page for each URL in the list. instantiateItem inflates a
 * page holding a ReportWebview, configures it, loads the URL at that position, adds the page to
 * the container and returns the page view itself as the page key. isViewFromObject matches pages
 * by identity, and destroyItem removes the page and destroys its web view.
 */
package com.talvoria.mi8.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.talvoria.mi8.R;
import com.talvoria.mi8.webview.ReportWebview;

import java.util.List;

/**
 * Reports详情页ViewPager的适配器
 */

public class ReportVpAdapter extends PagerAdapter{
    private Context mContext;
    private List<String> mData;

    public ReportVpAdapter(Context context, List<String> data) {
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inflated without a parent; container.addView below attaches it.
        View view = View.inflate(mContext,R.layout.report_vp_item,null);
        ReportWebview chart = (ReportWebview)view.findViewById(R.id.listitem_report_chart);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        chart.setWebViewClient(new WebViewClient());
        chart.setFocusable(false);
        WebSettings webSettings = chart.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//优先使用缓存，没有缓存时从网络加载
        webSettings.setJavaScriptEnabled(true);//设置web页面支持javascript。正常网页一般都支持js脚本。默认为false。
        webSettings.setDomStorageEnabled(true);//开启DOM storage API 功能,这个设置是提供一种比Cookie更好的本地化存储，SessionStorage ，LocalStorage 属于Web Storage的内容。
        webSettings.setUseWideViewPort(true);//设置是否为有宽视图端口，参数true时会采用宽视图端口加载页面，参数false会采用当前的大视图端口加载页面。简单来说就是是否打开应用程序的可视区域功能。

        webSettings.setLoadWithOverviewMode(true);//设置是否加载概览模式，让页面自适应当前WebView的区域。
        chart.loadUrl(mData.get(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page is detached from the container before its web view is destroyed.
        container.removeView((View) object);
        ((ReportWebview) ((View) object).findViewById(R.id.listitem_report_chart)).destroy();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }



}
