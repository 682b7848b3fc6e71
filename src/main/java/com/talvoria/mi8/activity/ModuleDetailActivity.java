/*
 * Shows one module's icon and name. It reads the "moduleId" string extra from the launching
 * intent, looks the module up through the ModuleUtil singleton and fills the two views. The back
 * button only finishes the activity.
 */
package com.talvoria.mi8.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.model.Module;
import com.talvoria.mi8.utils.ModuleUtil;

/**
 * 模块详情：显示 moduleId 对应模块的图标和名称
 */
public class ModuleDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moduledetail);
        findViewById(R.id.moduledetail_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String moduleId = getIntent().getStringExtra("moduleId");
        // The two views below are filled straight from whatever getModule returns for this id,
        // with no check in between.
        Module module = ModuleUtil.getInstance().getModule(moduleId);
        ((ImageView) findViewById(R.id.moduledetail_icon)).setImageResource(module.getImageId());
        ((TextView) findViewById(R.id.moduledetail_name)).setText(module.getName());
    }
}
