/*
 * One row of the message list. The unread text, content, date text and latest timestamp can be
 * updated in place, while module id, icon and title are fixed at construction.
 */
package com.talvoria.mi8.model;

/**
 * 消息列表的一行，对应 message 表
 */
public class MessageModel {
    private String moduleId;
    private int icon;
    private String unread;
    private String title;
    private String content;
    private String date;
    /**
     * Kept beside the display date string; the two are set separately and are not checked against
     * each other.
     */
    private long latestDate;

    public MessageModel(String moduleId, int icon, String unread, String title, String content, String date, long latestDate) {
        this.moduleId = moduleId;
        this.icon = icon;
        this.unread = unread;
        this.title = title;
        this.content = content;
        this.date = date;
        this.latestDate = latestDate;
    }

    public MessageModel(String moduleId, String unread, String content, String date, long latestDate) {
        // Short form for rows without their own icon or title: it uses icon 0 and an empty title.
        this(moduleId, 0, unread, "", content, date, latestDate);
    }

    public String getModuleId() { return moduleId; }

    public int getIcon() { return icon; }

    public String getUnread() { return unread; }

    public void setUnread(String unread) { this.unread = unread; }

    public String getTitle() { return title; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    public String getDate() { return date; }

    public void setDate(String date) { this.date = date; }

    public long getLatestDate() { return latestDate; }

    public void setLatestDate(long latestDate) { this.latestDate = latestDate; }
}
