/*
 * Plain record of a contact, with a member discount that defaults to 1 and a list of relationship
 * labels.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：往来单位(客户、供应商、会员)
 */
public class Contacts {

    public String uuid;
    public String name;
    public String phone;
    /**
     * 会员折扣, 1为不打折
     */
    public double discount = 1;
    /**
     * 往来关系: 客户、供应商、会员
     */
    public String[] relationships = new String[0];

    public String getUuid() {
        return uuid;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Returns the array itself rather than a copy, so changes made by the caller show up in this
     * object; it starts as an empty array.
     */
    public String[] getRelationships() {
        return relationships;
    }
}
