/*
 * Loads the package list from the server and shows it in a RecyclerView, and tapping a row opens
 * BlockDetailActivity for that row. initData shows a blocking progress dialog and posts an empty
 * JSON object to app/GetPackageList through HttpUtil. The OkHttp callback parses the reply and
 * sends the outcome to the main-thread handler as a SHOW_MSG or REFRESH_VIEW message. Only that
 * handler touches moduleModelList and the adapter.
 */
package com.talvoria.mi8.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.talvoria.mi8.R;
import com.talvoria.mi8.adapter.ModuleListAdapter;
import com.talvoria.mi8.model.ModuleModel;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.UrlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部套餐列表，点击进入套餐详情
 */
public class ModuleListActivity extends BaseActivity {
    /**
     * Message codes for handler: SHOW_MSG carries a String in obj for a toast, and REFRESH_VIEW
     * carries a List<ModuleModel> that replaces the list contents.
     */
    public static final int SHOW_MSG = 1;
    public static final int REFRESH_VIEW = 2;

    /**
     * The adapter is built around this same list instance, so the list is cleared and refilled in
     * place; assigning a new list here would leave the adapter showing the old one.
     */
    private List<ModuleModel> moduleModelList = new ArrayList<>();
    private ModuleListAdapter adapter;
    private ProgressDialog progressDialog; //等待进度条

    /**
     * Created without an explicit Looper, so it binds to the thread building the activity, the
     * main thread; sendMessage from the HTTP callback is how results reach the views.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MSG:
                    Toast.makeText(ModuleListActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case REFRESH_VIEW:
                    // Clear then addAll keeps the list identity the adapter depends on; a reply
                    // with 3 rows replaces whatever was shown with exactly those 3.
                    moduleModelList.clear();
                    moduleModelList.addAll((List<ModuleModel>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modulelist);
        findViewById(R.id.modulelist_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.modulelist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ModuleListAdapter(moduleModelList);
        //点击打开套餐详情
        adapter.setOnItemClickListener(new ModuleListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // position indexes moduleModelList directly, which matches the adapter rows
                // because both share the list.
                ModuleModel model = moduleModelList.get(position);
                Intent intent = new Intent(ModuleListActivity.this, BlockDetailActivity.class);
                Bundle bundle = new Bundle();
                // The row's id and title travel under these two keys, so renaming a key here
                // changes what the next activity receives.
                bundle.putString("blockId", model.getId());
                bundle.putString("blockdetailTitle", model.getTitle());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        initData();
    }

    //加载套餐列表
    private void initData() {
        // The dialog is shown before the request and cancelled in both onFailure and onResponse,
        // so every finished call closes it.
        showWaiting();
        HttpUtil.sendPostRequest(UrlUtil.getNSServer() + "app/GetPackageList", new JSONObject(), new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                dismissWaiting();
                showMsg("网络异常，请重试");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Cancelled before parsing, so a malformed body or a false success flag still
                // removes the dialog.
                dismissWaiting();
                String resultString = response.body().string();
                try {
                    JSONObject json = new JSONObject(resultString);
                    // Rows are read only when success is true, and each row needs id, packageName
                    // and brief. A missing key throws JSONException, which is only printed, so the
                    // shown list stays as it was and no toast appears.
                    if (json.getBoolean("success")) {
                        JSONArray arr = json.getJSONArray("rows");
                        List<ModuleModel> list = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            list.add(new ModuleModel(obj.getString("id"), obj.getString("packageName"), obj.getString("brief")));
                        }
                        Message msg = new Message();
                        msg.what = REFRESH_VIEW;
                        msg.obj = list;
                        handler.sendMessage(msg);
                    } else {
                        // A false success flag shows the server's errorMessage text as a toast
                        // through the handler.
                        showMsg(json.getString("errorMessage"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showWaiting() {
        // Each call makes a new dialog, and dismissWaiting cancels only the one most recently
        // stored here.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissWaiting() {
        progressDialog.cancel();
    }

    /**
     * Wraps the text in a SHOW_MSG message so a toast can be requested from the HTTP callback
     * thread.
     */
    private void showMsg(String msg) {
        Message message = new Message();
        message.what = SHOW_MSG;
        message.obj = msg;
        handler.sendMessage(message);
    }
}
