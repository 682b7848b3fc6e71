/*
 * Shows one person's profile fetched from the server. onCreate takes the user id from the
 * launching intent's extras, and initView binds the views and sends a GET built from the stored
 * address and cookie. The network callbacks never touch views themselves. They post either the
 * response's "Data" object or an error text to the handler, which fills the fields or shows a
 * toast on the thread that created it. The SMS and call buttons read the phone number the handler
 * filled in, so they depend on that response having been handled.
 */
package com.talvoria.mi8.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.mi8.R;
import com.talvoria.mi8.component.ShowField;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes for the handler: SHOW_MSG carries a String for a toast, UPDATE_VIEW carries
     * the JSONObject from the response.
     */
    public static final int SHOW_MSG = 1;
    public static final int UPDATE_VIEW = 2;

    private TextView headshotView;
    private TextView nameView;
    private TextView deptView;
    private ShowField positionField;
    private ShowField usernameField;
    private ShowField phoneField;
    private ShowField emailField;

    /**
     * Kept only when the launching intent has no extras; it goes unencoded into the request query
     * and is later shown as the employee number.
     */
    private String username = "123456";//默认显示用户的个人信息

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_persondetail);
        Intent intent = getIntent();
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                // The caller's id replaces the default here, before initView builds the request
                // that uses it.
                this.username = bundle.getString("username");
            }
        }
        initView();
    }

    private void initView() {

        headshotView = (TextView) findViewById(R.id.persondetail_headshot);
        nameView = (TextView) findViewById(R.id.persondetail_name);
        deptView = (TextView) findViewById(R.id.persondetail_dept);
        positionField = (ShowField) findViewById(R.id.persondetail_position);
        usernameField = (ShowField) findViewById(R.id.persondetail_username);
        phoneField = (ShowField) findViewById(R.id.persondetail_phone);
        emailField = (ShowField) findViewById(R.id.persondetail_email);

        findViewById(R.id.persondetail_sms).setOnClickListener(this);
        findViewById(R.id.persondetail_call).setOnClickListener(this);

        // The dialog is not cancelable, so the screen stays blocked until one of the callbacks
        // below dismisses it.
        showWaiting();
        // Both values fall back to "" when absent; the request URL is the stored server address
        // followed by the REST path.
        String address = SharedPreferencesUtils.getInstance().getValue(PersonDetailActivity.this, "address", "");
        String cookie = SharedPreferencesUtils.getInstance().getValue(PersonDetailActivity.this, "cookie", "");
        //请求该用户的个人信息
        HttpUtil.sendGetRequestWithCookie(this, address + "/rest/api/hr/PerInfo/GetPerInfo?userId="+username, cookie, new okhttp3.Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                dismissWaiting();
                showMsg("网络异常，请重试");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Dismissed before parsing, so the dialog closes whether or not the body is valid
                // JSON.
                dismissWaiting();
                // The HTTP status is not checked, so any body that lacks a "Data" object ends in
                // the catch below with the same network message as a failed request.
                String responseContent = response.body().string();
                try {
                    // Only the "Data" object is passed on; a missing or non-object value throws
                    // JSONException.
                    JSONObject data = new JSONObject(responseContent).getJSONObject("Data");
                    Message message = new Message();
                    message.what = UPDATE_VIEW;
                    message.obj = data;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMsg("网络异常，请重试");
                }
            }
        });
    }

    //点击事件处理
    @Override
    public void onClick(View view) {
        // Read at click time from what the handler last set; an empty string counts as no number
        // and shows a toast instead of launching an app.
        String number = phoneField.getValueText();
        Intent intent;
        switch (view.getId()) {
            case R.id.persondetail_sms:
                if (!"".equals(number)){
	                // ACTION_SENDTO with a smsto: URI opens a messaging app addressed to the
	                // number, e.g. "smsto:555".
	                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+number));
	                // An empty "sms_body" starts the message blank.
	                intent.putExtra("sms_body", "");
	                startActivity(intent);
                }else{
                	showMsg("电话号码不存在");
                }
                break;
            case R.id.persondetail_call:
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                intent = new Intent(Intent.ACTION_DIAL);
                if(!"".equals(number)){
	                intent.setData(Uri.parse("tel:"+number));
	                startActivity(intent);
                }else {
                	showMsg("电话号码不存在");
                }
                break;
        }
    }

    /**
     * Created during field initialization on the main thread, so its messages are handled on the
     * main looper; that is why both callbacks post here instead of updating views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MSG:
                    String message = (String) msg.obj;
                    Toast.makeText(PersonDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_VIEW:
                    try {
                        // Each getString throws on a missing key and the catch skips the rest, so
                        // fields are filled in order up to the first missing one; e.g. without
                        // "OrgRelatIndex", only the headshot and name get set.
                        JSONObject data = (JSONObject) msg.obj;
                        // 更新页面数据
                        headshotView.setText(data.getString("Cname"));//头像
                        nameView.setText(data.getString("Cname"));//姓名
                        deptView.setText(data.getString("OrgRelatIndex"));//部门
                        positionField.setValueText(data.getString("StationNmae"));//岗位
                        // Comes from the activity's own id, not from the response.
                        usernameField.setValueText(username);//员工号
                        phoneField.setValueText(data.getString("Mobile"));//手机号
                        emailField.setValueText(data.getString("Email"));//邮箱
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }
    };

    /**
     * Lets network callbacks request a toast; the handler shows it on its own thread.
     */
    private void showMsg(String msg) {
        Message message = new Message();
        message.what = SHOW_MSG;
        message.obj = msg;
        handler.sendMessage(message);
    }

    private void showWaiting() {
        // A new dialog on each call; dismissWaiting cancels whichever one this field holds last.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissWaiting() {
        progressDialog.cancel();
    }

}
