/*
 * Shows a list of reports fetched from a server and lets the user filter it by a group picked from
 * a dialog that opens when the title is tapped. Both requests read the server address and cookie
 * from shared preferences and parse the JSON in OkHttp's background callbacks. They pass results
 * to the handler, which touches views on the main thread. The first view creation loads the
 * unfiltered list. A picker choice stores its row index in choice, and message 3 turns that index
 * into the id used for the next load. Picker entries are fetched on the first successful title tap
 * and reused on later taps.
 */
package com.talvoria.mi8.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.adapter.ReportAdapter;
import com.talvoria.mi8.model.ReportModel;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Replaced, not cleared, by each list fetch; message 1 wraps whatever list this field holds at
     * that moment in a new adapter.
     */
    private LinkedList<ReportModel> reportList;
    private ListView reportListView;
    private TextView mTitle;
    private View mView;
    /**
     * Row index into dataArray of the picker's checked entry; it starts at 0, the unfiltered
     * entry, and keeps the last tapped row between openings.
     */
    private int choice = 0;
    /**
     * Holds {id, name} picker entries; it stays empty until a title fetch succeeds, and while it
     * is empty each title tap fetches again instead of reusing it.
     */
    private JSONArray dataArray = new JSONArray();
    /**
     * Each showWaiting call replaces this field, so dismissWaiting only reaches the dialog created
     * most recently.
     */
    private ProgressDialog progressDialog;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the kept view means a second onCreateView keeps the shown list and title and
        // does not run refreshList again.
        if (mView != null){
            return mView;
        }
        mView = inflater.inflate(R.layout.fragment_report, null);

        reportList = new LinkedList<>();
        reportListView = (ListView)mView.findViewById(R.id.report_listview);
        reportListView.setOnItemClickListener(this);
        mTitle = (TextView)mView.findViewById(R.id.report_title);
        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A non-empty array means the entries were already fetched, so the picker is shown
                // again through message 2 without a network call.
                if (dataArray.length() > 0){
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = dataArray;
                    handler.sendMessage(msg);
                    return;
                }

                showWaiting();

                String address = SharedPreferencesUtils.getInstance().getValue(getContext(), "address", "");
                String cookie = SharedPreferencesUtils.getInstance().getValue(getContext(), "cookie", "");
                String url = address+"/rest/api/EPM/EPMMetopeApi/GetMetopeList";
                HttpUtil.sendGetRequestWithCookie(getContext(), url, cookie,
                        new Callback() {
                            @Override
                            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                System.out.println("failure");
                                dismissWaiting();
                            }

                            @Override
                            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                // The dialog is closed before parsing, so a malformed body still
                                // ends the waiting state.
                                dismissWaiting();
                                String retJson = response.body().string();
                                try {
                                    JSONObject retObject = new JSONObject(retJson);
                                    // Record is an object whose keys are ids and whose values are
                                    // names; for example, Record {"7":"A"} adds {id:"7", name:"A"}
                                    // after the fixed first entry.
                                    JSONObject recordObj = retObject.getJSONObject("Record");

                                    Iterator<String> iterator = recordObj.keys();
                                    // Rebuilt on each fetch, so index 0 is always the "全部" entry,
                                    // whose empty id matches the unfiltered initial load. It is
                                    // built here and only message 2 stores it in the field, on the
                                    // main thread, so a tap never reads a half-built list.
                                    JSONArray dataArray = new JSONArray();

                                    JSONObject nullData = new JSONObject("{\"id\":\"\",\"name\":\"全部\"}");
                                    dataArray.put(nullData);

                                    while (iterator.hasNext()){
                                        String id = iterator.next();
                                        JSONObject object = new JSONObject();
                                        object.put("id", id);
                                        object.put("name", recordObj.get(id));
                                        dataArray.put(object);
                                    }
                                    // Dialogs must be built on the main thread, so the array is
                                    // handed over by message instead of being shown from this
                                    // callback.
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.obj = dataArray;
                                    handler.sendMessage(msg);

                                } catch (JSONException e) {
                                    // On a parse error no message is sent, so dataArray keeps its
                                    // old contents and no picker appears.
                                    e.printStackTrace();
                                }

                            }
                        });
            }
        });
        // Runs only on the first view creation, so the screen starts with the unfiltered list
        // before any choice is made.
        refreshList("");

        return mView;
    }

    /**
     * Message codes: 1 means reportList is ready for a new adapter, 2 shows the picker for the
     * JSONArray in obj (kept in dataArray), 3 applies the confirmed choice. Messages that arrive
     * after the fragment has left its activity are dropped.
     */
    public Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null){
                return;
            }
            switch (msg.what){
                case 1:
                    // A new adapter is needed because refreshList swaps reportList for a new
                    // object, and an old adapter would keep showing the previous list.
                    ReportAdapter adapter = new ReportAdapter(reportList, getActivity());
                    reportListView.setAdapter(adapter);
                    break;
                case 2:
                    dataArray = (JSONArray)msg.obj;
                    showSingSelect(dataArray);
                    break;
                case 3:
                    //single select confirmed
                    try {
                        // choice indexes the array that message 2 stored; choice 2, for example,
                        // takes the second key the Record iterator returned, because index 0 is
                        // the fixed entry.
                        String name = dataArray.getJSONObject(choice).getString("name");
                        String id = dataArray.getJSONObject(choice).getString("id");
                        mTitle.setText(name);
                        // The title shows the chosen name, and the list reloads filtered by that
                        // id; index 0 gives an empty id and therefore the unfiltered list.
                        refreshList(id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }

        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on a report row only prints a line; nothing opens.
        System.out.println("itemtap");
    }

    /**
     * Fetches the reports for one metope id and swaps them into reportList; the id is appended
     * without encoding, so an empty id sends metopeId= with no value.
     */
    private void refreshList(String metopeId){
        showWaiting();
        String address = SharedPreferencesUtils.getInstance().getValue(getContext(), "address", "");
        String cookie = SharedPreferencesUtils.getInstance().getValue(getContext(), "cookie", "");
        String url = address+"/rest/api/EPM/EPMMetopeApi/GetViewListInMetope?metopeId=" + metopeId;
        HttpUtil.sendGetRequestWithCookie(getContext(), url, cookie,
                new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        System.out.println("failure");
                        dismissWaiting();
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        dismissWaiting();
                        String retJson = response.body().string();
                        try {
                            JSONObject retObject = new JSONObject(retJson);
                            // Here Record is an array, and each element is passed whole to the
                            // ReportModel constructor.
                            JSONArray recordArray = retObject.getJSONArray("Record");

                            // A fresh list is built so the adapter on screen keeps its own list
                            // until message 1 replaces it.
                            reportList = new LinkedList<ReportModel>();
                            for (int i=0;i<recordArray.length();i++){
                                JSONObject object = recordArray.getJSONObject(i);
                                ReportModel model = new ReportModel(object);
                                reportList.add(model);
                            }
                            Message msg = new Message();
                            msg.what = 1;
                            handler.sendMessage(msg);

                        } catch (JSONException e) {
                            // On a parse error message 1 is not sent, and the previous list stays
                            // on screen.
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Lists each entry's name in array order, so a dialog row position equals the dataArray index
     * that message 3 reads.
     */
    private void showSingSelect(JSONArray array){
        ArrayList<String> nameList = new ArrayList<>();
        try {
            for (int i=0;i<array.length();i++){
                nameList.add(array.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            // A bad entry stops the loop, so the dialog lists only the names read before it, and
            // those still line up with their indexes.
            e.printStackTrace();
        }

        String[] strs = nameList.toArray(new String[nameList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The current choice is pre-checked, and each row tap overwrites choice even if the dialog
        // is later dismissed without confirming.
        builder.setSingleChoiceItems(strs, choice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                choice = which;
            }
        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button posts message 3, which reads choice and reloads the
                // list.
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void showWaiting(){
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("加载中...");
        progressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled by the user, so only dismissWaiting closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissWaiting(){
        // Both network callbacks call this on success and on failure, so each request closes its
        // own waiting dialog.
        progressDialog.cancel();
    }
}
