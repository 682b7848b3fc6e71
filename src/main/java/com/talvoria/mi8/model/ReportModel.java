/*
 * Wraps one report record and reads its "Name" field as the title at construction; a record
 * without "Name" makes the constructor throw JSONException.
 */
package com.talvoria.mi8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表列表的一行，保存 GetViewListInMetope 返回的整条记录（ReportViewPager 从中取图表）
 */
public class ReportModel {
    private String title;
    private JSONObject record;

    public ReportModel(JSONObject record) throws JSONException {
        this.record = record;
        this.title = record.getString("Name");
    }

    public String getTitle() { return title; }

    public JSONObject getRecord() { return record; }
}
