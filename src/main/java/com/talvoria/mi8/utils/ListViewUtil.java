package com.talvoria.mi8.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 *ListView工具类
 */
public class ListViewUtil {
    /**
     * 动态设置ListView的高度
     *
     * @param listview 需要设置高度的ListView
     */
    public static void setListViewHeightBasedOnChildren(ListView listview) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listview.getAdapter();
        // Without an adapter the height stays unchanged.
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {// listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listview);
            // measure(0, 0) passes UNSPECIFIED for both sides, so each item reports its natural
            // size.
            listItem.measure(0, 0);// 计算子项View 的宽高
            // Each item counts as measured. For example, three 100px rows with 2px dividers give
            // 3*100 + 2*2 = 304.
            totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.height = totalHeight
                + (listview.getDividerHeight() * (listAdapter.getCount() - 1));// listview.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listview.setLayoutParams(params);

    }
}
