package com.talvoria.mi8.utils;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * 桌面图标角标
 */
public class BadgerUtil {

    /**
     * 设置桌面图标角标数，0 清除角标
     */
    public static void setBadger(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }
}
