/* Stand-in for the push SDK's rich page message (not served by any registry): the page's local resource file. */
package cn.jpush.android.data;

public class PageMessage extends MessageEntity {
    public String resourcePath;
}
