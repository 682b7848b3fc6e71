/*
 * Shows the home screen's modules four per row as image-and-name cells, and on a tap decides which
 * page to open and whether the user may open it. getCount rounds the module count up to rows,
 * getView maps row p to indices 4p through 4p+3, and each bound image gets a ModuleOnEvenClick
 * holding its index. The click builds a Message for the supplied Handler. If the module has menu
 * keys, the click first asks the server at the saved address whether the saved user holds any of
 * those rights, and sends the message only after the reply.
 */
package com.talvoria.mi8.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.dialog.Alert;
import com.talvoria.mi8.model.Module;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Module的适配器
 */

public class ModuleAdapter extends BaseAdapter{
    private Context mContext;
    private ArrayList<Module> mList;
    private Handler handler;

    public ModuleAdapter(Context context, ArrayList<Module> list, Handler handler) {
        this.mContext = context;
        this.mList = list;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        int count;
        int size = mList.size();
        // Rounds size/4 up. For example, 5 modules gives floor(1.25)+1 = 2 rows, 8 gives 2, and 0
        // gives 0.
        if (size % 4 == 0) {
            count = size / 4;
        } else {
            count = (int) Math.floor(size / 4.0) + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder itemHolder;
        if (convertView == null) {
            itemHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.listitem_home_module, parent, false);
            itemHolder.tv1 = (TextView) convertView.findViewById(R.id.home_listitem_name1);
            itemHolder.iv1 = (ImageView) convertView.findViewById(R.id.home_listitem_img1);
            itemHolder.tv2 = (TextView) convertView.findViewById(R.id.home_listitem_name2);
            itemHolder.iv2 = (ImageView) convertView.findViewById(R.id.home_listitem_img2);
            itemHolder.tv3 = (TextView) convertView.findViewById(R.id.home_listitem_name3);
            itemHolder.iv3 = (ImageView) convertView.findViewById(R.id.home_listitem_img3);
            itemHolder.tv4 = (TextView) convertView.findViewById(R.id.home_listitem_name4);
            itemHolder.iv4 = (ImageView) convertView.findViewById(R.id.home_listitem_img4);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ViewHolder) convertView.getTag();
        }


        // The first slot needs no bounds check because of that rounding. In row 1 of a 5-module
        // list, index 4 exists and indices 5 to 7 are cleared below.
        itemHolder.tv1.setText(mList.get(position * 4).getName());
        itemHolder.iv1.setImageResource(mList.get(position * 4).getImageId());
        itemHolder.iv1.setOnClickListener(new ModuleOnEvenClick(position * 4));
        // Later slots are bound only when their index falls inside the list; the others are
        // cleared, since a recycled row view still shows another row's modules.
        if (((position * 4) + 1) < mList.size()) {
            itemHolder.tv2.setText(mList.get((position * 4) + 1).getName());
            itemHolder.iv2.setImageResource(mList.get((position * 4) + 1).getImageId());
            itemHolder.iv2.setOnClickListener(new ModuleOnEvenClick((position * 4) + 1));
        } else {
            itemHolder.tv2.setText("");
            itemHolder.iv2.setImageDrawable(null);
            itemHolder.iv2.setOnClickListener(null);
        }
        if (((position * 4) + 2) < mList.size()) {
            itemHolder.tv3.setText(mList.get((position * 4) + 2).getName());
            itemHolder.iv3.setImageResource(mList.get((position * 4) + 2).getImageId());

            itemHolder.iv3.setOnClickListener(new ModuleOnEvenClick((position * 4) + 2));
        } else {
            itemHolder.tv3.setText("");
            itemHolder.iv3.setImageDrawable(null);
            itemHolder.iv3.setOnClickListener(null);
        }
        if (((position * 4) + 3) < mList.size()) {
            itemHolder.tv4.setText(mList.get((position * 4) + 3).getName());
            itemHolder.iv4.setImageResource(mList.get((position * 4) + 3).getImageId());
            itemHolder.iv4.setOnClickListener(new ModuleOnEvenClick((position * 4) + 3));
        } else {
            itemHolder.tv4.setText("");
            itemHolder.iv4.setImageDrawable(null);
            itemHolder.iv4.setOnClickListener(null);
        }

        return convertView;

    }

    static class ViewHolder {
        TextView tv1 ;
        TextView tv2 ;
        TextView tv3 ;
        TextView tv4 ;
        ImageView iv1 ;
        ImageView iv2 ;
        ImageView iv3 ;
        ImageView iv4 ;
    }
    /**
     * 模块点击监听事件
     */
    private class ModuleOnEvenClick implements View.OnClickListener{
        /**
         * This is the module index the listener reports, fixed when the row is bound.
         */
        int pos = 0;

        public ModuleOnEvenClick(int position) {
            this.pos = position;
        }

        @Override
        public void onClick(View v) {
            // what starts at 1, and obj gets a local asset URL carrying the module id and
            // platform=android; the switch picks which bundled front end that URL points to.
            Message message = new Message();
            Bundle bundle = new Bundle();
            message.what = 1;

            String moduleId = mList.get(pos).getModuleId();
            Alert alert = new Alert(mContext);

            switch (moduleId) {
                case "contract":
                    message.obj = "file:///android_asset/React/index.html?module="+mList.get(pos).getModuleId()+"&platform=android";
                    break;
                case "materialManager":
                    message.obj = "file:///android_asset/React/index.html?module="+mList.get(pos).getModuleId()+"&platform=android";
                    break;
                case "MWA":
                    message.obj = "file:///android_asset/Ext/index.html?module="+mList.get(pos).getModuleId()+"&platform=android";
                    break;
                case "MIC":
                    message.what = 2;
                    break;
                default:
                    message.obj = "file:///android_asset/Vue/index.html?module="+mList.get(pos).getModuleId()+"&platform=android";
                    break;
            }

            final int[] menuKey = mList.get(pos).getMenuKey();
            bundle.putIntArray("menuKey",menuKey);
            bundle.putString("moduleId",moduleId);

            // When a module has no menu keys, no rights check is made and the message is sent at
            // once.
            if (menuKey.length > 0){
                // Builds a JSON array literal. Keys {12, 7} give "[12,7]", and a single key {5}
                // skips the loop and gives "[5]".
                String jsonRightKeysTemp = "[";
                for (int i = 0;i < menuKey.length -1; i++){
                    jsonRightKeysTemp += (menuKey[i]+",");
                }
                jsonRightKeysTemp += menuKey[menuKey.length -1];
                final String jsonRightKeys = jsonRightKeysTemp+"]";

                // The server address, account and "custom" value come from saved preferences; the
                // "custom" and "username" values select the local user record.
                SharedPreferencesUtils spUtils = SharedPreferencesUtils.getInstance();
                String account = spUtils.getValue(mContext,"username","");
                String custom = spUtils.getValue(mContext, "custom", "");
                String address = spUtils.getValue(mContext, "address", "");
                String userInfo = new DAO(mContext).queryUserinfo(custom,account);
                String orgId = "";
                String userId ="";
                // The record is JSON whose "userInfo" field holds another JSON string with "orgid"
                // and "userid". If parsing fails, both ids stay empty and the request is sent with
                // empty values.
                try {
                    JSONObject jsonObject = new JSONObject(userInfo);
                    JSONObject userObject = new JSONObject(jsonObject.getString("userInfo"));
                    orgId = userObject.getString("orgid");
                    userId = userObject.getString("userid");
                }catch (Exception e){
                    e.printStackTrace();
                }
                String cookie = SharedPreferencesUtils.getInstance().getValue(mContext, "cookie", "");
                // The key array goes into the query as built, giving for example
                // ...&jsonRightKeys=[12,7].
                String url = address + "/rest/api/DMC/UserRightsApi/GetHasRights" + "?userId=" + userId + "&orgId=" + orgId + "&jsonRightKeys=" + jsonRightKeys;

                // The message is sent from inside this callback, so the Handler receives it only
                // after the reply arrives; when the request fails, nothing is sent.
                HttpUtil.sendGetRequestWithCookie(mContext, url, cookie, new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {

                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        String result = response.body().string();
                        try {
                            // The reply is read as a JSON object keyed by each menu key as a
                            // string. Keys are checked in order, and the first "true" sends the
                            // message unchanged and stops the loop. If no key is "true", the check
                            // of the last key sets what to 5 and sends the message, so at most one
                            // message goes out per tap. A key absent from the reply makes
                            // getString throw, and the catch then ends the check with no message
                            // sent.
                            JSONObject jsonObject = new JSONObject(result);
                            for (int i = 0;i< menuKey.length;i++){
                                String key = ""+menuKey[i];
                                String isHas = jsonObject.getString(key);
                                if ("true".equals(isHas)){
                                    handler.sendMessage(message);
                                    break;
                                }else if( i == menuKey.length-1){
                                    message.what = 5;
                                    handler.sendMessage(message);
                                }
                            }
                        }catch (Exception e){
                        }

                    }
                });
            }else {
                handler.sendMessage(message);
            }
        }
    }
}
