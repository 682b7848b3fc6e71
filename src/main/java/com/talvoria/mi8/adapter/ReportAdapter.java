/*
 * Feeds a ListView with reports, each row showing a title and a ReportViewPager of charts. getView
 * recycles row views through a ViewHolder stored as the view's tag. The holder remembers which
 * ReportModel it last bound, so chart data is set again only when a recycled row shows a different
 * report.
 */
package com.talvoria.mi8.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.model.ReportModel;
import com.talvoria.mi8.viewpager.ReportViewPager;

import java.util.LinkedList;

/**
 * 报表列表适配器：每行一个报表标题和它的图表ViewPager
 */
public class ReportAdapter extends BaseAdapter {
    /**
     * Kept by reference, so changes to this list show up after notifyDataSetChanged; positions
     * index it directly.
     */
    private LinkedList<ReportModel> mData;
    private Context mContext;

    public ReportAdapter(LinkedList<ReportModel> mData, Context mContext) {
        this.mData = mData;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items are inserted or
        // removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_report, parent, false);
            viewHolder.txt_title = (TextView) convertView.findViewById(R.id.listitem_report_title);
            viewHolder.vp_chart = (ReportViewPager) convertView.findViewById(R.id.listitem_report_viewpager);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ReportModel model = mData.get(position);
        viewHolder.txt_title.setText(model.getTitle());
        // ListView 会多次取同一行，同一报表只请求一次图表
        if (viewHolder.model != model) {
            viewHolder.model = model;
            viewHolder.vp_chart.setViewData(model.getRecord());
        }
        return convertView;
    }

    public final class ViewHolder {
        public TextView txt_title;
        public ReportViewPager vp_chart;
        /**
         * Last model bound to this row; it is null in a freshly inflated row, so the first bind
         * always sets chart data.
         */
        public ReportModel model;
    }
}
