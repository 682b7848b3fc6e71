/*
 * Stand-in for the OpenCV Android SDK's BaseLoaderCallback: the default handling of a loader status. On a
 * failure it tells the user and closes the activity that asked for OpenCV.
 */
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader";

    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status == SUCCESS) {
            return;
        }
        Log.e(TAG, "OpenCV loading failed, status " + status);
        Toast.makeText(mAppContext, "OpenCV 加载失败", Toast.LENGTH_LONG).show();
        if (mAppContext instanceof Activity) {
            ((Activity) mAppContext).finish();
        }
    }
}
