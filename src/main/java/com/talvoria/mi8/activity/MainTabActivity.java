/*
 * Builds the screen shown after login. onCreate registers four tabs by calling addTab, which fills
 * two parallel lists with one tab entry and one fragment each. It then hands both lists to the
 * CommonTabLayout, which swaps the chosen fragment into main_framelayout. Last, it asks for
 * storage, camera and location permissions with request code 1. Tab order on screen follows the
 * order of the addTab calls.
 */
package com.talvoria.mi8.activity;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.talvoria.mi8.R;
import com.talvoria.mi8.fragment.HomeFragment;
import com.talvoria.mi8.fragment.MessageFragment;
import com.talvoria.mi8.fragment.ReportFragment;
import com.talvoria.mi8.fragment.SettingFragment;

import java.util.ArrayList;

/**
 * 登录后的主界面：底部标签切换消息、首页、报表、设置
 */
public class MainTabActivity extends BaseActivity {
    /**
     * Parallel to mTabEntities: index i holds the fragment shown for tab i, so both lists must
     * grow together, which addTab does in one step.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        addTab("消息", new MessageFragment());
        addTab("首页", new HomeFragment());
        addTab("报表", new ReportFragment());
        addTab("设置", new SettingFragment());

        CommonTabLayout commonTabLayout = (CommonTabLayout) findViewById(R.id.main_tablayout);
        // Must come after every addTab call, because the layout is given the lists as they stand
        // at this point.
        commonTabLayout.setTabData(mTabEntities, this, R.id.main_framelayout, mFragments);

        // 推送、拍照、定位等功能需要的权限
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }

    private void addTab(String title, Fragment fragment) {
        mTabEntities.add(new LoginActivity.TabEntity(title, 0, 0));
        mFragments.add(fragment);
    }
}
