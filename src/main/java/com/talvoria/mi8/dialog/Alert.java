/*
 * Wraps a Dialog built from the dialog_alert layout. builder must be called first, because it
 * inflates the view and creates the dialog that every setter and show use. Each setter makes its
 * view visible and returns this, so calls chain, as in new
 * Alert(ctx).builder().setTitle(t).setMsg(m).setPositiveButton(l).show().
 */
package com.talvoria.mi8.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvoria.mi8.R;

/**
 * 自定义提示框：标题、内容和一到两个按钮，设置方法可以链式调用
 */
public class Alert {
    private final Context context;
    private Dialog dialog;
    private TextView titleView;
    private TextView msgView;
    private Button positiveButton;
    private Button negativeButton;

    public Alert(Context context) {
        this.context = context;
    }

    /**
     * Inflated with a null parent because the Dialog supplies the window; calling builder again
     * replaces the dialog and every view field.
     */
    public Alert builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        titleView = (TextView) view.findViewById(R.id.alert_title);
        msgView = (TextView) view.findViewById(R.id.alert_msg);
        positiveButton = (Button) view.findViewById(R.id.alert_positive);
        negativeButton = (Button) view.findViewById(R.id.alert_negative);
        dialog = new Dialog(context);
        dialog.setContentView(view);
        return this;
    }

    public Alert setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public Alert setMsg(String msg) {
        msgView.setText(msg);
        msgView.setVisibility(View.VISIBLE);
        return this;
    }

    public Alert setPositiveButton(View.OnClickListener listener) {
        // Uses the default label "确定" for the one-argument form.
        return setPositiveButton("确定", listener);
    }

    public Alert setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(listener);
        positiveButton.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Unlike the positive button, the negative button keeps whatever text the layout gives it.
     */
    public Alert setNegativeButton(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
        negativeButton.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Needs builder to have run, since dialog is null before that.
     */
    public Alert setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public Alert show() {
        dialog.show();
        return this;
    }

    /**
     * Only dismisses the dialog and leaves the view fields set, so show can display the same
     * dialog again.
     */
    public void dissmiss() {
        dialog.dismiss();
    }
}
