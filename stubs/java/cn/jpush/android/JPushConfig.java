/*
 * Stand-in for the push SDK's configuration holder (not served by any registry): only the member the rich-page
 * ActionHandler reads. Debug output of rich pages is shown only while it is on.
 */
package cn.jpush.android;

public class JPushConfig {
    public static boolean debugEnabled;
}
