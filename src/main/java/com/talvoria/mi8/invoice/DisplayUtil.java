/*
 * Returns the screen's pixel width and height, read from the context's resource display metrics,
 * packed into an Android Point.
 */
package com.talvoria.mi8.invoice;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具
 */
public class DisplayUtil {

    // 屏幕宽高（像素）
    public static Point getScreenMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
