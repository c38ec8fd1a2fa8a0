/*
 * Byte helpers for print data. toBytes() encodes text as GBK and returns an empty array for null.
 * concat() returns a new array holding a followed by b.
 */
package com.melvaren.app.utils;

import java.nio.charset.Charset;

/**
 * 描述：打印数据的字节工具, 文字按GBK编码
 */
public class ByteUtils {

    private static final Charset GBK = Charset.forName("GBK");

    public static byte[] toBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(GBK);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
