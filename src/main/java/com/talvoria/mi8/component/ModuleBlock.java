/*
 * Shows module tiles with a title and a short description. From XML, initView builds a plain tile
 * at index 0. updateView appends another tile with a rotating border background and a fixed
 * height, and records the id and title that getBlockId and getTitleText return.
 */
package com.talvoria.mi8.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.utils.ScaleUtils;

/**
 * <p>类功能描述：</p>
 * 功能模块控件
 */

public class ModuleBlock extends LinearLayout {
    /**
     * The three border drawables that updateView picks from in turn, by sequence number.
     */
    private static final int COLOR_FIRST = R.drawable.block_module_border1;
    private static final int COLOR_SECOND = R.drawable.block_module_border2;
    private static final int COLOR_THIRD = R.drawable.block_module_border3;
    private String titleText; //模块名称
    private String contentText; //模块简介
    private String blockId;

    public ModuleBlock(Context context) {
        this(context, null);
    }

    public ModuleBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModuleBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    /**
     * Adds a block without a background, at index 0, from XML attributes: mbTitle is the title, mbContent
     * the content.
     */
    public void initView(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ModuleBlock);

        if (array.hasValue(R.styleable.ModuleBlock_mbTitle))
            titleText = array.getString(R.styleable.ModuleBlock_mbTitle);

        if (array.hasValue(R.styleable.ModuleBlock_mbContent))
            contentText = array.getString(R.styleable.ModuleBlock_mbContent);

        array.recycle();

        View view = View.inflate(getContext(), R.layout.block_module, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.moduleblock_title);
        TextView contentTextView = (TextView) view.findViewById(R.id.moduleblock_content);

        titleTextView.setText(titleText);
        contentTextView.setText(contentText);

        addView(view, 0);
    }

    /**
     * Each call adds a new tile after the existing children and replaces none, so n calls leave n
     * extra tiles; only the latest id and title are kept.
     */
    public void updateView(String title, String content, int sequence, String id) {

        this.blockId = id;
        // The content isn't stored; only the title can be read later, through getTitleText.
        this.titleText = title;
        View view = View.inflate(getContext(), R.layout.block_module, null);

        // Picks the border by sequence modulo 3: 0 gives the first, 1 the second, 2 the third, so
        // 4 gives the second. A negative sequence such as -1 leaves remainder -1 and gets the
        // third.
        if (sequence % 3 == 0)
            view.setBackgroundDrawable(getResources().getDrawable(COLOR_FIRST));
        else if (sequence % 3 == 1)
            view.setBackgroundDrawable(getResources().getDrawable(COLOR_SECOND));
        else
            view.setBackgroundDrawable(getResources().getDrawable(COLOR_THIRD));

        // Full width, and as tall as 140 passed through ScaleUtils.dip2px.
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, ScaleUtils.dip2px(getContext(), 140)
        );

        TextView titleTextView = (TextView) view.findViewById(R.id.moduleblock_title);
        TextView contentTextView = (TextView) view.findViewById(R.id.moduleblock_content);
        titleTextView.setText(title);
        contentTextView.setText(content);

        addView(view, layoutParams);
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getTitleText() {
        return titleText;
    }
}
