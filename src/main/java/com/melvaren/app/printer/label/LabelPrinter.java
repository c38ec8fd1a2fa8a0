package com.melvaren.app.printer.label;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * 描述：TSPL标签指令(SIZE、GAP、DIRECTION、REFERENCE、SET TEAR、CLS、TEXT、PRINT、SOUND), 文字为GBK
 */
public class LabelPrinter {

    public enum Direction {
        FORWARD, BACKWARD
    }

    public enum Style {
        NORMAL, MIRROR
    }

    public enum Font {
        SIMPLIFIED_CHINESE("TSS24.BF2");

        final String name;

        Font(String name) {
            this.name = name;
        }
    }

    public enum Rotation {
        ROTATION_0
    }

    public enum Multiplier {
        MUL_1, MUL_2
    }

    private final Vector<Byte> command = new Vector<>();

    private void add(String text) {
        for (byte b : text.getBytes(Charset.forName("GBK"))) {
            command.add(b);
        }
    }

    public void setSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm\r\n");
    }

    public void setGap(int gap) {
        add("GAP " + gap + " mm,0 mm\r\n");
    }

    public void setDirection(Direction direction, Style style) {
        add("DIRECTION " + direction.ordinal() + "," + style.ordinal() + "\r\n");
    }

    public void setReference(int x, int y) {
        add("REFERENCE " + x + "," + y + "\r\n");
    }

    public void setTear(PrinterEncoder.Toggle toggle) {
        add("SET TEAR " + toggle.name() + "\r\n");
    }

    public void clear() {
        add("CLS\r\n");
    }

    public void addText(int x, int y, Font font, Rotation rotation, Multiplier xMul, Multiplier yMul, String text) {
        add("TEXT " + x + "," + y + ",\"" + font.name + "\"," + rotation.ordinal() * 90 + "," + (xMul.ordinal() + 1) + ","
                + (yMul.ordinal() + 1) + ",\"" + text + "\"\r\n");
    }

    public void print(int sets, int copies) {
        add("PRINT " + sets + "," + copies + "\r\n");
    }

    public void beep(int level, int interval) {
        add("SOUND " + level + "," + interval + "\r\n");
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
