/* Stand-in for the push SDK's DebugHelper (not served by any registry): shows a rich page's debug text as a toast. */
package cn.jpush.android.helpers;

import android.content.Context;
import android.widget.Toast;

public class DebugHelper {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
