/*
 * Shows a key/value pair read from sfKey, sfValue and sfValueColor; initView inflates field_show
 * and adds it at full width. setValueText and getValueText reach the value TextView by id inside
 * that row.
 */
package com.talvoria.mi8.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvoria.mi8.R;

/**
 * <p>类功能描述：</p>
 * 展示栏位控件
 */

public class ShowField extends LinearLayout {
    private String keyText; //项目名字
    private String valueText; //项目内容名字
    /**
     * -1 means no colour was given. As an ARGB int it is also opaque white, so a declared white
     * equals this value and the layout's colour stays.
     */
    private int valueColor = -1; //项目内容字体颜色

    public ShowField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public ShowField(Context context) {
        this(context, null);
    }

    public ShowField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void initView(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ShowField);

        if (array.hasValue(R.styleable.ShowField_sfKey))
            keyText = array.getString(R.styleable.ShowField_sfKey);

        if (array.hasValue(R.styleable.ShowField_sfValue))
            valueText = array.getString(R.styleable.ShowField_sfValue);

        if (array.hasValue(R.styleable.ShowField_sfValueColor)) {
            // colorBlackText applies only when sfValueColor is present but can't be read as a
            // colour.
            valueColor = array.getColor(R.styleable.ShowField_sfValueColor, getResources().getColor(R.color.colorBlackText));
        }

        array.recycle();

        View view = View.inflate(getContext(), R.layout.field_show, null);

        TextView keyTextView = (TextView) view.findViewById(R.id.showfield_key);
        TextView valueTextView = (TextView) view.findViewById(R.id.showfield_value);

        keyTextView.setText(keyText);
        valueTextView.setText(valueText);

        if (valueColor != -1) {
            valueTextView.setTextColor(valueColor);
        }

        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Looks up the value TextView among this view's descendants on each call. It relies on
     * initView's row being attached, and every constructor attaches it.
     */
    public void setValueText(String s) {
        ((TextView) findViewById(R.id.showfield_value)).setText(s);
    }

    public String getValueText() {
        return ((TextView) findViewById(R.id.showfield_value)).getText().toString();
    }
}
