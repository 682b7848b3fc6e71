package com.talvoria.mi8;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Random;

import stubserver.StubServer;

/**
 * The host's part under Robolectric: the replacement servers are up before the app starts, the phone has a
 * device id (Robolectric gives none), the user has granted storage (MyApplication starts push only then),
 * the app gets a native library folder (Robolectric gives none; Fresco's SoLoader needs one), and static
 * caches start empty as in a new process.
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
        forgetCachedFileRoots();
        super.onCreate();
    }

    /**
     * A new process starts with empty static caches; Robolectric keeps classes across tests but gives each
     * test new folders, so the roots the file providers (support and TBS) cached earlier are dropped.
     */
    private static void forgetCachedFileRoots() {
        try {
            for (Class<?> type : new Class<?>[]{FileProvider.class, Class.forName("com.tencent.smtt.utils.FileProvider")}) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && Map.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        Map<?, ?> cache = (Map<?, ?>) field.get(null);
                        if (cache != null) {
                            cache.clear();
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric calls onTerminate after every test; a phone never does (the process just ends).
     */
    @Override
    public void onTerminate() {
    }
}
