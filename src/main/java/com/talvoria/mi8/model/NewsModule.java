/*
 * One news or announcement item, with content, date, type, uploaded image value and a JSON object
 * of extra parameters. The params object is stored and returned as the same reference, so changes
 * made through it show for every holder.
 */
package com.talvoria.mi8.model;

import org.json.JSONObject;

/**
 * 新闻、公告的一条信息
 */
public class NewsModule {
    private String content;
    private String date;
    private String type;
    private String uploadimage;
    private JSONObject params;

    public NewsModule(String content, String date, String type, String uploadimage, JSONObject params) {
        this.content = content;
        this.date = date;
        this.type = type;
        this.uploadimage = uploadimage;
        this.params = params;
    }

    public String getContent() { return content; }

    public String getDate() { return date; }

    public String getType() { return type; }

    public String getUploadimage() { return uploadimage; }

    public JSONObject getParams() { return params; }
}
