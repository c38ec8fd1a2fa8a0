/*
 * Accumulates TSPL label-printer commands as GBK bytes in one growing buffer. Each setter appends
 * one CRLF-terminated command line, so the call order is the order the printer receives them. The
 * usual order is size, gap, direction and the other setup first, then CLS, the TEXT lines, PRINT
 * and an optional SOUND. getCommand hands the buffer to PrinterEncoder.toByteArray for sending.
 * The enums hold the literal numbers or names written into the command text.
 */
package com.melvaren.app.printer.label;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 描述：标签打印指令(TSPL), 文字按GBK编码
 */
public class LabelPrinter {

    public enum Direction {
        FORWARD(0), BACKWARD(1);

        final int value;

        Direction(int value) {
            this.value = value;
        }
    }

    public enum Style {
        NORMAL(0), MIRROR(1);

        final int value;

        Style(int value) {
            this.value = value;
        }
    }

    public enum Font {
        SIMPLIFIED_CHINESE("TSS24.BF2");

        final String value;

        Font(String value) {
            this.value = value;
        }
    }

    public enum Rotation {
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

        final int value;

        Rotation(int value) {
            this.value = value;
        }
    }

    public enum Multiplier {
        MUL_1(1), MUL_2(2);

        final int value;

        Multiplier(int value) {
            this.value = value;
        }
    }

    /**
     * Never cleared: a reused instance keeps every earlier command, and clear() only appends a CLS
     * line.
     */
    private final Vector<Byte> command = new Vector<>();

    public LabelPrinter() {
    }

    /**
     * GBK keeps the Chinese text readable by the printer's TSS24.BF2 font. If GBK is unavailable,
     * the platform default charset is used instead.
     */
    private void add(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /**
     * 标签尺寸, 单位mm
     */
    public void setSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm\r\n");
    }

    /**
     * 标签间隙, 单位mm
     */
    public void setGap(int gap) {
        // The second value is written as 0 mm.
        add("GAP " + gap + " mm,0 mm\r\n");
    }

    public void setDirection(Direction direction, Style style) {
        add("DIRECTION " + direction.value + "," + style.value + "\r\n");
    }

    public void setReference(int x, int y) {
        add("REFERENCE " + x + "," + y + "\r\n");
    }

    public void setTear(PrinterEncoder.Toggle toggle) {
        // Writes the enum constant's name, giving "SET TEAR ON" or "SET TEAR OFF".
        add("SET TEAR " + toggle.name() + "\r\n");
    }

    public void clear() {
        add("CLS\r\n");
    }

    public void addText(int x, int y, Font font, Rotation rotation, Multiplier xMultiplier,
                        Multiplier yMultiplier, String text) {
        // The font name and the text are each wrapped in double quotes. A call with x=10, y=20,
        // ROTATION_0, MUL_1, MUL_1 and "abc" writes TEXT 10,20,"TSS24.BF2",0,1,1,"abc".
        add("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + xMultiplier.value
                + "," + yMultiplier.value + ",\"" + text + "\"\r\n");
    }

    public void print(int sets, int copies) {
        add("PRINT " + sets + "," + copies + "\r\n");
    }

    public void beep(int level, int interval) {
        add("SOUND " + level + "," + interval + "\r\n");
    }

    /**
     * Returns the buffer itself, not a copy, so commands added later also appear in what the
     * caller holds.
     */
    public Vector<Byte> getCommand() {
        return command;
    }
}
