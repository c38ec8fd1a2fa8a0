package com.melvaren.useragent.bean;

/**
 * 描述：打印模板: id 0 前台小票, 1 厨打小票, 2 外卖, 3 零售小票, 4 标签; 每项内容(details)依次排版
 */
public class PrintTemplate {
    public int id;
    public String typeName;
    public int copyCount = 1;
    /**
     * 厨打按商品类型分单
     */
    public boolean isDivided;
    public PrintDetail[] details = new PrintDetail[0];

    /**
     * 模板的一项: dataKey 数据项, dataKeyName 显示名, defaultValue 缺省内容, position 1 单头 2 明细 3 单尾
     */
    public static class PrintDetail {
        public String dataKey;
        public String dataKeyName;
        public String defaultValue;
        public int formatType;
        public int position;
    }
}
