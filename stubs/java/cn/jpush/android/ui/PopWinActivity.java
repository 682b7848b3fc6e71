/* Stand-in for the push SDK's PopWinActivity (not served by any registry): a small window whose text a page updates. */
package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PopWinActivity extends Activity {
    private TextView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new TextView(this);
        setContentView(content);
    }

    public void updateContent(String text) {
        content.setText(text);
    }
}
