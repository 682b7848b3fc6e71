/*
 * Returns the "ngpush" folder under the app's private files directory, creating it and any missing
 * parents first.
 */
package com.talvoria.mi8.push;

import android.content.Context;

import java.io.File;

/**
 * 推送配置文件所在目录
 */
public class DirectoryUtil {

    public static File getPropertiesDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "ngpush");
        dir.mkdirs();
        return dir;
    }
}
