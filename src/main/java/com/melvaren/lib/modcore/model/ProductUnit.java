package com.melvaren.lib.modcore.model;

/**
 * 描述：商品的单位; 页面只把它当作回调的参数类型
 */
public class ProductUnit {
}
