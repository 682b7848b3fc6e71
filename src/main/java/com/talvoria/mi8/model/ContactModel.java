/*
 * One address book row, either an organization or a person, holding id, name, organization flag
 * and mobile number; the mobile number has no getter.
 */
package com.talvoria.mi8.model;

/**
 * 通讯录的一行：组织或人员
 */
public class ContactModel {
    private String id;
    private String name;
    private boolean isOrg;
    private String mobile;

    public ContactModel(String id, String name, boolean isOrg, String mobile) {
        this.id = id;
        this.name = name;
        this.isOrg = isOrg;
        this.mobile = mobile;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public boolean isOrg() { return isOrg; }
}
