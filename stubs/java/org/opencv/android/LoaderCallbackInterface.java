/*
 * Stand-in for the OpenCV Android SDK's LoaderCallbackInterface (org.opencv.android is not in the desktop
 * OpenCV jar the build uses): the status a loader reports to its callback.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    /** The OpenCV library is loaded and ready. */
    int SUCCESS = 0;
    /** The OpenCV library could not be loaded. */

    void onManagerConnected(int status);
}
