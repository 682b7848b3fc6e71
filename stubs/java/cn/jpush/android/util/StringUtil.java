/* Stand-in for the push SDK's StringUtil (not served by any registry). */
package cn.jpush.android.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
