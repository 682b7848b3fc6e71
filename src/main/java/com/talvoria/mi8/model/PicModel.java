/*
 * One picture in the attachment upload list. Title and file path are fixed at construction, and
 * only the status can be changed afterwards.
 */
package com.talvoria.mi8.model;

/**
 * 附件上传列表的一张图片
 */
public class PicModel {
    private String title;
    private String status;
    private String picPath;

    public PicModel(String title, String status, String picPath) {
        this.title = title;
        this.status = status;
        this.picPath = picPath;
    }

    public String getTitle() { return title; }

    public String getStatus() { return status; }

    public void setStatus(String status) { this.status = status; }

    public String getPicPath() { return picPath; }
}
