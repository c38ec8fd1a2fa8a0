package com.melvaren.useragent.bean;

/**
 * 描述：打印模板
 */
public class PrintTemplate {

    public int id;
    public String typeName;
}
