/*
 * Builds the settings screen: it fills the user's name and account from stored values and sends
 * each tapped row to a case in onClick. Most rows start another activity. Exit and cache clearing
 * first ask for confirmation through showSureDialog, whose positive button posts the action code
 * to myHandler. Exiting turns off auto-login, overwrites this device's push registration on the
 * server, finishes the activity and opens the login screen. One row starts an external app by
 * package and activity if that package is installed, and opens a download page in a browser
 * otherwise.
 */
package com.talvoria.mi8.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.AboutActivity;
import com.talvoria.mi8.activity.LoginActivity;
import com.talvoria.mi8.activity.QrcodeActivity;
import com.talvoria.mi8.activity.SelfdefActivity;
import com.talvoria.mi8.activity.UserInfoActivity;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;
import com.talvoria.mi8.utils.UserInfoUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class SettingFragment extends Fragment implements View.OnClickListener{

    /**
     * Action codes carried as Message.what from showSureDialog to myHandler, and matched by its
     * switch.
     */
    private final static int CLEAR_CACHE = 1;
    private final static int EXIT = 2;
    private View mView;
    private RelativeLayout titleLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept once inflated, so later calls reuse it and skip rebinding the user info
        // and listeners.
        if (mView != null){
            return mView;
        }
        mView = inflater.inflate(R.layout.fragment_setting, null);

        //set user info
        String trueName = UserInfoUtil.getTrueName(getContext());
        TextView headShotTextView = (TextView) mView.findViewById(R.id.setting_headshot);
        // The same true name fills both the headshot text and the name line.
        headShotTextView.setText(trueName);
        TextView nameTextView = (TextView)mView.findViewById(R.id.setting_name);
        nameTextView.setText(trueName);
        TextView idTextView = (TextView)mView.findViewById(R.id.setting_id);
        String userName = SharedPreferencesUtils.getInstance().getValue(getContext(), "username", "");
        idTextView.setText("账号："+userName);

        Button exitBtn = (Button)mView.findViewById(R.id.setting_btn_exit);
        exitBtn.setOnClickListener(this);

        titleLayout = (RelativeLayout) mView.findViewById(R.id.setting_title_layout);
        titleLayout.setOnClickListener(this);

        // The security and message rows also get this listener, but onClick has no case for their
        // ids, so tapping them does nothing.
        View securityLayout = mView.findViewById(R.id.setting_security);
        securityLayout.setOnClickListener(this);

        View messageLayout = mView.findViewById(R.id.setting_message);
        messageLayout.setOnClickListener(this);

        View selfDefinedLayout = mView.findViewById(R.id.setting_self_defined);
        selfDefinedLayout.setOnClickListener(this);

        View aboutLayout = mView.findViewById(R.id.setting_about);
        aboutLayout.setOnClickListener(this);

        View clearCacheLayout = mView.findViewById(R.id.setting_clear_cache);
        clearCacheLayout.setOnClickListener(this);

        View ngcloudLayout = mView.findViewById(R.id.setting_ngcloud);
        ngcloudLayout.setOnClickListener(this);

        View qrcodeLayout = mView.findViewById(R.id.setting_qrcode);
        qrcodeLayout.setOnClickListener(this);

        return mView;
    }

    @Override
    public void onClick(View v) {
        // One intent is created per click, and only the cases that start an activity fill it in.
        Intent intent = new Intent();
        String title, msg;
        switch (v.getId()){
            case R.id.setting_btn_exit:
                title = "确定退出";
                msg = "退出账号后你将不会收到新的消息";
                showSureDialog(title, msg, EXIT);
                break;
            case R.id.setting_title_layout:
                intent.setClass(getActivity(), UserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_self_defined:
                intent.setClass(getActivity(), SelfdefActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_about:
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_clear_cache:
                title = "确定清理";
                msg = "该操作将删除应用下所有的附件、图片及其他缓存文件";
                showSureDialog(title, msg, CLEAR_CACHE);
                break;
            case R.id.setting_ngcloud:
                // openNgcloud checks that this package is installed before starting the named
                // activity in it.
                openNgcloud("server.ngcloud.app", "server.ngcloud.app.MainActivity");
                break;
            case R.id.setting_qrcode:
                intent.setClass(getActivity(), QrcodeActivity.class);
                startActivity(intent);
            default:
                break;
        }
    }

    /**
     * Runs actions confirmed in showSureDialog; CLEAR_CACHE deletes the cache, the downloaded files
     * and the photos, then shows a toast.
     */
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case CLEAR_CACHE:
                    // Each call empties a directory but keeps the directory itself.
                    deleteFiles(getContext().getCacheDir());
                    deleteFiles(new File(Environment.getExternalStorageDirectory(), "mi8"));//下载的附件和拍的照片
                    // getExternalFilesDir can return null when external storage is unavailable;
                    // deleteFiles treats null as nothing to delete.
                    deleteFiles(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                    Toast.makeText(getContext(), "清理完成", Toast.LENGTH_SHORT).show();
                    break;
                case EXIT:
                    // The flag is stored before the activity finishes, so it is already false when
                    // the login screen starts.
                    SharedPreferencesUtils.getInstance().setValue(getContext(), "autoLogin", false);
                    clearDeviceToken();
                    //go to login module
                    getActivity().finish();
                    // finish only schedules the end of the activity, so getActivity still returns
                    // it here for building and starting the login intent.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 删除目录下的所有文件和子目录
     */
    private void deleteFiles(File dir) {
        // A null directory or a failed listing gives null files, and the loop ends at once; a
        // plain file also lists as null, so the recursive call on a file does nothing and the
        // delete below removes it.
        File[] files = dir == null ? null : dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteFiles(files[i]);
            // Children are emptied first because File.delete fails on a directory that is not
            // empty.
            files[i].delete();
        }
    }

    /**
     * Overwrites this device's registration for user "<username>_<ucode>" with placeholder values,
     * e.g. username "u1" and ucode "02" give
     * username=u1_02&uuid=&devicetoken=n&registrationid=n&channelid=n.
     */
    private void clearDeviceToken(){
        String loginName = SharedPreferencesUtils.getInstance().getValue(getContext(), "username", "");
        String ucode = SharedPreferencesUtils.getInstance().getValue(getContext(), "ucode", "");
        String netcallAdr = SharedPreferencesUtils.getInstance().getValue(getContext(), "netcallAdr", "");
        // The request goes to the address stored under netcallAdr, not to the server address used
        // by the report screen.
        String url = netcallAdr+"/plugins/uiauthentication/setdevicetoken";

        String uuid = "";
        String deviceToken = "n";
        String registrationId = "n";
        String channelId = "n";

        // The user name and ucode are URL-encoded; the placeholders need no encoding.
        String requestUrl = url + "?username=" + URLEncoder.encode(loginName) +
                "_" + URLEncoder.encode(ucode)  +
                "&uuid=" + uuid +
                "&devicetoken=" + deviceToken +
                "&registrationid=" + registrationId +
                "&channelid=" + channelId;

        // A failure is ignored, and a success only closes the response to release its connection;
        // logout neither waits for nor checks this call.
        HttpUtil.sendGetRequest(requestUrl, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {

            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * action is final so the anonymous listener can capture it; it becomes msg.what and should be
     * CLEAR_CACHE or EXIT to match a case in myHandler.
     */
    private void showSureDialog(String title, String msg, final int action){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message msg = new Message();
                msg.what = action;
                // Posting to myHandler runs the action on a later pass of the message loop of the
                // thread that created the fragment, after the click has returned.
                myHandler.sendMessage(msg);
            }
        });
        // The negative button only closes the dialog, which the dialog does by default after any
        // button.
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the fragment's context start either the other app's activity or
     * the browser view in its own task.
     */
    private void openNgcloud(String packageName, String activityName){
        if (isInstalled(packageName)){
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(packageName, activityName);
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }else {
            Uri uri = Uri.parse("http://downloads.example:8096/mobile/onlinesite/app.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    /**
     * Collects the package name of every installed package and checks whether packageName is among
     * them; an empty list gives false.
     */
    private boolean isInstalled(String packageName){
        PackageManager packageManager = getContext().getPackageManager();

        List<String> pName = new ArrayList<String>();
        //获取系统中安装的所有软件信息
        List<PackageInfo> installedPackages = packageManager
                .getInstalledPackages(0);

        if (!installedPackages.isEmpty()) {
            // 收集系统中已安装软件的包名
            for (int i = 0; i < installedPackages.size(); i++) {
                pName.add(installedPackages.get(i).packageName);
            }
        }

        return pName.contains(packageName);
    }
}
