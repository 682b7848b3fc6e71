/*
 * Shows a single title row: the constructors lead to initView, which reads hfTitle, inflates
 * field_help, sets the title and inserts the row as the first child.
 */
package com.talvoria.mi8.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvoria.mi8.R;

/**
 * <p>类功能描述：</p>
 * 帮助栏位控件
 */

public class HelpField extends LinearLayout {
    /**
     * Single label row; the text comes only from attribute hfTitle.
     */
    private String titleText; //项目名字

    public HelpField(Context context) {
        this(context, null);
    }

    public HelpField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HelpField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public void initView(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.HelpField);

        if (array.hasValue(R.styleable.HelpField_hfTitle))
            titleText = array.getString(R.styleable.HelpField_hfTitle);

        array.recycle();

        View view = View.inflate(getContext(), R.layout.field_help, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.helpfield_title);

        titleTextView.setText(titleText);

        // Index 0 places the row before any children this layout already holds.
        addView(view, 0);
    }
}
