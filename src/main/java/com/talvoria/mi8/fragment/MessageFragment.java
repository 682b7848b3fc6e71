package com.talvoria.mi8.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.ContactActivity;
import com.talvoria.mi8.activity.PicUploadActivity;
import com.talvoria.mi8.activity.WebViewActivity;
import com.talvoria.mi8.adapter.MessageAdapter;
import com.talvoria.mi8.component.CompFunctions;
import com.talvoria.mi8.component.CompNewsBlock;
import com.talvoria.mi8.component.SlideShowView;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.invoice.MainActivity;
import com.talvoria.mi8.model.MessageModel;
import com.talvoria.mi8.model.NewsModule;
import com.talvoria.mi8.utils.ActionUtil;
import com.talvoria.mi8.utils.DateUtil;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;
import com.talvoria.mi8.utils.UrlUtil;
import com.talvoria.mi8.utils.UserInfoUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener{

    private View mView;
    //slideshowview滚动的图片
    private List<Map<String,String>> imageList=new ArrayList<>();
    private  SlideShowView slideShowView;
    private TextView titleText;
    private LinkedList<MessageModel>messageList;
    private MessageAdapter adapter;
    private LocalBroadcastManager broadcastManager;
    private CompNewsBlock newsBlock;
    private CompNewsBlock noticeBlock;
    private CompFunctions netcallBlock;
    private CompFunctions warningBlock;
    private CompFunctions appflowBlock;

    private final static int SCAN_REQUEST_CODE=1;//二维码扫描请求码


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept and returned on later calls, so the requests, receiver registration and
        // list loading below run only once per fragment instance.
        if (mView!=null)return mView;

        mView=inflater.inflate(R.layout.fragment_message,null);
        slideShowView=(SlideShowView)mView.findViewById(R.id.message_slideshowview);
        titleText=(TextView)mView.findViewById(R.id.message_title);
        String oname= UserInfoUtil.getOname(getContext());
        titleText.setText(oname);

        String custom= SharedPreferencesUtils.getInstance().getValue(getContext(),"custom","");//帐套编号
        String username=SharedPreferencesUtils.getInstance().getValue(getContext(),"username","");//用户名
        //get请求获取滑动图片的url
        String url=UrlUtil.getNSServer()+"app/getBanners?enpNo=&userid=";
        // OkHttp callbacks run off the main thread, so results go through the handler instead of
        // touching views here. If the request fails or success is false, nothing is sent and the
        // slideshow stays unset.
        HttpUtil.sendGetRequest(url, new Callback() {
            @Override
            public void onFailure(@NotNull okhttp3.Call call, @NotNull IOException e) {

            }

            @Override
            public void onResponse(@NotNull okhttp3.Call call, @NotNull okhttp3.Response response) throws IOException {
                String result=response.body().string();
                try {
                    JSONObject jsondata=new JSONObject(result);
                    boolean success=jsondata.getBoolean("success");
                    if (success){
                        JSONArray list=jsondata.getJSONArray("rows");
                        for (int i=0;i<list.length();i++){
                            JSONObject image=list.getJSONObject(i);
                            Map<String,String> item=new HashMap<>();
                            // The response fields imageUrl and jumpUrl are stored under the keys
                            // imageUrls and imageUris. Renaming either key changes what
                            // setImageUrls receives.
                            item.put("imageUrls",image.getString("imageUrl"));
                            item.put("imageUris",image.getString("jumpUrl"));
                            imageList.add(item);
                        }
                        Message message=new Message();
                        message.what=1;
                        message.obj="";
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // This is paired with the unregister call in onDestroy. Because of the cached view above,
        // it registers once per instance.
        registerMessageReceiver();//注册监听对象
        DAO dao=new DAO(getContext());
        messageList=new LinkedList<>();
        // The queried list replaces the empty one. Defaults are seeded and saved only when this
        // custom/username pair has no rows, so later launches load the saved rows.
        messageList=dao.queryMessage(custom,username);
        if (messageList.size()<=0){
            messageList.add(new MessageModel("MMP",R.drawable.message_netcall,"","消息自由呼","", DateUtil.getStringDate(),DateUtil.getCurrentTimeMillis()));
            messageList.add(new MessageModel("MWI",R.drawable.message_warning,"","预警消息","",DateUtil.getStringDate(),DateUtil.getCurrentTimeMillis()));
            messageList.add(new MessageModel("MEA",R.drawable.message_appflow,"","审批任务","",DateUtil.getStringDate(),DateUtil.getCurrentTimeMillis()));
            messageList.add(new MessageModel("MNI",R.drawable.message_news,"","新闻","",DateUtil.getStringDate(),DateUtil.getCurrentTimeMillis()));
            messageList.add(new MessageModel("MAI",R.drawable.message_notice,"","公告","",DateUtil.getStringDate(),DateUtil.getCurrentTimeMillis()));

            dao.addToMessage(custom,username,messageList);
        }
        // The adapter shares this list. modifyData and onResume change its items in place and then
        // notify, so the list object must not be replaced after this point.
        adapter=new MessageAdapter(messageList,getActivity());


        ListView listView=(ListView) mView.findViewById(R.id.message_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ImageView contactImg=(ImageView)mView.findViewById(R.id.message_contact);
        contactImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(getContext(),ContactActivity.class);
                startActivity(intent);
            }
        });

        ImageView qrscanImg=(ImageView) mView.findViewById(R.id.message_scan);
        qrscanImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(getContext(), MainActivity.class);
                intent.putExtra("operation", "scan");
                startActivityForResult(intent,SCAN_REQUEST_CODE);
            }
        });

        // The blocks are assigned before refreshCount, so the handler never sees them null when
        // the responses arrive.
        newsBlock=(CompNewsBlock)mView.findViewById(R.id.message_block_news);
        noticeBlock=(CompNewsBlock)mView.findViewById(R.id.message_block_notice);
        netcallBlock=(CompFunctions)mView.findViewById(R.id.message_netcall);
        warningBlock=(CompFunctions)mView.findViewById(R.id.message_warning);
        appflowBlock=(CompFunctions)mView.findViewById(R.id.message_appflow);
        netcallBlock.setOnClickListener(this);
        warningBlock.setOnClickListener(this);
        appflowBlock.setOnClickListener(this);
        //获取最新的新闻、公告数据
        refreshCount();

        return mView;
    }

    /**
     * 刷新新闻、公告数据
     */
    private void refreshCount() {

        String address=SharedPreferencesUtils.getInstance().getValue(getContext(),"address","");
        String cookie=SharedPreferencesUtils.getInstance().getValue(getContext(),"cookie","");

        String url=address+"/rest/api/oa/InformList/get?method=getData&optype=all&ctype=inform&imgcount=4&pageindex=0&start=0&pagesize=3";
        HttpUtil.sendGetRequestWithCookie(getContext(),url, cookie, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {

            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                String result=response.body().string();
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    // If the Content key is missing, getJSONArray throws, and no message is sent.
                    JSONArray jsonArray=jsonObject.getJSONArray("Content");
                    Message message=new Message();
                    message.what=2;
                    message.obj=jsonArray;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        String url2=address+"/rest/api/oa/InformList/get?method=getData&optype=all&ctype=notice&imgcount=4&pageindex=0&start=0&pagesize=3";
        HttpUtil.sendGetRequestWithCookie(getContext(), url2, cookie, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {

            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                String result=response.body().string();
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    JSONArray jsonArray=jsonObject.getJSONArray("Content");
                    Message message=new Message();
                    message.what=3;
                    message.obj=jsonArray;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes messageList directly, which matches the adapter rows because both use
        // the same list. For example, moduleId MMP gives
        // ...index.html?module=MMP&platform=android.
        Intent mintent=new Intent(getActivity(), WebViewActivity.class);
        Bundle mbundle=new Bundle();
        mbundle.putString("url","file:///android_asset/Vue/index.html?module="+messageList.get(position).getModuleId()+"&platform=android");
        mintent.putExtras(mbundle);
        startActivity(mintent);
    }

    /**
     * 刷新消息界面某条消息记录
     */
    public void modifyData(String moduleId,String unread,String content,String date,Long latestDate){
        for (int i=0;i<messageList.size();i++){
            MessageModel item=messageList.get(i);
            if (moduleId.equals(item.getModuleId())){
                //修改
                item.setUnread(unread);
                item.setContent(content);
                item.setDate(date);
                item.setLatestDate(latestDate);

                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private  void registerMessageReceiver(){
        //接收员接收消息时，会在界面显示信息
        broadcastManager=LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(ActionUtil.Action.ACTION_REFRESH_MESSAGE);
        broadcastManager.registerReceiver(messageReceiver,intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        //设置未读消息数
        String custom= SharedPreferencesUtils.getInstance().getValue(getContext(),"custom","");//帐套编号
        String username=SharedPreferencesUtils.getInstance().getValue(getContext(),"username","");//用户名

        DAO dao=new DAO(getContext());
        LinkedList<MessageModel> storedList=dao.queryMessage(custom,username);
        // Copies unread, content and latestDate from the stored rows onto existing items with the
        // same moduleId. The date is not copied. Stored rows with no matching item are ignored,
        // and the list order is kept.
        for (int i=0;i<messageList.size();i++){
            MessageModel model=messageList.get(i);
            for (int j=0;j<storedList.size();j++){
                MessageModel stored=storedList.get(j);
                if (model.getModuleId().equals(stored.getModuleId())){
                    //更新未读数
                    model.setUnread(stored.getUnread());
                    //更新内容
                    model.setContent(stored.getContent());
                    //更新最新消息时间
                    model.setLatestDate(stored.getLatestDate());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * 处理三个功能块的点击跳转
     * @param v
     */
    @Override
    public void onClick(View v) {
        String moduleId="";
        // Only the three blocks register this listener. List rows go through onItemClick instead.
        switch (v.getId()){
            case R.id.message_netcall://消息自由呼
                moduleId="MMP";
                break;
            case R.id.message_warning://预警消息
                moduleId="MWI";
                break;
            case R.id.message_appflow://审批任务
                moduleId="MEA";
                break;
        }
        Intent mintent=new Intent(getActivity(), WebViewActivity.class);
        Bundle mbundle=new Bundle();
        mbundle.putString("url","file:///android_asset/Vue/index.html?module="+moduleId+"&platform=android");
        mintent.putExtras(mbundle);
        startActivity(mintent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(messageReceiver);
    }

    /**
     * The sender must attach extras including moduleId. A missing or empty unread value counts as
     * "0", and a non-numeric value makes parseInt throw. MMP and MEA also update their blocks, and
     * MNI reloads both news and notices; the module's row takes the unread count and content.
     */
    BroadcastReceiver messageReceiver =new BroadcastReceiver(){
        @Override
        public void onReceive(Context context,Intent intent){
            Bundle mbundle=intent.getExtras();
            String moduleId=mbundle.getString("moduleId");
            String unread=mbundle.getString("unread","0");
            if ("".equals(unread)){
                unread="0";
            }
            System.out.println("moduleId1:"+moduleId+",unread"+unread);
            if ("MMP".equals(moduleId)){
                netcallBlock.setUnread(Integer.parseInt(unread));
            }else if ("MEA".equals(moduleId)){
                appflowBlock.setUnread(Integer.parseInt(unread));
            }else if ("MNI".equals(moduleId)){
                System.out.println("refreshCount");
                Message message=new Message();
                message.what=4;
                handler.sendMessage(message);
            }
            modifyData(moduleId,unread,mbundle.getString("content",""),DateUtil.getStringDate(),DateUtil.getCurrentTimeMillis());
        }
    };

    /**
     * This Handler is bound to the looper of the thread that constructs the fragment, and the view
     * updates below assume that is the main thread. Codes: 1 banners, 2 news, 3 notices, 4
     * re-request both, 5 open upload screen (obj is a JSONObject with UC, U, ID), 6 toast (obj is
     * a String). Messages that arrive after the fragment has left its activity are dropped.
     */
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (getActivity()==null)return;
            switch (msg.what){
                case 1://处理滑动图片
                    slideShowView.setImageUrls(imageList);
                    break;
                case 2://处理新闻消息
                    try {
                        ArrayList<NewsModule> newsList=new ArrayList<>();
                        JSONArray newsLists=(JSONArray) msg.obj;
                        for (int i=0;i<newsLists.length();i++){
                            JSONObject item=newsLists.getJSONObject(i);
                            // Each item carries extra JSON built from phid, so phid "42" gives
                            // {"id":"42"}. If any item lacks one of these fields, the whole loop
                            // aborts and initDataView is not called.
                            newsList.add(new NewsModule(item.getString("cname"),item.getString("chkdt"),item.getString("typename"),
                                    item.getString("uploadimage"),new JSONObject("{\"id\":\""+item.getString("phid")+"\"}")));
                        }
                        newsBlock.initDataView(newsList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3://处理公告信息
                    System.out.println("123456");
                    try {
                        ArrayList<NewsModule> noticeList=new ArrayList<>();
                        JSONArray noticeLists=(JSONArray) msg.obj;
                        for (int i=0;i<noticeLists.length();i++){
                            JSONObject item=noticeLists.getJSONObject(i);
                            noticeList.add(new NewsModule(item.getString("cname"),item.getString("chkdt"),item.getString("typename"),
                                    item.getString("uploadimage"),new JSONObject("{\"id\":\""+item.getString("phid")+"\"}")));
                        }
                        noticeBlock.initDataView(noticeList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4://有新的新闻、公告消息
                    refreshCount();
                    break;
                case 5: //附件上传连接成功，打开图片上传界面
                    try {
                        Intent intent=new Intent(getActivity(), PicUploadActivity.class);
                        Bundle bundle=new Bundle();
                        JSONObject object=(JSONObject)msg.obj;
                        bundle.putString("UC",object.getString("UC"));
                        bundle.putString("U",object.getString("U"));
                        bundle.putString("ID",object.getString("ID"));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    //当请求出现问题时，可以提示
                    Toast.makeText(getContext(),(String) msg.obj,Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan started with SCAN_REQUEST_CODE is handled. The result must be
        // JSON with a T field. Any other T value is ignored without a toast.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SCAN_REQUEST_CODE) {
                String result = data.getStringExtra("data");
                //处理扫描出的二维码字符串
                try {
                    JSONObject object=new JSONObject(result);
                    if (object.has("T")){
                        String type=object.getString("T");
                        if ("AttachUpload".equals(type)){
                            String UC="",asr_session_guid="",U="";
                            // When UC is present, U and ID are also required. A missing one throws
                            // and shows the invalid-code toast.
                            if (object.has("UC")){
                                UC=object.getString("UC");
                                U=object.getString("U");
                                asr_session_guid=object.getString("ID");
                            }
                            //导入附件
                            String address=SharedPreferencesUtils.getInstance().getValue(getContext(),"address","");
                            String cookie=SharedPreferencesUtils.getInstance().getValue(getContext(),"cookie","");
                            // These final copies exist because UC, U and asr_session_guid are
                            // reassigned and so cannot be captured by the callback.
                            final String uc=UC,u=U,id=asr_session_guid;
                            String url=address+"/rest/API/attachment/attachupload/Get?action=appconnected&asr_session_guid="+ URLEncoder.encode(asr_session_guid)+"&ucode="+URLEncoder.encode(UC)+"&logid="+URLEncoder.encode(U);
                            HttpUtil.sendGetRequestWithCookie(getContext(),url, cookie, new Callback() {
                                @Override
                                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                    Message message=new Message();
                                    message.what=6;
                                    message.obj="请求发送失败，请重试";
                                    handler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                    String result=response.body().string();
                                    try {
                                        JSONObject data=new JSONObject(result);
                                        Message message=new Message();
                                        if (data.has("success")){
                                            // getString turns a JSON boolean true into "true", so
                                            // both true and "true" count as success. Every path
                                            // sends exactly one message, code 5 or code 6. If the
                                            // error field is missing, the catch below sends the
                                            // generic text.
                                            if ("true".equals(data.getString("success"))){
                                                message.what=5;
                                            JSONObject object=new JSONObject();
                                            object.put("UC",uc);
                                            object.put("U",u);
                                            object.put("ID",id);
                                                message.obj=object;
                                        }else {
                                                message.what=6;
                                                message.obj=data.getString("error");
                                            }
                                        }else{
                                            message.what=6;
                                            message.obj="请求发送失败，请重试";
                                        }
                                        handler.sendMessage(message);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Message message=new Message();
                                        message.what=6;
                                        message.obj="请求发送失败，请重试";
                                        handler.sendMessage(message);
                                    }
                                }
                            });
                        }
                    }else{
                        Toast.makeText(getContext(),"无效的二维码",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //扫描到非规定格式的字符串
                    Toast.makeText(getContext(),"无效的二维码",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
