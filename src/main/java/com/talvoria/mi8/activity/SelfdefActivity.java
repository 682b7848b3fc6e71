/*
 * Shows and edits per-user approval-flow display settings: three single-choice options (default
 * tab, history order, form-row expansion) and two on/off switches. All reads and writes go to the
 * DAO config store, keyed by the "custom" and "username" values saved in SharedPreferences. On
 * start it loads the five keys, turns the stored strings into array indices through Setting, and
 * shows them. A dialog choice travels as a Message to myHandler, which updates the field and label
 * and writes the converted string back. Switch changes are written straight from their listeners.
 */
package com.talvoria.mi8.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.single.Setting;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfdefActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message.what codes sent from showSingSelect to myHandler; each one picks which choice field,
     * label and config key to update.
     */
    private static final int APPFLOW_TAB = 1;//流程tab
    private static final int APPFLOW_SORT = 2;//流程排序
    private static final int APPFLOW_FORM_HIDDEN = 3;//表体隐藏

    private Switch circulationHistorySwitch;
    private Switch appflowAutoNextSwitch;

    /**
     * Holds the row picked while a dialog is open: showSingSelect seeds it, the list listener
     * overwrites it, and the OK button sends it.
     */
    private int tmpChoice = 0;
    /**
     * Used directly as indices into tabArray, sortArray and formHiddenArray, so they must stay
     * within 0–1, 0–1 and 0–2.
     */
    private int appflowTabChoice = 0;
    private int appflowSortChoice = 0;
    private int appflowFormHiddenChoice = 0;

    /**
     * Label order sets the index kept in the choice fields, so reordering labels changes what a
     * saved setting shows and which value is written back.
     */
    private String[] tabArray = new String[]{"任务", "表单"};
    private String[] sortArray = new String[]{"先审在上", "后审在上"};
    private String[] formHiddenArray = new String[]{"展开第一行", "展开所有行", "不展开"};

    private TextView tabView;
    private TextView sortView;
    private TextView formHiddenView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfdef);
        findViewById(R.id.selfdef_title_back).setOnClickListener(this);
        findViewById(R.id.selfdef_appflow_tab).setOnClickListener(this);
        findViewById(R.id.selfdef_appflow_sort).setOnClickListener(this);
        findViewById(R.id.selfdef_appflow_form_hidden).setOnClickListener(this);

        tabView = (TextView) findViewById(R.id.selfdef_appflow_tab_value);
        sortView = (TextView) findViewById(R.id.selfdef_appflow_sort_value);
        formHiddenView = (TextView) findViewById(R.id.selfdef_appflow_form_hidden_value);
        circulationHistorySwitch = (Switch) findViewById(R.id.selfdef_appflow_history_hidden_switch);
        appflowAutoNextSwitch = (Switch) findViewById(R.id.selfdef_appflow_auto_next_switch);

        // These listeners are attached before the saved values load below, so the setChecked(true)
        // calls there fire them and write "1" again for a switch already stored as on.
        circulationHistorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String value = isChecked ? "1" : "0";
                DAO dao = new DAO(SelfdefActivity.this);
                dao.addToConfig(SharedPreferencesUtils.getInstance().getValue(SelfdefActivity.this,"custom",""),
                        SharedPreferencesUtils.getInstance().getValue(SelfdefActivity.this,"username",""),
                        new String[]{"circulationHistory"},new String[]{value});
            }
        });

        appflowAutoNextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String value = isChecked ? "1" : "0";
                DAO dao = new DAO(SelfdefActivity.this);
                dao.addToConfig(SharedPreferencesUtils.getInstance().getValue(SelfdefActivity.this,"custom",""),
                        SharedPreferencesUtils.getInstance().getValue(SelfdefActivity.this,"username",""),
                        new String[]{"appflowAutoNext"},new String[]{value});
            }
        });


        //从数据库中查询并加载配置
        JSONObject jsonObject = new DAO(this).queryConfig(
                SharedPreferencesUtils.getInstance().getValue(this, "custom", ""),
                SharedPreferencesUtils.getInstance().getValue(this, "username", ""),
                new String[]{
                        "approvalPage", "approvalHistorySort", "approvalFormHidden",
                        "circulationHistory", "appflowAutoNext"});
        Setting setting = Setting.getInstance();
        // A key with no stored row reads as "", which maps to the default index and leaves the
        // switch as the layout set it.
        {
            //配置转换
            appflowTabChoice = setting.getInteger(jsonObject.optString("approvalPage"), setting.getApprovalPage(), 0);
            // Unlike its neighbours, this call passes 1 as the last argument rather than 0.
            appflowSortChoice = setting.getInteger(jsonObject.optString("approvalHistorySort"), setting.getApprovalHistorySort(), 1);
            appflowFormHiddenChoice = setting.getInteger(jsonObject.optString("approvalFormHidden"), setting.getApprovalFormHidden(), 0);
            // An index from Setting outside the array, such as 2 for sortArray, would throw here.
            tabView.setText(tabArray[appflowTabChoice]);
            sortView.setText(sortArray[appflowSortChoice]);
            formHiddenView.setText(formHiddenArray[appflowFormHiddenChoice]);

            // Only an exact "1" turns a switch on; this code never unchecks a switch.
            if ("1".equals(jsonObject.optString("circulationHistory"))) {
                circulationHistorySwitch.setChecked(true);
            }
            if ("1".equals(jsonObject.optString("appflowAutoNext"))) {
                appflowAutoNextSwitch.setChecked(true);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selfdef_title_back:
                finish();
                break;
            case R.id.selfdef_appflow_tab:
                // Passing the current index makes the dialog preselect the saved row.
                showSingSelect("审批页默认页签", tabArray, APPFLOW_TAB, appflowTabChoice);
                break;
            case R.id.selfdef_appflow_sort:
                showSingSelect("审批历史排序", sortArray, APPFLOW_SORT, appflowSortChoice);
                break;
            case R.id.selfdef_appflow_form_hidden:
                showSingSelect("审批任务表体默认展开状态", formHiddenArray, APPFLOW_FORM_HIDDEN, appflowFormHiddenChoice);
                break;
            default:
                break;
        }
    }

    /**
     * 弹出单选框，并将选中结果发送至myHandler
     *
     * @param title     标题
     * @param singItems 选项
     * @param type      消息类型
     * @param choise    当前选中项
     */
    private void showSingSelect(String title, String[] singItems, final int type, int choise) {
        // Reset so that pressing OK without tapping a row sends the current choice, not a value
        // left over from an earlier dialog.
        tmpChoice = choise;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setSingleChoiceItems(singItems, choise, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping only records the row; nothing is saved until OK, and closing the dialog
                // any other way sends no message.
                tmpChoice = which;
            }
        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // myHandler unboxes obj with an (int) cast. For example, picking the third
                // form-row label sends what = 3 (APPFLOW_FORM_HIDDEN) and obj = 2, so myHandler
                // shows formHiddenArray[2] and stores Setting's string for index 2.
                Message message = new Message();
                message.what = type;
                message.obj = tmpChoice;
                myHandler.sendMessage(message);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Created with the activity on the main thread, so its label updates run on the UI thread.
     * Setting.getString turns the index back into the stored string, the reverse of the getInteger
     * calls in onCreate.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DAO dao = new DAO(SelfdefActivity.this);
            String custom = SharedPreferencesUtils.getInstance().getValue(SelfdefActivity.this, "custom", "");
            String username = SharedPreferencesUtils.getInstance().getValue(SelfdefActivity.this, "username", "");
            Setting setting = Setting.getInstance();
            switch (msg.what) {
                case APPFLOW_TAB:
                    appflowTabChoice = (int) msg.obj;
                    tabView.setText(tabArray[appflowTabChoice]);
                    dao.addToConfig(custom,username,
                            new String[]{"approvalPage"},new String[]{setting.getString(appflowTabChoice, setting.getApprovalPage2String(), "task")});
                    break;
                case APPFLOW_SORT:
                    appflowSortChoice = (int) msg.obj;
                    sortView.setText(sortArray[appflowSortChoice]);
                    dao.addToConfig(custom,username,
                            new String[]{"approvalHistorySort"},new String[]{setting.getString(appflowSortChoice, setting.getApprovalHistorySort2String(), "after")});
                    break;
                case APPFLOW_FORM_HIDDEN:
                    appflowFormHiddenChoice = (int) msg.obj;
                    formHiddenView.setText(formHiddenArray[appflowFormHiddenChoice]);
                    dao.addToConfig(custom,username,
                            new String[]{"approvalFormHidden"},new String[]{setting.getString(appflowFormHiddenChoice, setting.getApprovalFormHidden2String(), "first")});
                    break;
            }
        }
    };
}
