/*
 * One entry in the full package list: an id, a title and a short description, each set once in the
 * constructor and read through getters.
 */
package com.talvoria.mi8.model;

/**
 * 全部套餐列表的一项：套餐id、名称和简介
 */
public class ModuleModel {
    private String id;
    private String title;
    private String description;

    public ModuleModel(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }
}
