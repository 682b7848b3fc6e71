/*
 * Shows the about screen, where the back button closes it and the update field asks
 * DetectUpdatesUtil to check the version, passing this activity. onCreate registers a MyBroadCast
 * receiver and gives it a listener; when the receiver delivers a file, the listener closes the
 * download alert and installs that file. On Android O and later, if the app may not request
 * package installs, a non-cancelable alert first offers the unknown-sources settings screen.
 * Coming back from that screen with request code 10012 installs the saved file, and onDestroy
 * unregisters the receiver.
 */
package com.talvoria.mi8.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;

import com.talvoria.mi8.R;
import com.talvoria.mi8.component.HelpField;
import com.talvoria.mi8.dialog.Alert;
import com.talvoria.mi8.utils.DetectUpdatesUtil;
import com.talvoria.mi8.utils.MyBroadCast;

import java.io.File;

/**
 * 关于我们界面
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private HelpField detectUpdate;
    private MyBroadCast mMyBroadCast;
    /**
     * File from the most recent install broadcast, saved so onActivityResult can install it after
     * the settings screen returns.
     */
    private File installFile;
    private Alert alertInstall;
    /**
     * The activity itself, set in onCreate; the anonymous listeners use it to build the Alert,
     * because inside them "this" is the listener rather than the activity.
     */
    private Context mContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        (findViewById(R.id.about_title_back)).setOnClickListener(this);
        mContext = this;
        initView();
        registerBroadCast();
    }

    public void initView() {
        detectUpdate = (HelpField) findViewById(R.id.detect_Update);
        detectUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_title_back:
                finish();
                break;
            case R.id.detect_Update:
                DetectUpdatesUtil detectUpdatesUtil = DetectUpdatesUtil.getInstance();
                // The activity is passed into the version check.
                detectUpdatesUtil.getCurrentVersion(this);
                break;
        }
    }

    /**
     * Listens for the "com.talvoria.mi8.utils.MyBroadCast" action and starts the install flow for
     * the file it delivers. The receiver must be unregistered in onDestroy (unBroadCast) or it
     * outlives the activity.
     */
    private void registerBroadCast() {
        // 注册广播
        mMyBroadCast = new MyBroadCast();
        IntentFilter intentFilter = new IntentFilter("com.talvoria.mi8.utils.MyBroadCast");
        registerReceiver(mMyBroadCast, intentFilter);

        mMyBroadCast.setGoToInstallAppListener(new MyBroadCast.goToInstallAppListener() {
            @Override
            public void goToInstall(File file) {
                // The download progress alert held by DetectUpdatesUtil is closed first, whichever
                // install path follows.
                DetectUpdatesUtil.getInstance().getmAlertdownloding().dissmiss();
                installFile = file;
                // canRequestPackageInstalls exists only from API 26, so older versions install at
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Boolean isInstall = getPackageManager().canRequestPackageInstalls();
                    if (!isInstall) {
                        alertInstall = new Alert(mContext);
                        alertInstall.builder()
                                .setTitle("是否跳转至设置页面开启安装权限")
                                .setMsg("未开启安装权限将导致mi8无法安装自动更新的安装包，建议跳转！")
                                .setPositiveButton("跳转", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                        // 10012 is the request code that onActivityResult matches
                                        // to resume the install.
                                        startActivityForResult(intent, 10012);
                                        alertInstall.dissmiss();
                                    }
                                })
                                .setNegativeButton(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Declining only closes the alert, so the file is not
                                        // installed on this path.
                                        alertInstall.dissmiss();
                                    }
                                })
                                .setCancelable(false).show();
                    } else {
                        DetectUpdatesUtil.getInstance().installApp(file);
                    }
                } else {
                    DetectUpdatesUtil.getInstance().installApp(file);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unBroadCast();
    }

    private void unBroadCast() {
        // The null check covers a destroy that happens before registerBroadCast has assigned the
        // receiver.
        if (mMyBroadCast != null) {
            unregisterReceiver(mMyBroadCast);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10012) {
            // Installs the file saved in the listener, whatever resultCode the settings screen
            // returns.
            DetectUpdatesUtil.getInstance().installApp(installFile);
        }
    }

    public Context getContext() {
        return mContext;
    }
}
