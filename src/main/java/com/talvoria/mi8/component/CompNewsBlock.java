/*
 * Renders a titled news section whose rows are CompNewsModule views, and routes taps to
 * WebViewActivity. initView reads cnbTitle, cnbIcon and cnbModuleId, inflates comp_newsblock and
 * makes this view the title bar's click listener. initDataView fills the data area and registers
 * this view on every row as well. onClick tells title from row by view id and builds a
 * bundled-asset URL from the module id, which it passes under the "url" extra.
 */
package com.talvoria.mi8.component;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.WebViewActivity;
import com.talvoria.mi8.model.NewsModule;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * <p>类功能描述：</p>
 * 信息模块块控件
 */

public class CompNewsBlock extends LinearLayout implements View.OnClickListener {
    private String titleText; //块名
    private int icon; //图标ID
    /**
     * Embedded in every URL onClick builds, and it picks which detail parameter rows use. When
     * cnbModuleId is absent it stays null, and string concatenation turns that into "null".
     */
    private String moduleId; //模块ID
    /**
     * Emptied and refilled by initDataView; rows live only here, apart from the title bar.
     */
    private LinearLayout dataView; //数据显示布局

    public CompNewsBlock(Context context) {
        this(context, null);
    }

    public CompNewsBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompNewsBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public void initView(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CompNewsBlock);

        if (array.hasValue(R.styleable.CompNewsBlock_cnbTitle))
            titleText = array.getString(R.styleable.CompNewsBlock_cnbTitle);

        if (array.hasValue(R.styleable.CompNewsBlock_cnbIcon))
            icon = array.getResourceId(R.styleable.CompNewsBlock_cnbIcon, R.drawable.message_appflow);

        if (array.hasValue(R.styleable.CompNewsBlock_cnbModuleId)) {
            moduleId = array.getString(R.styleable.CompNewsBlock_cnbModuleId);
        }

        array.recycle();

        View view = View.inflate(getContext(), R.layout.comp_newsblock, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.comp_newsblock_name);
        ImageView iconImageView = (ImageView) view.findViewById(R.id.comp_newsblock_icon);

        // The title bar's click goes to onClick, which recognises it by this id.
        view.findViewById(R.id.comp_newsblock_title).setOnClickListener(this);
        dataView = (LinearLayout) view.findViewById(R.id.comp_newsblock_data);

        titleTextView.setText(titleText);
        iconImageView.setImageResource(icon);

        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces all rows with one CompNewsModule per entry, in list order; an empty list leaves no
     * rows.
     */
    public void initDataView(ArrayList<NewsModule> newsModules) {

        dataView.removeAllViews();

        for (int i = 0; i < newsModules.size(); i++) {
            NewsModule item = newsModules.get(i);
            try {
                // The row id is the "id" string from the entry's params. If reading it throws
                // JSONException, that entry is logged and skipped, and the later entries still
                // appear.
                CompNewsModule compNewsModule = new CompNewsModule(
                        getContext(),
                        item.getContent(),
                        item.getDate(),
                        item.getType(),
                        item.getUploadimage(),
                        item.getParams().getString("id")
                );

                compNewsModule.setOnClickListener(this);
                dataView.addView(compNewsModule);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any clicked view other than the title bar is treated as a row and cast to CompNewsModule.
     * For module ids other than MNI and MAI, row taps do nothing.
     */
    @Override
    public void onClick(View view) {
        //点击标题,跳转至webview
        if (view.getId() == R.id.comp_newsblock_title) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            Bundle extras = new Bundle();
            // Opens the module's list page; e.g. module id MNI gives the bundled Vue index page
            // with the query module=MNI&platform=android.
            String url = "file:///android_asset/Vue/index.html?module=" + moduleId + "&platform=android";
            extras.putString("url", url);
            intent.putExtras(extras);
            getContext().startActivity(intent);
        }
        //点击新闻条目,传递news_id
        else if ("MNI".equals(moduleId)) {
            // News rows pass the row id as id; e.g. row id 42 appends toDetail=true&id=42 to the
            // MNI query.
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            Bundle extras = new Bundle();
            String url = "file:///android_asset/Vue/index.html?module=" + moduleId + "&platform=android&toDetail=true&id=" + ((CompNewsModule) view).getNewsId();
            extras.putString("url", url);
            intent.putExtras(extras);
            getContext().startActivity(intent);
        } else if ("MAI".equals(moduleId)) {
            // Same as the MNI branch, except the row id is passed as phid instead of id.
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            Bundle extras = new Bundle();
            String url = "file:///android_asset/Vue/index.html?module=" + moduleId + "&platform=android&toDetail=true&phid=" + ((CompNewsModule) view).getNewsId();
            extras.putString("url", url);
            intent.putExtras(extras);
            getContext().startActivity(intent);
        }
    }
}
