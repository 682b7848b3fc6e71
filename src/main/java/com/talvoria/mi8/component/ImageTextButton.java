/*
 * Builds a button-like row with an icon and a text label from the attributes itbIcon and itbText.
 * All constructors end in initView, which reads both, inflates btn_image_text and adds it with a
 * fixed height.
 */
package com.talvoria.mi8.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.utils.ScaleUtils;

/**
 * <p>类功能描述：</p>
 * 图像文字按钮控件
 */

public class ImageTextButton extends LinearLayout {
    /**
     * Text from attribute itbText; null shows as empty text.
     */
    private String valueText; //按钮显示文字
    /**
     * Resource id from itbIcon; it is 0 when the attribute is absent, and the layout's own image
     * then stays in place.
     */
    private int iconInt; //按钮显示图标

    public ImageTextButton(Context context) {
        this(context, null);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    /**
     * The icon, when declared, and the text are applied to the inflated layout.
     */
    public void initView(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ImageTextButton);

        // btn_left is used only when itbIcon is present but isn't a resource reference.
        if (array.hasValue(R.styleable.ImageTextButton_itbIcon))
            iconInt = array.getResourceId(R.styleable.ImageTextButton_itbIcon, R.drawable.btn_left);

        if (array.hasValue(R.styleable.ImageTextButton_itbText))
            valueText = array.getString(R.styleable.ImageTextButton_itbText);

        array.recycle();

        View view = View.inflate(getContext(), R.layout.btn_image_text, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.imagetextbtn_icon);
        TextView textView = (TextView) view.findViewById(R.id.imagetextbtn_text);

        if (iconInt != 0)
            imageView.setImageResource(iconInt);
        textView.setText(valueText);

        // Fills the width, and its height is 50 passed through ScaleUtils.dip2px, so the height
        // doesn't follow the label's size.
        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ScaleUtils.dip2px(getContext(), 50));
    }

}
