/*
 * Stand-in for the push SDK's message entity (not served by any registry): only the members the rich-page
 * ActionHandler uses. A rich page message is a PageMessage, a message that opens an intent is an IntentMessage.
 */
package cn.jpush.android.data;

public class MessageEntity {
    public String messageId;
    public int messageType;
    /** The page the message shows. */
    public String targetUrl;

    public boolean isPageMessage() {
        return this instanceof PageMessage;
    }

    public boolean isIntentMessage() {
        return this instanceof IntentMessage;
    }
}
