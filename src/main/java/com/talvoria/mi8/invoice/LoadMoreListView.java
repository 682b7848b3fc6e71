/*
 * A ListView that asks its listener for the next page when scrolled to the end. The constructor
 * adds a hidden footer holding a small spinner and loading text. onScroll shows the footer, sets
 * the loading flag and calls loadMore once. The flag blocks further calls until the owner calls
 * onLoadComplete, which hides the footer again.
 */
package com.talvoria.mi8.invoice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 滑到底部时自动加载下一页的 ListView：显示“正在加载...”并回调 loadMore，加载完成后调用 onLoadComplete
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMore {
        void loadMore();
    }

    private OnLoadMore loadMoreListen;
    private View footerContent;
    /**
     * True between a loadMore call and the matching onLoadComplete; while it is true, reaching the
     * end triggers nothing.
     */
    private boolean loading = false;

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        // 10 dp converted to pixels, e.g. 20 px at density 2.0.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        content.addView(progressBar);
        TextView text = new TextView(context);
        text.setText("正在加载...");
        text.setPadding(padding, 0, 0, 0);
        content.addView(text);
        content.setVisibility(View.GONE);
        footer.addView(content);
        // Only the inner content is shown or hidden; the footer view itself always stays in the
        // list.
        footerContent = content;
        // 底部加载提示不可点击，点击位置只对应数据行
        addFooterView(footer, null, false);
        // The view is its own scroll listener, so setting another listener with
        // setOnScrollListener would stop automatic loading.
        setOnScrollListener(this);
    }

    public void setLoadMoreListen(OnLoadMore loadMoreListen) {
        this.loadMoreListen = loadMoreListen;
    }

    /** 加载完成：隐藏底部提示，允许下一次加载 */
    public void onLoadComplete() {
        loading = false;
        footerContent.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 只有底部提示时（列表为空）不加载
        if (!loading && loadMoreListen != null && totalItemCount > getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Set before the callback so that scroll events arriving while the page loads are
            // ignored. totalItemCount includes the footer: with 20 data rows the total is 21, and
            // the branch is reached once first visible plus visible count reaches 21.
            loading = true;
            footerContent.setVisibility(View.VISIBLE);
            loadMoreListen.loadMore();
        }
    }
}
