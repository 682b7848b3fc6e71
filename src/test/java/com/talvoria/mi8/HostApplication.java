package com.talvoria.mi8;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import java.io.File;
import java.util.Random;

import stubserver.StubServer;

/**
 * The host's part under Robolectric: the replacement servers are up before the app starts, the phone has a
 * device id (Robolectric gives none), the user has granted storage (MyApplication starts push only then),
 * and the app gets a native library folder (Robolectric gives none; Fresco's SoLoader needs one).
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        StubServer.start();
        // each install of the app has its own device id
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        shadowOf(this).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File libDir = new File(System.getProperty("java.io.tmpdir"), "mi8-native-libs");
        libDir.mkdirs();
        getApplicationInfo().nativeLibraryDir = libDir.getAbsolutePath();
        super.onCreate();
    }

    /**
     * Robolectric calls onTerminate after every test; a phone never does (the process just ends).
     */
    @Override
    public void onTerminate() {
    }
}
