/*
 * Closes an activity after five minutes without scan activity by posting a finish task on a
 * main-thread handler. onActivity cancels the pending task and reposts it, onPause cancels it, and
 * shutdown cancels it as well.
 */
package com.talvoria.mi8.invoice;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面长时间无操作（5 分钟未扫到码）时关闭界面
 */
final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask;

    InactivityTimer(final Activity activity) {
        this.activity = activity;
        finishTask = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        // The first countdown starts as soon as the timer is built.
        onActivity();
    }

    /** 有扫码动作时重新计时 */
    synchronized void onActivity() {
        // Removing first keeps at most one finish pending, so the delay restarts instead of
        // stacking.
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    synchronized void onPause() {
        handler.removeCallbacks(finishTask);
    }

    synchronized void onResume() {
        onActivity();
    }

    void shutdown() {
        handler.removeCallbacks(finishTask);
    }
}
