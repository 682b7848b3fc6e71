/*
 * Loads the logged-in user's profile from the server and shows it. initView reads the server
 * address, cookie and account keys from SharedPreferences and takes the user id from the locally
 * stored user-info JSON. It then sends a GET with the cookie while a non-cancelable progress
 * dialog covers the screen. The HTTP callback closes the dialog and hands either an error text or
 * the response's "Data" object to handler as a Message, and handler shows a toast or fills the
 * fields.
 */
package com.talvoria.mi8.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.mi8.R;
import com.talvoria.mi8.component.ShowField;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {

    /**
     * Message.what codes for handler: SHOW_MSG carries a String for a toast, and UPDATE_VIEW
     * carries the JSONObject from the Data node.
     */
    public static final int SHOW_MSG = 1;
    public static final int UPDATE_VIEW = 2;

    private TextView headshotView;
    private ShowField nameField;
    private ShowField idField;
    private ShowField orgField;
    private ShowField phoneField;
    private ShowField emailField;

    private ProgressDialog progressDialog; //等待进度条

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        findViewById(R.id.userinfo_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        headshotView = (TextView) findViewById(R.id.userinfo_headshot);

        nameField = (ShowField) findViewById(R.id.userinfo_name);
        idField = (ShowField) findViewById(R.id.userinfo_id);
        orgField = (ShowField) findViewById(R.id.userinfo_org);
        phoneField = (ShowField) findViewById(R.id.userinfo_phone);
        emailField = (ShowField) findViewById(R.id.userinfo_email);

        //显示等待
        showWaiting();

        //查询本地数据库，获取userId
        String baseUrl = SharedPreferencesUtils.getInstance().getValue(this, "address", "");//获取基础url
        String cookie = SharedPreferencesUtils.getInstance().getValue(this, "cookie", "");
        String username = SharedPreferencesUtils.getInstance().getValue(this, "username", "");
        String custom = SharedPreferencesUtils.getInstance().getValue(this, "custom", "");
        String userInfoStr = new DAO(this).queryUserinfo(custom, username);//获取用户信息
        // If the stored info is not valid JSON or lacks userInfo.userid, the exception is only
        // logged and the request still goes out with an empty userId.
        String userId = ""; //人员id
        try {
            JSONObject userInfo = new JSONObject(userInfoStr);
            userId = userInfo.getJSONObject("userInfo").getString("userid");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The id is appended as it is, without URL encoding.
        String url = baseUrl + "/rest/api/hr/PerInfo/GetPerInfo?userId=" + userId;

        HttpUtil.sendGetRequestWithCookie(this, url, cookie, new okhttp3.Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                dismissWaiting();
                showMsg("网络异常，请重试");

            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Both paths close the waiting dialog first, because the user cannot cancel it.
                // Widget updates go through handler rather than being made here.
                dismissWaiting();
                String result = response.body().string();

                //人员信息位于返回结果的Data节点中
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply with no Data object ends in the catch and gets the same
                    // network-error text as a failed request.
                    jsonObject = jsonObject.getJSONObject("Data");


                    Message message = new Message();
                    message.what = UPDATE_VIEW;
                    message.obj = jsonObject;
                    handler.sendMessage(message);

                } catch (JSONException e) {
                    e.printStackTrace();
                    showMsg("网络异常，请重试");
                }
            }
        });
    }

    private void showMsg(String msg) {
        Message message = new Message();
        message.what = SHOW_MSG;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Created with the activity on the main thread, so its toasts and field updates run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MSG:
                    String msgStr = (String) msg.obj;
                    Toast.makeText(UserInfoActivity.this, msgStr, Toast.LENGTH_SHORT).show();
                    break;
                // The id row shows the saved login username, not a server field. getString throws
                // on the first missing key, so fields set before it keep their new text and the
                // rest stay unchanged.
                case UPDATE_VIEW:

                    try {
                        String username = SharedPreferencesUtils.getInstance().getValue(UserInfoActivity.this, "username", "");
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        headshotView.setText(jsonObject.getString("Cname"));
                        nameField.setValueText(jsonObject.getString("Cname"));
                        idField.setValueText(username);
                        orgField.setValueText(jsonObject.getString("OrgRelatIndex"));
                        phoneField.setValueText(jsonObject.getString("Mobile"));
                        emailField.setValueText(jsonObject.getString("Email"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }
    };

    private void showWaiting() {
        // Each call makes a new dialog, and dismissWaiting closes only the latest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * 消失“加载中...”对画框
     */
    private void dismissWaiting() {
        // progressDialog stays null until showWaiting runs, so this must only follow it, as it
        // does in both callback paths.
        progressDialog.cancel();
    }


}
