/*
 * Shows the registration layout; onCreate only inflates activity_register, and no listeners or
 * logic are attached.
 */
package com.talvoria.mi8.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.talvoria.mi8.R;

public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
    }
}
