/*
 * Stand-in for the OpenCV Android SDK's OpenCVLoader: initDebug loads the OpenCV natives that the openpnp
 * OpenCV jar carries for this host (Linux x86_64 or ARMv8), instead of the Android libopencv_java.so.
 */
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "OpenCV natives not loaded", t);
            return false;
        }
    }
}
