/*
 * Builds a download progress dialog and updates it. a() inflates the layout, caches the message
 * text, progress bar and cancel image, sends cancel clicks to p and starts at 0%. a(int, int)
 * turns byte counts into a percentage shown in both views.
 */
package com.huawei.hms.update.d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.hms.sdk.R;

/**
 * 下载的进度对话框
 * 该类提供封装download对话框，该对话框显示下载的进度百分比
 * 并且支持[获取]下载的取消。
 */
public class o extends e implements com.huawei.hms.update.d.a.b {
    private TextView messageText;
    private ProgressBar progressBar;
    private ImageView cancelButton;

    public o(Context context) {
        super(context);
    }

    private void bindCancelButton() {
        if (cancelButton == null) {
            return;
        }
        cancelButton.setOnClickListener(new p(this));
    }

    @Override
    protected Dialog a() {
        AlertDialog.Builder builder = new AlertDialog.Builder(a_4);

        View view = View.inflate(a_4, R.layout.hms_download_dialog, null);
        builder.setView(view);
        messageText = (TextView) view.findViewById(R.id.hms_message_text);
        progressBar = (ProgressBar) view.findViewById(R.id.hms_progress_bar);
        cancelButton = (ImageView) view.findViewById(R.id.hms_cancel_button);
        bindCancelButton();
        a(0, 0);
        return builder.create();
    }

    @Override
    public void a(int downloadedSize, int totalSize) {
        // Progress calls before a() has built the views are ignored.
        if (messageText == null || progressBar == null) {
            return;
        }
        int percent = 0;
        // A negative downloaded size or a zero or negative total shows 0% rather than dividing by
        // zero.
        if (downloadedSize >= 0 && totalSize > 0) {
            // The long cast keeps downloadedSize * 100 from overflowing int, e.g. 30,000,000
            // bytes; 512 of 2048 gives 25.
            percent = (int) ((long) downloadedSize * 100 / totalSize);
        }

        String message = a_4.getString(R.string.hms_downloading, percent);
        messageText.setText(message);
        progressBar.setProgress(percent);
    }
}
