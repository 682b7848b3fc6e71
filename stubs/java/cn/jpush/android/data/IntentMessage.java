/* Stand-in for the push SDK's intent message (not served by any registry): the intent it opens, as an intent: URI. */
package cn.jpush.android.data;

public class IntentMessage extends MessageEntity {
    public String intentUri;
}
