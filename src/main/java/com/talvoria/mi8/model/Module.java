/*
 * One home-screen module: a name, an image resource id, a module id, and the permission menu
 * numbers to check before it opens.
 */
package com.talvoria.mi8.model;

/**
 * 首页功能模块：名称、图标、模块id，以及打开前需要校验的权限菜单号（无需校验时为空数组）
 */
public class Module {
    private String name;
    private int imageId;
    private String moduleId;
    private int[] menuKey;

    public Module(String name, int imageId, String moduleId) {
        // The three-argument form passes an empty array, so a module built through it returns an
        // empty array from getMenuKey, never null.
        this(name, imageId, moduleId, new int[0]);
    }

    public Module(String name, int imageId, String moduleId, int[] menuKey) {
        this.name = name;
        this.imageId = imageId;
        this.moduleId = moduleId;
        this.menuKey = menuKey;
    }

    public String getName() { return name; }

    public int getImageId() { return imageId; }

    public String getModuleId() { return moduleId; }

    public int[] getMenuKey() { return menuKey; }
}
