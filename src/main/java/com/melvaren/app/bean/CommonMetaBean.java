/*
 * Plain pair of a numeric id and a name, with an empty constructor for filling the fields later.
 */
package com.melvaren.app.bean;

/**
 * 描述：只有id和名称的条目, 如开台页左侧的区域
 */
public class CommonMetaBean {

    public long uuid;
    public String name;

    public CommonMetaBean() {
    }

    public CommonMetaBean(long uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }
}
