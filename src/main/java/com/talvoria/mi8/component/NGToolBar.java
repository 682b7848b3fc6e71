/*
 * Builds a top bar with optional left and right buttons, left and right text labels and a title,
 * all set by ngtb attributes. initView reads every attribute before recycling the array. It then
 * inflates layout_toolbar, applies visibility, texts and backgrounds to the child views and
 * inserts the result as the first child. No child view is kept after construction, so changing the
 * bar means new attribute values.
 */
package com.talvoria.mi8.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvoria.mi8.R;

/**
 * <p>类功能描述：</p>
 * Toolbar类
 */

public class NGToolBar extends LinearLayout {
    /**
     * Each visibility flag is false when its attribute is absent.
     */
    private Boolean isLeftBtnVisible; //左按钮是否可见
    private Boolean isLeftTvVisible; //左文字是否可见
    private String leftTvText; //左文字
    private Boolean isRightBtnVisible; //右按钮是否可见
    private Boolean isRightTvVisible; //右文字是否可见
    private String rightTvText; //右文字
    private Boolean isTitleVisible; //标题是否可见
    private String titleText; //标题
    /**
     * -1 marks a missing attribute, since getResourceId returns that default; the layout's own
     * button background is then kept.
     */
    private int leftResId; //左按钮默认资源
    private int rightResId; //右按钮默认资源
    private int backgroundResId; //背景

    public NGToolBar(Context context) {
        this(context, null);
    }

    public NGToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NGToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public void initView(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.NGToolBar);

        //左按钮是否可见
        isLeftBtnVisible = array.getBoolean(R.styleable.NGToolBar_ngtbLeftBtnVisible, false);
        leftResId = array.getResourceId(R.styleable.NGToolBar_ngtbLeftBtnRes, -1);

        //左文字是否可见
        isLeftTvVisible = array.getBoolean(R.styleable.NGToolBar_ngtbLeftTextVisible, false);

        if (array.hasValue(R.styleable.NGToolBar_ngtbLeftText))
            leftTvText = array.getString(R.styleable.NGToolBar_ngtbLeftText);

        //右按钮是否可见
        isRightBtnVisible = array.getBoolean(R.styleable.NGToolBar_ngtbRightBtnVisible, false);
        rightResId = array.getResourceId(R.styleable.NGToolBar_ngtbRightBtnRes, -1);

        //右文字是否可见
        isRightTvVisible = array.getBoolean(R.styleable.NGToolBar_ngtbRightTextVisible, false);

        if (array.hasValue(R.styleable.NGToolBar_ngtbRightText))
            rightTvText = array.getString(R.styleable.NGToolBar_ngtbRightText);

        //标题是否可见
        isTitleVisible = array.getBoolean(R.styleable.NGToolBar_ngtbTitleVisible, false);

        if (array.hasValue(R.styleable.NGToolBar_ngtbTitleText))
            titleText = array.getString(R.styleable.NGToolBar_ngtbTitleText);

        // Only compared with -1 below; when the attribute is present, the content area gets the
        // colorToolbarBg colour.
        backgroundResId = array.getResourceId(R.styleable.NGToolBar_ngtbBackground, -1);

        array.recycle();

        View view = View.inflate(getContext(), R.layout.layout_toolbar, null);

        Button leftBtn = (Button) view.findViewById(R.id.toolbar_left_btn);
        TextView leftTv = (TextView) view.findViewById(R.id.toolbar_left_tv);
        TextView titleTv = (TextView) view.findViewById(R.id.toolbar_title_tv);
        Button rightBtn = (Button) view.findViewById(R.id.toolbar_right_btn);
        TextView rightTv = (TextView) view.findViewById(R.id.toolbar_right_tv);
        RelativeLayout contentRlyt = (RelativeLayout) view.findViewById(R.id.toolbar_content_rlyt);

        // A flag can only switch a view to VISIBLE; a false flag leaves the visibility set in
        // layout_toolbar unchanged.
        if (isLeftBtnVisible)
            leftBtn.setVisibility(VISIBLE);

        if (isLeftTvVisible)
            leftTv.setVisibility(VISIBLE);

        if (isRightBtnVisible)
            rightBtn.setVisibility(VISIBLE);

        if (isRightTvVisible)
            rightTv.setVisibility(VISIBLE);

        if (isTitleVisible)
            titleTv.setVisibility(VISIBLE);

        // Texts are set even on hidden views; a missing text attribute leaves null, which shows as
        // empty.
        leftTv.setText(leftTvText);
        rightTv.setText(rightTvText);
        titleTv.setText(titleText);

        if (leftResId != -1)
            leftBtn.setBackgroundResource(leftResId);

        if (rightResId != -1)
            rightBtn.setBackgroundResource(rightResId);

       if (backgroundResId != -1)
           contentRlyt.setBackgroundColor(getResources().getColor(R.color.colorToolbarBg));

        // Index 0 places the bar ahead of any children this layout already holds.
        addView(view, 0);
    }
}
