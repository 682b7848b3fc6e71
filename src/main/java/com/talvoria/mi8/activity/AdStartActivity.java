/*
 * Shows a full-screen splash with a skip button that counts down once per second before opening
 * LoginActivity. Starting at 3, the button shows 3, then 2 and 1, and on the third tick the count
 * reaches 0 and login opens, about three seconds in. Tapping skip sets isCancel and opens login at
 * once. onDestroy removes the pending tick so the timer cannot open login after the screen is
 * gone.
 */
package com.talvoria.mi8.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.utils.StatusBarUtil;

public class AdStartActivity extends AppCompatActivity {

    private Button skipBtn;
    private ImageView adView;
    private int count = 0;
    private boolean isCancel = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_start);
        StatusBarUtil.setStatusBarFullTransparent(this,true);
        skipBtn = (Button) findViewById(R.id.ad_start_skip);
        adView = (ImageView) findViewById(R.id.ad_start_image);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCancel = true;
                toNextActivity();
            }
        });

        count = 3;
        skipBtn.setText("跳过"+count);
        handler.postDelayed(runnable,1000);
    }

    /**
     * finish() only marks the splash for closing, so the login activity is still started by the
     * following lines.
     */
    private void toNextActivity(){
        finish();
        Intent intent = new Intent();
        intent.setClass(this,LoginActivity.class);
        startActivity(intent);

    }


    Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        // 离开启动页（如按返回键）后倒计时不再打开登录页
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    Runnable runnable = new Runnable() {
        public void run() {
            count = count - 1;
            // The count is lowered before this check, but once skip has been tapped the tick stops
            // here, so login is not opened a second time.
            if(isCancel){
                return;
            }
            if (count > 0){
                skipBtn.setText("跳过"+count);
                handler.postDelayed(this,1000);
            }else{
                toNextActivity();
            }
        }
    };
}
