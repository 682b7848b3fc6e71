/*
 * Stand-in for the push SDK's PushActivity (not served by any registry): shows a rich page (the intent's
 * data) in a WebView; dismiss() closes it.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        setContentView(page);
        if (getIntent().getData() != null) {
            page.loadUrl(getIntent().getDataString());
        }
    }

    public void dismiss() {
        finish();
    }
}
