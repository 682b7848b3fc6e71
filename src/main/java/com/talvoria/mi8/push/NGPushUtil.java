/*
 * Static helpers shared by the push package: most methods read or write one key in the private
 * "sharedXML" preferences file, covering the push id, registered and environment versions, current
 * and last auto-launch status, and auto-launch send and receive timestamps. Setters use apply, so
 * the disk write happens asynchronously while a later get in the same process already sees the new
 * value. Other helpers read manifest metadata, the app's version code, the ANDROID_ID setting and
 * a list of installed packages wrapped in InstalledAppInfo.
 */
package com.talvoria.mi8.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class NGPushUtil {

    /**
     * Preference keys; each getter below supplies its own default when its key was never written.
     */
    private static final String PUSH_ID = "ngpush_id";
    private static final String CLOUD_REGISTED_VERSION = "ngpush_registed_version";
    private static final String ENVIRONMENT_VERSION = "ngpush_environment_version";
    private static final String AUTO_LAUNCH_STATUS = "ngpush_auto_launch_status";
    private static final String LAST_AUTO_LAUNCH_STATUS = "ngpush_last_auto_launch_status";

    private static final String AUTO_LAUNCH_SEND_AT = "ngpush_auto_launch_send_at";
    private static final String AUTO_LAUNCH_RECEIVE_AT = "ngpush_auto_launch_receive_at";


    /**
     * This setter does not copy the old value into LAST_AUTO_LAUNCH_STATUS; that key changes only
     * through setLastAutoLaunchStatus.
     */
    static void setAutoLaunchStatus(Context context, String status) {

        // MODE_PRIVATE: only this app can read the file.
        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = shared.edit();
        e.putString(AUTO_LAUNCH_STATUS, status);
        e.apply();
    }

    static String getAutoLaunchStatus(Context context) {

        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        // Returns "UNKNOWN" until a status has been stored.
        return shared.getString(AUTO_LAUNCH_STATUS, "UNKNOWN");
    }


    static String getLastAutoLaunchStatus(Context context) {
        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        return shared.getString(LAST_AUTO_LAUNCH_STATUS, "UNKNOWN");
    }

    static void setLastAutoLaunchStatus(Context context, String status) {

        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = shared.edit();
        e.putString(LAST_AUTO_LAUNCH_STATUS, status);
        e.apply();
    }


    /**
     * Timestamps are stored as raw longs with no unit check; both getters return 0 when nothing
     * was saved, so a 0 result cannot be told apart from a stored 0.
     */
    static void setAutoLaunchActionSendAt(Context context, long sendAt) {

        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = shared.edit();
        e.putLong(AUTO_LAUNCH_SEND_AT, sendAt);
        e.apply();
    }

    static long getAutoLaunchActionSendAt(Context context) {
        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        return shared.getLong(AUTO_LAUNCH_SEND_AT, 0L);
    }

    static void setAutoLaunchActionReceivedAt(Context context, long receivedAt) {

        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = shared.edit();
        e.putLong(AUTO_LAUNCH_RECEIVE_AT, receivedAt);
        e.apply();
    }

    static long getAutoLaunchActionReceivedAt(Context context) {
        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        return shared.getLong(AUTO_LAUNCH_RECEIVE_AT, 0L);
    }


    /**
     * Returns null when context or key is null, the app has no metadata bundle, or the package
     * lookup fails. A missing key in an existing bundle gives the string "null", since
     * String.valueOf is applied to a null Object; a numeric value such as 123 comes back as "123".
     */
    static String getMetaValue(Context context, String key) {

        if(context != null && key != null) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = applicationInfo != null ? applicationInfo.metaData : null;
                if(bundle != null) {
                    return String.valueOf(bundle.get(key));
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 获取设备UUID
     */
    public static String getDeviceUuid(Context context) {
        // Returns the ANDROID_ID secure setting as the platform reports it, with no caching or
        // fallback.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static List<InstalledAppInfo> listInstalledApp(Context context) {
        List<InstalledAppInfo> installedAppInfos = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        // Flag 0 asks for basic package info only; each entry's applicationInfo supplies the flags
        // and label used below.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for(PackageInfo packageInfo: packageInfos) {

            // An app counts as system if either bit is set, so an updated preinstalled app
            // carrying only FLAG_UPDATED_SYSTEM_APP is still marked true.
            boolean isSystemApp = (packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0;
            String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();

            InstalledAppInfo installedAppInfo = new InstalledAppInfo();
            installedAppInfo.setName(appName);
            installedAppInfo.setPackageName(packageInfo.packageName);
            installedAppInfo.setSystem(isSystemApp);
            installedAppInfos.add(installedAppInfo);
        }

        return installedAppInfos;
    }

    /**
     * Returns versionCode as text, e.g. 42 becomes "42"; if the app's own package lookup fails,
     * NameNotFoundException goes to the caller.
     */
    static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        return String.valueOf(info.versionCode);
    }

    /**
     * An empty string means no version has been stored under this key yet.
     */
    static String getCloudRegistedVersion(Context context) {
        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        return shared.getString(CLOUD_REGISTED_VERSION,"");
    }

    static void setCloudRegistedVersion(Context context, String version) {

        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = shared.edit();
        e.putString(CLOUD_REGISTED_VERSION,version);
        e.apply();
    }

    static String getEnvironmentVersion(Context context) {
        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        return shared.getString(ENVIRONMENT_VERSION,"");
    }

    static void setEnvironmentVersion(Context context, String version) {

        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = shared.edit();
        e.putString(ENVIRONMENT_VERSION,version);
        e.apply();
    }

    static void setPushId(Context context, String pushId) {

        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = shared.edit();
        e.putString(PUSH_ID, pushId);
        e.apply();
    }

    /**
     * Returns an empty string, not null, when no push id has been saved.
     */
    static String getPushId(Context context) {

        SharedPreferences shared = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        return shared.getString(PUSH_ID, "");
    }
        /**
         * App 信息
         */
    static class InstalledAppInfo {

        /**
         * 是否为系统 App
         */
        private boolean isSystem;

        /**
         * App 名称
         */
        private String name;

        /**
         * 应用包名
         */
        private String packageName;


        public boolean isSystem() {
            return isSystem;
        }

        public void setSystem(boolean system) {
            isSystem = system;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }

}
