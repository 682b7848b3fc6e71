package com.talvoria.mi8.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Lazily created singleton. getInstance is synchronized, so concurrent first calls share one
 * instance.
 */
public class LoadLocalImageUtil {

    private static LoadLocalImageUtil instance;


    private LoadLocalImageUtil() {}


    public static synchronized LoadLocalImageUtil getInstance() {
        if (instance == null) {
            instance = new LoadLocalImageUtil();
        }
        return instance;
    }


    public void displayFromSDCard(String path, ImageView imageView) {
        ImageLoader.getInstance().displayImage("file://" + path, imageView);
    }


    public void displayFromAssets(String path, ImageView imageView) {
        ImageLoader.getInstance().displayImage("assets://" + path, imageView);
    }


    public void displayFromDrawable(int resID, ImageView imageView) {
        ImageLoader.getInstance().displayImage("drawable://" + resID, imageView);
    }


    public void displayFromContent(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage("content://" + uri, imageView);
    }
}
