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

    public String getUuid() {
        return uuid;
    }
}
