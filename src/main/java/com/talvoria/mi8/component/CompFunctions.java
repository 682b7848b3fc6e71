/*
 * Builds a row with an icon, a title and an unread-count badge, set from the XML attributes
 * cfTitle, cfIcon and cfUnread. Every constructor ends in initView, which reads the attributes,
 * inflates comp_functions and inserts it as the first child. The badge TextView stays in a field
 * so setUnread can change the count and show or hide the badge without inflating again.
 */
package com.talvoria.mi8.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvoria.mi8.R;

/**
 * <p>类功能描述：</p>
 * 功能项控件：图标、标题与未读数
 */

public class CompFunctions extends LinearLayout {
    /**
     * Title from attribute cfTitle; null when absent, which shows as empty text.
     */
    private String titleText; //标题
    /**
     * Stays 0 when cfIcon is absent; the message_appflow fallback applies only when the attribute
     * is present but isn't a resource reference.
     */
    private int icon; //图标ID
    private int unread; //未读消息
    /**
     * Assigned in initView during construction, so it is always set before any caller can reach
     * setUnread.
     */
    private TextView unreadTextView;

    public CompFunctions(Context context) {
        this(context, null);
    }

    public CompFunctions(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompFunctions(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public void initView(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CompFunctions);

        if (array.hasValue(R.styleable.CompFunctions_cfTitle))
            titleText = array.getString(R.styleable.CompFunctions_cfTitle);

        if (array.hasValue(R.styleable.CompFunctions_cfIcon))
            icon = array.getResourceId(R.styleable.CompFunctions_cfIcon, R.drawable.message_appflow);

        if (array.hasValue(R.styleable.CompFunctions_cfUnread)) {
            unread = array.getInteger(R.styleable.CompFunctions_cfUnread, 0);
        }
        array.recycle();

        View view = View.inflate(getContext(), R.layout.comp_functions, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.comp_functions_title);
        ImageView iconImageView = (ImageView) view.findViewById(R.id.comp_functions_icon);
        unreadTextView = (TextView) view.findViewById(R.id.comp_functions_unread);

        titleTextView.setText(titleText);
        iconImageView.setImageResource(icon);

        // Zero or negative counts hide the badge with GONE so it takes no space; e.g. 3 shows "3"
        // and 0 hides it.
        if (unread > 0) {
            unreadTextView.setVisibility(VISIBLE);
            unreadTextView.setText(String.valueOf(unread));
        }
        else
            unreadTextView.setVisibility(GONE);

        addView(view, 0);
    }

    public int getUnread() {
        return unread;
    }

    /**
     * Stores the count for getUnread and applies the same show/hide rule as initView.
     */
    public void setUnread(int unread) {
        this.unread = unread;
        if (unread > 0) {
            unreadTextView.setVisibility(VISIBLE);
            unreadTextView.setText(String.valueOf(unread));
        }
        else
            unreadTextView.setVisibility(GONE);
    }
}
