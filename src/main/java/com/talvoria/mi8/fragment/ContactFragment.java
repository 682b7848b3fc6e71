/*
 * Shows one level of an organisation tree as a list of sub-organisations and people. onCreate
 * requests the children of orgId from the stored server address, sending the stored cookie. The
 * response's Data array is passed to a Handler as UPDATE_VIEW, and the handler turns each entry
 * into a ContactModel and sets the list adapter. Errors reach the same handler as SHOW_MSG toasts.
 * Clicking an organisation replaces this fragment in contact_container with a new instance one
 * level deeper on the back stack, and clicking a person opens PersonDetailActivity.
 */
package com.talvoria.mi8.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.PersonDetailActivity;
import com.talvoria.mi8.adapter.ContactAdapter;
import com.talvoria.mi8.model.ContactModel;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录fragment
 */

public class ContactFragment extends ListFragment {
    /**
     * Argument keys written by getInstance and read back in onCreate.
     */
    private static final String KEY_LEVEL = "level";
    private static final String ORG_ID = "orgId";

    private FragmentManager mFragmentManager;

    /**
     * Depth in the tree, starting at 1 for the root. A child gets mLevel+1, which also numbers its
     * breadcrumb title.
     */
    private int mLevel;
    private String orgId;
    /**
     * List positions index into this list in onListItemClick, so it must hold entries in the same
     * order the adapter shows them.
     */
    private LinkedList<ContactModel> mData = new LinkedList<>();

    /**
     * Passes level and orgId as arguments rather than through the constructor, so onCreate can
     * read them back through getArguments.
     */
    public static ContactFragment getInstance(int level, String orgId) {
        ContactFragment fragment = new ContactFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_LEVEL, level);
        bundle.putString(ORG_ID, orgId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getActivity().getSupportFragmentManager();
        // These defaults apply when there are no arguments, so such an instance loads orgId "root"
        // at level 1.
        mLevel = 1; //默认为1
        orgId = "root"; //默认为根内容
        if (getArguments() != null) {
            mLevel = getArguments().getInt(KEY_LEVEL, 1);
            orgId = getArguments().getString(ORG_ID, "root");
        }
        //加载数据
        String address = SharedPreferencesUtils.getInstance().getValue(getContext(), "address", "");
        String cookie = SharedPreferencesUtils.getInstance().getValue(getContext(), "cookie", "");
        showWaiting();
        HttpUtil.sendGetRequestWithCookie(getContext(), address+"/rest/api/hr/PerInfo/GetAppOrg?orgId="+orgId, cookie, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                dismissWaiting();
                showMsg("网络异常，请重试");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // The dialog is dismissed before parsing, so every response path closes it,
                // including the IsError and JSONException paths.
                dismissWaiting();
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // When the server sets IsError to true, only a toast is shown and the current
                    // list is left unchanged.
                    if (json.getBoolean("IsError")) {
                        showMsg("网络异常，请重试");
                        return;
                    }
                    // Instead of building the list in the callback, the raw Data array is handed
                    // to the handler, which builds the list in handleMessage.
                    Message msg = new Message();
                    msg.what = UPDATE_VIEW;
                    msg.obj = json.getJSONArray("Data");
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMsg("网络异常，请重试");
                }
            }
        });
        //加载数据结束
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Each entry's isOrg flag decides between drilling down and opening the person detail
        // screen.
        if (mData.get(position).isOrg()) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            //设置titleview
            transaction.setBreadCrumbTitle(getString(R.string.crumb_title, mLevel+1));
            transaction.replace(
                    R.id.contact_container, ContactFragment.getInstance(mLevel+1, mData.get(position).getId())
            );
            // Pressing back pops this transaction and shows the parent level again.
            transaction.addToBackStack(null); //返回前一层
            transaction.commitAllowingStateLoss();
        } else {
            Intent intent = new Intent();
            intent.setClass(getContext(), PersonDetailActivity.class);
            Bundle bundle = new Bundle();
            // For a person entry the id holds perId, which is sent under the key "username".
            bundle.putString("username", mData.get(position).getId());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    public int getmLevel() {
        return mLevel;
    }

    private ProgressDialog progressDialog;
    private void showWaiting() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("加载中...");
        progressDialog.setIndeterminate(true); //轮询进度条
        // Not cancelable, so the dialog stays up until dismissWaiting runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissWaiting() {
        progressDialog.cancel();
    }

    /**
     * Sends the text through the handler, so the Toast is created in handleMessage rather than in
     * the caller.
     */
    private void showMsg(String msg) {
        Message message = new Message();
        message.what = SHOW_MSG;
        message.obj = msg;
        handler.sendMessage(message);
    }

    public static final int SHOW_MSG = 1;
    public static final int UPDATE_VIEW = 2;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MSG: {
                    // 已离开该界面时不再提示
                    if (getContext() == null) break;
                    String message = (String) msg.obj;
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    break;
                }
                case UPDATE_VIEW: {
                    try {
                        // A fresh list replaces the old one, so a reload never appends to earlier
                        // results.
                        mData = new LinkedList<>();
                        JSONArray data = (JSONArray) msg.obj;
                        for (int i=0; i<data.length(); i++) {
                            JSONObject obj = data.getJSONObject(i);
                            boolean isOrg = obj.getBoolean("isOrg");
                            JSONObject innerData = obj.getJSONObject("data");
                            // Organisation entries keep the empty mobile string.
                            String id = "";
                            String name = "";
                            String mobile = "";
                            // isOrg selects the key set: orgId/orgName for organisations,
                            // perId/perName/perMobile for people.
                            if (isOrg) {
                                id = innerData.getString("orgId");
                                name = innerData.getString("orgName");
                            } else {
                                id = innerData.getString("perId");
                                name = innerData.getString("perName");
                                mobile = innerData.getString("perMobile");
                            }
                            mData.add(new ContactModel(id, name, isOrg, mobile));
                        }
                        ContactAdapter adapter = new ContactAdapter(mData, getContext());
                        setListAdapter(adapter);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
            }
        }
    };
}
