/*
 * A print template: its name, type, book id, copy count and kitchen split flag, plus an array of
 * detail items that each carry a data key, a default value, a format type and a position.
 */
package com.melvaren.useragent.bean;

/**
 * 描述：打印模板
 */
public class PrintTemplate {

    public int id;
    public String typeName;
    public String name;
    public int bookId;
    /**
     * 打印份数
     */
    public int copyCount;
    /**
     * 厨打是否按分类分单
     */
    public boolean isDivided;
    public PrintDetail[] details;

    /**
     * 模板的一项: position 1 抬头, 2 商品表, 3 合计, 4 配送, 5 自定义文字
     */
    public static class PrintDetail {
        public String dataKey;
        public String dataKeyName;
        public String defaultValue;
        public int formatType;
        public int position;
    }
}
