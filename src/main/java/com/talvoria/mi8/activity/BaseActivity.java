/*
 * Base activity that switches the status bar to light mode during each subclass's onCreate, before
 * the subclass sets its own layout.
 */
package com.talvoria.mi8.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.talvoria.mi8.utils.StatusBarUtil;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.StatusBarLightMode(this);
    }
}
