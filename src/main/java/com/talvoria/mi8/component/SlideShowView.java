/*
 * Shows a set of web images as swipeable pages, with one dot view per image, and opens a web page
 * activity when a page is tapped. setImageUrls is the entry point: it swaps in fresh view lists,
 * then initUI inflates the layout, builds one tagged ImageView and one dot per map, and attaches
 * the pager adapter and page listener. Before that call the view has no children. The adapter
 * loads each page's image through the shared universal-image-loader instance when the pager
 * creates that page. The page listener wraps between the last and first page, and a scheduled task
 * with a Handler can advance the shared currentItem off the UI thread and apply it on the
 * Handler's thread.
 */
package com.talvoria.mi8.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.NormalWebViewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SlideShowView extends FrameLayout implements View.OnClickListener {

    // 使用universal-image-loader读取网络图片
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Each map gives one page: initUI reads its "imageUrls" value as the picture address, and
     * onClick reads its "imageUris" value as the link to open.
     */
    private List<Map<String, String>> imageUrls;
    //装点的ImageView数组
    private List<View> dotViewsList;

    //图片滚动当前图片下标
    private int currentItem = 0;
    private static final int TIME_INTERVAL = 5;
    //是否自动滚动
    private static final boolean isAutoPlay = false;
    //自动滚动的线程池
    private ScheduledExecutorService scheduledExecutorService;

    //放轮播图片的ImageView 的list
    private List<ImageView> imageViewsList;
    /**
     * Kept for building views in initUI and for starting the web page activity from onClick.
     */
    private Context context;
    /**
     * Set by initUI, so it stays null until a non-empty list is passed to setImageUrls.
     */
    private ViewPager viewPager;
    /**
     * Upper bound of the loop in destoryBitmaps.
     */
    private static final int IMAGE_COUNT = 5;

    public SlideShowView(Context context) {
        this(context, null);
    }

    public SlideShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor path ends here, so creating any instance initializes the process-wide
     * ImageLoader singleton with its default configuration.
     */
    public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initImageLoader(context);
    }

    /**
     * 开始轮播图切换
     */
    private void startPlay() {
        // A single-thread executor runs the task first after 1 second and then every 4 seconds, so
        // one run never overlaps the next. Each call makes a new executor and overwrites the
        // field.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 4, TimeUnit.SECONDS);
    }

    /**
     * 停止轮播图切换
     */
    private void stopPlay() {
        // Only stops further runs of the executor made by the last startPlay; the field is null
        // until startPlay has run once.
        scheduledExecutorService.shutdown();
    }

    /**
     * 初始化相关Data
     */
    private void initData() {
        // New lists on each call, so a second setImageUrls builds its pages from scratch instead
        // of appending to the old ones.
        imageViewsList = new ArrayList<ImageView>();
        dotViewsList = new ArrayList<View>();
        initUI(context);
    }

    /**
     * The only public way to fill the view; a null or empty list builds no pages.
     */
    public void setImageUrls(List<Map<String, String>> imageUrls) {
        this.imageUrls = imageUrls;
        initData();
    }

    @Override
    public void onClick(View v) {
        // Page ids are their list positions set in initUI. Positions 0 to 3 have a case each;
        // a fifth or later page opens its link through default.
        switch (v.getId()) {
            case 0:
                Intent intent = new Intent(context, NormalWebViewActivity.class);
                Bundle bundle = new Bundle();
                // Example: tapping the third page, whose id is 2, passes
                // imageUrls.get(2).get("imageUris") to NormalWebViewActivity under the extra key
                // "url".
                bundle.putString("url", imageUrls.get(0).get("imageUris"));
                intent.putExtras(bundle);
                context.startActivity(intent);
                break;
            case 1:
                Intent intent1 = new Intent(context, NormalWebViewActivity.class);
                Bundle bundle1 = new Bundle();
                bundle1.putString("url", imageUrls.get(1).get("imageUris"));
                intent1.putExtras(bundle1);
                context.startActivity(intent1);
                break;
            case 2:
                Intent intent2 = new Intent(context, NormalWebViewActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("url", imageUrls.get(2).get("imageUris"));
                intent2.putExtras(bundle2);
                context.startActivity(intent2);
                break;
            case 3:
                Intent intent3 = new Intent(context, NormalWebViewActivity.class);
                Bundle bundle3 = new Bundle();
                bundle3.putString("url", imageUrls.get(3).get("imageUris"));
                intent3.putExtras(bundle3);
                context.startActivity(intent3);
                break;
            default:
                Intent intent4 = new Intent(context, NormalWebViewActivity.class);
                Bundle bundle4 = new Bundle();
                bundle4.putString("url", imageUrls.get(v.getId()).get("imageUris"));
                intent4.putExtras(bundle4);
                context.startActivity(intent4);
                break;
        }
    }

    /**
     * 初始化Views等UI
     */
    private void initUI(Context context) {
        // Returns before removeAllViews, so a null or empty list leaves whatever children the view
        // already had.
        if (imageUrls == null || imageUrls.size() == 0)
            return;
        // A later list replaces the layout built for an earlier one.
        removeAllViews();
        // Attaching the inflated layout to this view is what lets the findViewById calls below
        // find the dot layout and the pager.
        LayoutInflater.from(context).inflate(R.layout.layout_slideshow, this, true);

        LinearLayout dotLayout = (LinearLayout) findViewById(R.id.slideshow_dotlayout);
        dotLayout.removeAllViews();

        // 热点个数与图片特殊相关
        for (int i = 0; i < imageUrls.size(); i++) {
            ImageView view = new ImageView(context);
            // The id is the list index, which onClick uses to pick the link.
            view.setId(i);
            // The tag carries the picture address until instantiateItem hands it to the image
            // loader.
            view.setTag(imageUrls.get(i).get("imageUrls"));
            // Only the first page stretches to fill its bounds; the others keep the ImageView
            // default scale type.
            if (i == 0)
                view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setOnClickListener(this);
            imageViewsList.add(view);

            ImageView dotView = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels, giving each dot 4 px of space on both sides.
            params.leftMargin = 4;
            params.rightMargin = 4;
            dotLayout.addView(dotView, params);
            dotViewsList.add(dotView);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setFocusable(true);

        // Set only after the loop, because the adapter's count is the size of imageViewsList.
        viewPager.setAdapter(new MyPagerAdapter());
        viewPager.setOnPageChangeListener(new MyPageChangeListener());
    }

    /**
     * Walks the first IMAGE_COUNT pages, so imageViewsList must hold at least that many views.
     * Clearing each drawable's callback drops its reference back to the view.
     */
    private void destoryBitmaps() {
        for (int i = 0; i < IMAGE_COUNT; i++) {
            ImageView imageView = imageViewsList.get(i);
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                //解除drawable对view的引用
                drawable.setCallback(null);
            }
        }
    }

    /**
     * Static so it can be called without an instance; it configures the global loader that
     * instantiateItem uses.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
        ImageLoader.getInstance().init(config);
    }

    /**
     * Pages are the prebuilt ImageViews themselves: instantiateItem returns the view it added, and
     * isViewFromObject matches them by identity.
     */
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(imageViewsList.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader cl) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Each time the pager creates a page, the image is requested again and drawn with
            // corners rounded by 20 px.
            ImageView imageView = imageViewsList.get(position);
            DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(20)).build();
            // String concatenation turns the tag into text, so a page with no tag passes the
            // string "null".
            imageLoader.getInstance().displayImage(imageView.getTag() + "", imageView, options);
            ((ViewPager) container).addView(imageViewsList.get(position));

            return imageViewsList.get(position);
        }

        @Override
        public int getCount() {
            return imageViewsList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * This listener's own flag, separate from the class constant of the same name; it records
         * whether the last scroll reached the settling state.
         */
        boolean isAutoPlay = false;

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING:// 手势滑动中
                    isAutoPlay = false;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:// 界面切换中
                    isAutoPlay = true;
                    break;
                case ViewPager.SCROLL_STATE_IDLE:// 滑动结束，即切换完毕或者加载完毕
                    // 当前为最后一张，此时从右向左滑，则切换到第一张
                    if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !isAutoPlay) {
                        viewPager.setCurrentItem(0);
                    }
                    // 当前为第一张，此时从左向右滑，则切换到最后一张
                    else if (viewPager.getCurrentItem() == 0 && !isAutoPlay) {
                        // The mirror case: a drag that ends on index 0 without settling jumps to
                        // the last index, which is 4 with 5 pages.
                        viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
                    }
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int pos) {
            // Keeps currentItem on the page the user reached, so the timed task advances from
            // there.
            currentItem = pos;
            for (int i = 0; i < dotViewsList.size(); i++) {
            }
        }
    }

    /**
     * 执行轮播图切换任务
     */
    private class SlideShowTask implements Runnable {

        @Override
        public void run() {
            // Locking on viewPager needs initUI to have set it first.
            synchronized (viewPager) {
                // Wraps past the end: with 5 pages, index 4 becomes 0.
                currentItem = (currentItem + 1) % imageViewsList.size();
                // The page change itself is left to the Handler, so the ViewPager is not touched
                // from this worker thread.
                handler.obtainMessage().sendToTarget();
            }
        }

    }

    /**
     * 切换到当前下标的轮播图
     */
    private Handler handler = new Handler() {

        // The no-argument Handler is bound to the looper of the thread that constructed the view,
        // so this runs there and moves the pager to the index the task stored.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            viewPager.setCurrentItem(currentItem);
        }

    };
}
