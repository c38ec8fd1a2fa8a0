package com.melvaren.lib.modcore.model;

/**
 * 描述：打印机信息
 */
public class PrinterInfo {
}
