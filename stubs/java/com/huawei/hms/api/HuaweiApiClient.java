/*
 * Stand-in for the HMS HuaweiApiClient (not served by any registry): only the members the app calls.
 * connect() succeeds only when the HMS app (package com.huawei.hwid) is installed; otherwise it reports
 * ConnectionResult 1 (services missing) to the failure listener. Either result arrives on the main thread.
 */
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class HuaweiApiClient {
    public static final String HMS_PACKAGE = "com.huawei.hwid";

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private boolean connected;

    private HuaweiApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(this::connected);
    }

    private void connected() {
        try {
            context.getPackageManager().getPackageInfo(HMS_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (failedListener != null) {
                failedListener.onConnectionFailed(new ConnectionResult(1));
            }
            return;
        }
        connected = true;
        if (callbacks != null) {
            callbacks.onConnected();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final HuaweiApiClient client;

        public Builder(Context context) {
            client = new HuaweiApiClient(context);
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListener = listener;
            return this;
        }

        public HuaweiApiClient build() {
            return client;
        }
    }
}
