/*
 * Shows a QR code for a fixed download page and closes the screen from the title bar's back arrow.
 * The QR bitmap is built in onCreate, and onClick switches on the clicked view's id for the back
 * arrow and the two share buttons.
 */
package com.talvoria.mi8.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.utils.StringUtil;

public class QrcodeActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		
		ImageView imageView = (ImageView) findViewById(R.id.qrcode_icon);
		// The bitmap is generated on the main thread each time this screen is created.
		Bitmap qrcodeBitmap = StringUtil.encode("http://downloads.example:8096/app/app.html", 600);
		//将图片添加至imageView
		imageView.setImageBitmap(qrcodeBitmap);
		//给页面控件赋值
		findViewById(R.id.qrcode_title_back).setOnClickListener(this);
		findViewById(R.id.qrcode_shareto_friend).setOnClickListener(this);
		findViewById(R.id.qrcode_shareto_pyq).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qrcode_title_back://左上角的箭头
			// Finishing returns to whichever screen launched this one.
			finish();//点击后页面退回首页
			break;
		case R.id.qrcode_shareto_friend://发送给朋友
			
			break;
		case R.id.qrcode_shareto_pyq://分享到朋友圈
			
			break;
		}
	}
	
}
