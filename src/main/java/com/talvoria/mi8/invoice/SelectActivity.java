/*
 * Lists records fetched page by page from a URL passed in the launching Intent, narrows them with
 * a search box, and returns the tapped row's fields as the activity result. initData starts a
 * background GET with the page number and the encoded filter appended. MyHandler applies each
 * reply on the main thread to the names and objects lists, which stay index-aligned for the
 * adapter and the click handler. The query counter stamps every request so replies to an older
 * search are dropped. loadMore asks for the next page only while every earlier page came back
 * full.
 */
package com.talvoria.mi8.invoice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.mi8.activity.BaseActivity;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectActivity extends BaseActivity implements LoadMoreListView.OnLoadMore {

    /**
     * Rebuilt in every onCreate and used to look up the layout and view ids by type and name.
     */
    private static NGFakeR fakeR;

    /**
     * Key read from the tapped row and returned as the "code" extra.
     */
    private String resultCode;
    /**
     * Key whose value is shown for each row; the value "time" switches to a fixed three-entry list
     * built from the reply.
     */
    private String showName;
    private LoadMoreListView listView;
    /**
     * names[i] is the label shown for objects[i]; both lists are cleared and appended together so
     * positions match.
     */
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
    private ArrayAdapter<String> adapter;
    private SearchView srv1;
    private ProgressDialog progressDialog;
    private MyHandler myHandler;
    /**
     * Highest page requested for the current search; it restarts at 0 whenever the search text
     * changes.
     */
    private int page = 0;
    private String filter = "";
    /**
     * Counts the searches. A reply is used only while its search is the current one, so rows of an
     * earlier search never join the cleared lists.
     */
    private int query = 0;
    /**
     * The page number is appended directly after this prefix, followed by "&filter=" and the
     * encoded search text.
     */
    private String url;
    private String title = "";
    private String id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fakeR = new NGFakeR(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(fakeR.getId("layout", "invoice_select_view"));
        myHandler = new MyHandler();
        Bundle bundle = this.getIntent().getExtras();
        url = bundle.getString("url");
        showName = bundle.getString("showName");
        resultCode = bundle.getString("resultCode");
        title = bundle.getString("title");
        id = bundle.getString("id");
        ImageButton back = findViewById(fakeR.getId("id","select_back"));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTv = findViewById(fakeR.getId("id","select_title"));
        titleTv.setText(title);
        listView = (LoadMoreListView) findViewById(fakeR.getId("id","lv1"));
        listView.setLoadMoreListen(this);
        // The adapter is backed by the names list itself, so MyHandler only has to append rows and
        // call notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        srv1 = (SearchView) findViewById(fakeR.getId("id","srv1"));
        //设置是否过滤
        listView.setTextFilterEnabled(true);
        //为listview绑定adapter
        listView.setAdapter(adapter);
        srv1.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Clearing the box gives an empty filter, which is still sent as an empty "filter"
                // parameter.
                if (s.length() != 0) {
                    filter = s;
                } else {
                    filter = "";
                }
                // Every text change restarts from page 0 with empty lists and a new progress
                // dialog, including when the query is cleared. Replies to earlier searches are
                // dropped, so a load-more still pending for them no longer blocks the next one.
                query++;
                // Resets the list's load-more state so the first page of the new search starts
                // cleanly.
                listView.onLoadComplete();
                page = 0;
                names.clear();
                objects.clear();
                initData(page);
                return false;
            }
        });
        //为listview绑定事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                String code = "";
                String project_bill = "";
                String comp_manage = "";
                String taxpayername = "";
                try {
                    // The reads stop at the first missing key. That key and every later one stay
                    // "", and the result is still returned.
                    code = objects.get(position).getString(resultCode);
                    if (title.equals("项目")) {
                        project_bill = objects.get(position).getString("bill_num");
                    }
                    if (title.equals("进项类型") || title.equals("销项类型")) {
                        comp_manage = objects.get(position).getString("comp_manage");
                    }
                    if (title.equals("往来单位")) {
                        taxpayername = objects.get(position).getString("taxpayername");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("code", code);
                intent.putExtra("name", names.get(position));
                if (title.equals("项目")) {
                    intent.putExtra("project_bill", project_bill);
                    // optString yields "" for a missing key instead of throwing.
                    intent.putExtra("oname", objects.get(position).optString("oname"));
                    intent.putExtra("fi_ocode", objects.get(position).optString("fi_ocode"));
                }
                if (title.equals("进项类型") || title.equals("销项类型")) {
                    intent.putExtra("comp_manage", comp_manage);
                }
                if (title.equals("往来单位")) {
                    intent.putExtra("taxpayername", taxpayername);
                    // The caller gets the title with the id appended; for example, title "往来单位"
                    // and id "_BComp" give "往来单位_BComp".
                    intent.putExtra("title", title + SelectActivity.this.id);
                } else {
                    intent.putExtra("title", title);
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        initData(0);
    }

    private void initData(final int page) {
        // Only the first page shows the modal, non-cancelable dialog, replacing any dialog still
        // open from an earlier search. Later pages rely on the list's own load-more indicator.
        if (page == 0) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(SelectActivity.this, null, "正在加载", true, false);
        }
        // Captures the search number now, so a reply that arrives after the text changes can be
        // recognised as stale.
        final int queryNo = query;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The stored cookie is sent with the request, defaulting to "" when none is
                    // saved.
                    String cookie = SharedPreferencesUtils.getInstance().getValue(SelectActivity.this, "cookie", "");
                    // URLEncoder turns spaces into "+", so "a b" becomes "a+b" and then "a%20b". A
                    // literal "+" in the filter is encoded as "%2B" and is left alone by the
                    // replace.
                    HttpUtil.sendGetRequestWithCookie(SelectActivity.this, url + page + "&filter=" + URLEncoder.encode(filter, "UTF-8").replace("+", "%20"), cookie, new okhttp3.Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            Message dataMessage = myHandler.obtainMessage();
                            Bundle data = new Bundle();
                            data.putString("operation", "error");
                            data.putInt("query", queryNo);
                            dataMessage.setData(data);
                            myHandler.sendMessage(dataMessage);
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            String result = "";
                            // 解析失败时仍按refresh处理
                            String operation = "refresh";
                            try {
                                result = response.body().string();
                                JSONObject jsonObject = new JSONObject(result);
                                // Set only once parsing succeeds, so a parsed reply is treated as
                                // an error unless "success" is "true".
                                operation = "error";
                                if (jsonObject.has("success")) {
                                    if (jsonObject.getString("success").equals("true")) {
                                        operation = "refresh";
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SelectActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SelectActivity.this, "取数失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } finally {
                                // Runs whether parsing succeeded or not, so the handler gets one
                                // message per response.
                                try {
                                    Message dataMessage = myHandler.obtainMessage();
                                    Bundle data = new Bundle();
                                    data.putString("operation", operation);
                                    data.putString("result", result);
                                    data.putInt("query", queryNo);
                                    dataMessage.setData(data);
                                    myHandler.sendMessage(dataMessage);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    public void loadMore() {
        // Pages hold 15 rows, so the next page is requested only when exactly (page + 1) * 15 rows
        // are loaded. For example, 15 rows after page 0 request page 1, while 12 rows stop paging.
        // In "time" mode the list holds three entries, so it never pages.
        if (names.size() != (page + 1) * 15) {
            listView.onLoadComplete();
            return;
        }
        page++;
        initData(page);
    }


    /**
     * Created in onCreate, so it is bound to the main thread's looper. The UI and the shared lists
     * are therefore touched only there.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Drops a reply stamped with an older search number, so its rows never join lists
            // already cleared for a newer search.
            if (bundle.getInt("query") != query) {
                return;
            }
            String operation = bundle.getString("operation");
            String result = bundle.getString("result");
            if (operation.equals("refresh")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (showName.equals("time")) {
                        objects.add(new JSONObject().put(resultCode, jsonObject.getString("firstTime")));
                        objects.add(new JSONObject().put(resultCode, jsonObject.getString("time")));
                        objects.add(new JSONObject().put(resultCode, jsonObject.getString("lastTime")));
                        names.add(jsonObject.getString("firstTime"));
                        names.add(jsonObject.getString("time"));
                        names.add(jsonObject.getString("lastTime"));
                    } else {
                        JSONArray array = jsonObject.getJSONArray("rows");
                        // An empty page shows a hint only for the ids "_BComp" and "_SComp"; other
                        // ids just show an empty list.
                        if (array.length() == 0) {
                            if (id.equals("_BComp") || id.equals("_SComp")) {
                                Toast.makeText(SelectActivity.this, "该税号未在系统中维护，请检查后到PC端往来单位中维护单位信息", Toast.LENGTH_LONG).show();
                            }
                        }
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            objects.add(object);
                            names.add(object.getString(showName));
                        }
                    }
                } catch (Exception e) {
                    // Rows added before a failing row are kept, and the adapter, dialog and
                    // load-more state are still updated below.
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                // Also runs for later pages, when the first-page dialog has already been
                // dismissed.
                progressDialog.dismiss();
                listView.onLoadComplete();
            } else if (operation.equals("finish")) {
            } else if (operation.equals("error")) {
                // A failed request or a reply without success "true" leaves the lists unchanged
                // and ends the loading state.
                progressDialog.dismiss();
                listView.onLoadComplete();
                Toast.makeText(SelectActivity.this, "取数失败", Toast.LENGTH_LONG).show();
            } else if (operation.equals("recognise")) {
            }
        }
    }
}
