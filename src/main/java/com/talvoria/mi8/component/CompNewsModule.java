/*
 * Shows one news entry (content, date, type and an optional picture) and downloads the picture in
 * the background. The six-argument constructor stores the id, then initView inflates
 * comp_newsmodule and fills in the texts. A non-empty picture path is rewritten to the stored
 * server address and fetched by loadPic on a new thread. The bitmap comes back through handler,
 * which sets it on the picture view. CompNewsBlock reads getNewsId to build detail URLs.
 */
package com.talvoria.mi8.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>类功能描述：</p>
 * 信息模块具体内容与简介控件
 */

public class CompNewsModule extends LinearLayout {
    public static final int GET_DATA_SUCCESS = 1;
    private String newsId; //信息模块具体内容ID
    private ImageView picImageView;

    /**
     * Only the six-argument constructor calls initView; this constructor and the two-argument one
     * leave the layout empty.
     */
    public CompNewsModule(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CompNewsModule(Context context, String content, String date, String type, String pic, String id) {
        this(context, null, 0);
        newsId = id;
        initView(content, date, type, pic);
    }

    public CompNewsModule(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void initView(String content, String date, String type, String pic) {
        View view = View.inflate(getContext(), R.layout.comp_newsmodule, null);

        TextView contentTextView = (TextView) view.findViewById(R.id.comp_newsmodule_content);
        TextView dateTextView = (TextView) view.findViewById(R.id.comp_newsmodule_date);
        TextView typeTextView = (TextView) view.findViewById(R.id.comp_newsmodule_type);
        picImageView = (ImageView) view.findViewById(R.id.comp_newsmodule_pic);

        // An empty path hides the picture view with GONE, and no download starts.
        if ("".equals(pic))
            picImageView.setVisibility(GONE);
        else {
            String url = pic.replaceAll("http[s]?:\\/\\/\\d+\\.\\d+\\.\\d+\\.\\d+(:\\d+)?\\/(mi8)?", SharedPreferencesUtils.getInstance().getValue(getContext(), "address", "") + "/rest");

            loadPic(url);
        }


        contentTextView.setText(content);
        dateTextView.setText(date);
        typeTextView.setText(type);

        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that builds this
     * view. It is initialised in the delegated constructor, before initView calls loadPic.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == GET_DATA_SUCCESS) {
                Bitmap bitmap = (Bitmap) msg.obj;
                picImageView.setImageBitmap(bitmap);
            }
        }
    };

    private void loadPic(final String path) {

        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(path);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);


                    // Only a 200 response is decoded; other codes and IOException leave the
                    // picture view as inflated. decodeStream returns null for data it can't
                    // decode, and that null is still sent.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();

                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        Message message = Message.obtain();
                        message.obj = bitmap;
                        message.what = GET_DATA_SUCCESS;

                        handler.sendMessage(message);
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including after an IOException.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    public String getNewsId() {
        return newsId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }
}
