package com.talvoria.mi8.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * 安装包下载完成的广播（action 为本类全名），把下载的文件交给安装监听
 */
public class MyBroadCast extends BroadcastReceiver {
    public static final String EXTRA_FILE = "file";

    private goToInstallAppListener mListener;

    public MyBroadCast() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        File file = (File) intent.getSerializableExtra(EXTRA_FILE);
        if (mListener != null && file != null) {
            mListener.goToInstall(file);
        }
    }

    public void setGoToInstallAppListener(goToInstallAppListener listener) {
        this.mListener = listener;
    }

    public interface goToInstallAppListener {
        void goToInstall(File file);
    }
}
