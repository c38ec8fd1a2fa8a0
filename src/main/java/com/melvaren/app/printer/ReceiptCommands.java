package com.melvaren.app.printer;

/**
 * 描述：ESC/POS小票指令, 以字符(0x00-0x7F)表示的字节
 */
public class ReceiptCommands {

    private static final String ESC = "\u001B";
    private static final String GS = "\u001D";
    private static final String CUT = GS + "V\u0001";

    /**
     * data末尾切纸指令的长度, 没有时为0
     */
    public static int getCutLength(byte[] data) {
        byte[] cut = CUT.getBytes();
        if (data.length < cut.length) {
            return 0;
        }
        for (int i = 0; i < cut.length; i++) {
            if (data[data.length - cut.length + i] != cut[i]) {
                return 0;
            }
        }
        return cut.length;
    }

    public static String getCutCommand() {
        return CUT;
    }

    public static String cutPaper() {
        return CUT;
    }

    /**
     * 分段符: 初始化打印机, 对打印无影响
     */
    public static String getSegmentSeparator() {
        return ESC + "@";
    }

    public static String getFeedCommand(int lines) {
        return ESC + "d" + (char) lines;
    }

    public static String getSpacingCommand(int n) {
        return ESC + " " + (char) n;
    }

    /**
     * 二维码(QR, model 2), 内容为ASCII
     */
    public static String getQrCommand(String data) {
        int length = data.length() + 3;
        return GS + "(k\u0004\u00001A2\u0000" + GS + "(k\u0003\u00001C\u0006" + GS + "(k" + (char) (length % 256)
                + (char) (length / 256) + "1P0" + data + GS + "(k\u0003\u00001Q0";
    }

    /**
     * 条码(CODE128)
     */
    public static String getBarcodeCommand(String data) {
        String code = "{B" + data;
        return GS + "h\u0050" + GS + "w\u0002" + GS + "k\u0049" + (char) code.length() + code;
    }

    public static String barcode(String data) {
        return align(1) + getBarcodeCommand(data) + "\n" + align(0);
    }

    /**
     * 0 正常, 1 倍高, 2 倍宽倍高
     */
    public static String textSize(int size) {
        return GS + "!" + (char) (size == 2 ? 0x11 : size == 1 ? 0x01 : 0);
    }

    /**
     * 0 左对齐, 1 居中
     */
    public static String align(int align) {
        return ESC + "a" + (char) align;
    }

    public static String bold(boolean bold) {
        return ESC + "E" + (char) (bold ? 1 : 0);
    }
}
