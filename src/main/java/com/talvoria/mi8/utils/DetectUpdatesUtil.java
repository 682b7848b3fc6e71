package com.talvoria.mi8.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.talvoria.mi8.dialog.Alert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测更新：向服务器查询最新版本，比当前版本新则提示下载，下载完成后广播安装包文件
 */
public class DetectUpdatesUtil {
    public static final String ACTION_DOWNLOADED = "com.talvoria.mi8.utils.MyBroadCast";

    private static final int SHOW_MSG = 1;
    private static final int NEW_VERSION = 2;
    private static final int PROGRESS = 3;
    private static final int DOWNLOAD_FAIL = 4;

    private static DetectUpdatesUtil instance;
    private Context mContext;
    private Alert mAlertdownloding; //下载进度框

    public static DetectUpdatesUtil getInstance() {
        if (instance == null) {
            synchronized (DetectUpdatesUtil.class) {
                if (instance == null)
                    instance = new DetectUpdatesUtil();
            }
        }
        return instance;
    }

    /**
     * 读取当前版本号，并向服务器查询最新版本
     */
    public void getCurrentVersion(Context context) {
        mContext = context;
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final int currentVersion = versionCode;
        String url = UrlUtil.getNSServer() + "app/getNewestVersion?platform=android";
        HttpUtil.sendGetRequest(url, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                sendMessage(SHOW_MSG, "网络异常，请重试");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject retObject = new JSONObject(result);
                    if (!retObject.getBoolean("success")) {
                        sendMessage(SHOW_MSG, retObject.getString("errorMessage"));
                        return;
                    }
                    JSONObject data = retObject.getJSONObject("data");
                    if (data.getInt("versionCode") > currentVersion) {
                        sendMessage(NEW_VERSION, data);
                    } else {
                        sendMessage(SHOW_MSG, "当前已是最新版本");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendMessage(SHOW_MSG, "网络异常，请重试");
                }
            }
        });
    }

    private void sendMessage(int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MSG:
                    Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case NEW_VERSION:
                    showNewVersion((JSONObject) msg.obj);
                    break;
                case PROGRESS:
                    mAlertdownloding.setMsg("已下载" + msg.obj + "%");
                    break;
                case DOWNLOAD_FAIL:
                    mAlertdownloding.dissmiss();
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void showNewVersion(final JSONObject data) {
        final Alert alert = new Alert(mContext);
        alert.builder()
                .setTitle("发现新版本" + data.optString("versionName"))
                .setMsg(data.optString("note"))
                .setPositiveButton("下载", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dissmiss();
                        downloadApk(data.optString("url"), data.optString("versionName"));
                    }
                })
                .setNegativeButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dissmiss();
                    }
                })
                .show();
    }

    /**
     * 下载安装包到 mi8 目录，完成后发送广播
     */
    private void downloadApk(String url, String versionName) {
        mAlertdownloding = new Alert(mContext);
        mAlertdownloding.builder().setTitle("正在下载").setMsg("已下载0%").setCancelable(false).show();
        final File file = new File(Environment.getExternalStorageDirectory() + "/mi8", "mi8_" + versionName + ".apk");
        HttpUtil.sendGetRequest(url, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                sendMessage(DOWNLOAD_FAIL, null);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    sendMessage(DOWNLOAD_FAIL, null);
                    return;
                }
                long total = response.body().contentLength();
                file.getParentFile().mkdirs();
                try (InputStream input = response.body().byteStream(); OutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4 * 1024];
                    long done = 0, percent = 0;
                    for (int len; (len = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, len);
                        done += len;
                        // 百分比变化时才更新进度框
                        if (total > 0 && done * 100 / total != percent) {
                            percent = done * 100 / total;
                            sendMessage(PROGRESS, percent);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendMessage(DOWNLOAD_FAIL, null);
                    return;
                }
                Intent intent = new Intent(ACTION_DOWNLOADED);
                intent.putExtra(MyBroadCast.EXTRA_FILE, file);
                mContext.sendBroadcast(intent);
            }
        });
    }

    public Alert getmAlertdownloding() {
        return mAlertdownloding;
    }

    /**
     * 打开系统安装界面安装下载的安装包
     */
    public void installApp(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
