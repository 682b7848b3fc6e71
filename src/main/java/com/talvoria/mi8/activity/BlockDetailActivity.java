/*
 * Shows one block's detail, using the blockId and title it receives as intent extras. initView
 * shows a blocking waiting dialog and requests the package detail from the server. The request
 * callback never touches views. It stores the price and description in fields and posts the detail
 * array to the handler, or posts an error text. The handler shows toasts, fills the price,
 * description and module list, and opens ModuleDetailActivity for a module id it is sent. Both the
 * buy button and the contact image open the phone dialer.
 */
package com.talvoria.mi8.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.mi8.R;
import com.talvoria.mi8.adapter.BlockAdapter;
import com.talvoria.mi8.model.Module;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.ModuleUtil;
import com.talvoria.mi8.utils.ScaleUtils;
import com.talvoria.mi8.utils.UrlUtil;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Block详细信息界面
 */
public class BlockDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values of Message.what that the handler switches on: SHOW_MSG carries a String to toast,
     * REFRESH_VIEW carries the JSONArray of detail items, and SHOW_MODULE carries a module id
     * String.
     */
    public static final int SHOW_MSG = 1;
    public static final int REFRESH_VIEW = 2;
    public static final int SHOW_MODULE = 3;
    private String blockId;
    private String title;
    private String descriptionText;
    private String priceText;
    private TextView descriptionTextView;
    private TextView priceTextView;
    private Button buyBtn;
    private ProgressDialog progressDialog;
    private ImageView contactImage;
    private TextView blockdetailTitle;
    /**
     * Created while the activity is being constructed, so it is bound to the thread that builds
     * the activity, and every view change for this screen is made here. The same handler is passed
     * to BlockAdapter.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MSG:
                    String message = (String) msg.obj;
                    Toast.makeText(BlockDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    break;
                case REFRESH_VIEW:
                    JSONArray jsonArray = (JSONArray) msg.obj;
                    //更新主界面的UI
                    priceTextView.setText(priceText);
                    descriptionTextView.setText(descriptionText);
                    LinearLayout.LayoutParams moduleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    moduleLayoutParams.setMargins(ScaleUtils.dip2px(BlockDetailActivity.this, 20), 0, ScaleUtils.dip2px(BlockDetailActivity.this, 20), 0);

                    ArrayList<Module> blockModuleList = new ArrayList<>();
                    try {

                        // Each item needs main.appRel, which gives the icon through ModuleUtil,
                        // and main.appName as the label. A missing key throws JSONException, which
                        // skips setting the adapter, so the list stays empty.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject detailItem = jsonArray.getJSONObject(i);
                            String appRel = detailItem.getJSONObject("main").getString("appRel");
                            // The result of getModule is dereferenced directly.
                            int imageID = ModuleUtil.getInstance().getModule(appRel).getImageId();
                            String appName = detailItem.getJSONObject("main").getString("appName");
                            blockModuleList.add(new Module(appName,imageID,appRel));
                        }
                        BlockAdapter blockAdapter = new BlockAdapter(BlockDetailActivity.this,blockModuleList,handler);
                        ListView moduleListView = (ListView) findViewById(R.id.blockdetail_modules_list);
                        moduleListView.setAdapter(blockAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    break;
                case SHOW_MODULE:
                    // The id is forwarded to ModuleDetailActivity under the "moduleId" key, the
                    // same extra that createModule's click handler sets.
                    String moduleId = (String) msg.obj;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("moduleId", moduleId);
                    intent.setClass(BlockDetailActivity.this, ModuleDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blockdetail);

        // Callers must put both "blockId" and "blockdetailTitle" into the extras, because the
        // Bundle is read without a null check.
        Bundle extra = getIntent().getExtras();
        blockId = extra.getString("blockId");
        title = extra.getString("blockdetailTitle");
        initView();


    }

    private void initView() {
        (findViewById(R.id.blockdetail_title_back)).setOnClickListener(this);
        (findViewById(R.id.blockdetail_title_share)).setOnClickListener(this);
        descriptionTextView = ((TextView) findViewById(R.id.blockdetail_content_description));

        priceTextView = (TextView) findViewById(R.id.blockdetail_price);
        buyBtn = ((Button) findViewById(R.id.blockdetail_buy));
        contactImage = (ImageView) findViewById(R.id.blockdetail_contact);
        blockdetailTitle = (TextView) findViewById(R.id.blockdetail_title);
        blockdetailTitle.setText(title);
        buyBtn.setOnClickListener(this);
        contactImage.setOnClickListener(this);

        // The dialog cannot be cancelled, so the user waits until the request callback dismisses
        // it.
        showWaiting();
        // For example, blockId "42" requests the server base followed by
        // app/GetPackageDetail?packageId=42.
        HttpUtil.sendGetRequest(UrlUtil.getNSServer() + "app/GetPackageDetail?packageId=" + blockId, new okhttp3.Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                dismissWaiting();
                showMsg("网络异常，请重试");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // The waiting dialog is dismissed before the body is parsed, so it closes on
                // success, on a server error and on malformed JSON.
                dismissWaiting();
                String responseData = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    // If success is false, the server's errorMessage is shown. A malformed reply
                    // shows the network error message.
                    if (jsonObject.getBoolean("success")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONObject main = data.getJSONObject("main");
                        JSONArray detail = data.getJSONArray("detail");

                        // Both fields are set before the message is sent, because the REFRESH_VIEW
                        // case reads them rather than the message.
                        priceText = main.getString("unitPrice");
                        descriptionText = main.getString("brief");

                        Message msg = new Message();
                        msg.what = REFRESH_VIEW;
                        msg.obj = detail;
                        handler.sendMessage(msg);
                    } else {
                        showMsg(jsonObject.getString("errorMessage"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMsg("网络异常，请重试");
                }
            }
        });

    }

    /**
     * Builds a vertical, centered tile with a 40dp square icon above a 12sp label that has 12dp
     * top and bottom margins. Tapping the tile opens ModuleDetailActivity with the given moduleId.
     */
    private LinearLayout createModule(int res, String text, final String moduleId) {
        LinearLayout module = new LinearLayout(this);
        module.setOrientation(LinearLayout.VERTICAL);
        module.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, ScaleUtils.dip2px(this, 12), 0, ScaleUtils.dip2px(this, 12));
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(res);
        module.addView(imageView, new LinearLayout.LayoutParams(ScaleUtils.dip2px(this, 40), ScaleUtils.dip2px(this, 40)));

        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        module.addView(textView, layoutParams);

        module.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("moduleId", moduleId);
                intent.setClass(BlockDetailActivity.this, ModuleDetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        return module;
    }

    private void showWaiting() {
        // A new dialog is built on every call, and the field keeps the latest one for
        // dismissWaiting.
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
     * Sends the text through the handler, so callers that must not touch views, such as the
     * network callback, can still show a toast.
     */
    private void showMsg(String msg) {
        Message message = new Message();
        message.what = SHOW_MSG;
        message.obj = msg;
        handler.sendMessage(message);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.blockdetail_title_back:
                finish();
                break;
            // The contact image and the buy button share this case. ACTION_DIAL only fills in the
            // fixed number in the dialer and does not place the call.
            case R.id.blockdetail_contact:
            case R.id.blockdetail_buy:
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + "5550100");
                intent.setData(data);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
