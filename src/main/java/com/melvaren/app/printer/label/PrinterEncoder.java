/*
 * Converts the accumulated command buffer into a byte array for sending to the printer.
 */
package com.melvaren.app.printer.label;

import java.util.Vector;

/**
 * 描述：打印指令转字节
 */
public class PrinterEncoder {

    public enum Toggle {
        ON, OFF
    }

    /**
     * Unboxes each element in order; an empty buffer gives an empty array.
     */
    public static byte[] toByteArray(Vector<Byte> command) {
        byte[] bytes = new byte[command.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = command.get(i);
        }
        return bytes;
    }
}
