/*
 * Stand-in for the zlbum library's AlbumActivity (not served by any registry): shows the images of the list
 * extra "extra_image" (http or file:// URIs) one per page, starting at page "extra_index", with "n/total"
 * below; universal-image-loader loads each image. A tap on an image closes it.
 */
package com.rajesh.zlbum.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends Activity {
    public static final String EXTRA_IMAGE = "extra_image";
    public static final String EXTRA_INDEX = "extra_index";

    private List<String> images;
    private TextView indexText;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = (List<String>) getIntent().getSerializableExtra(EXTRA_IMAGE);
        if (images == null) {
            images = new ArrayList<>();
        }
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ViewPager viewPager = new ViewPager(this);
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(new ImagePagerAdapter());
        root.addView(viewPager, new FrameLayout.LayoutParams(-1, -1));
        indexText = new TextView(this);
        indexText.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        textParams.bottomMargin = 48;
        root.addView(indexText, textParams);
        setContentView(root);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        viewPager.setCurrentItem(index, false);
        showIndex(viewPager.getCurrentItem());
    }

    private void showIndex(int position) {
        indexText.setText(images.isEmpty() ? "" : (position + 1) + "/" + images.size());
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(AlbumActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(-1, -1));
            ImageLoader.getInstance().displayImage(images.get(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
