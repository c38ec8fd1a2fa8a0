/*
 * Builds ESC/POS receipt commands as Java strings that are appended to the printed text. Every
 * command uses only characters 0x00-0x7F, so encoding the whole string as GBK leaves the command
 * bytes unchanged. getCutLength lets a sender detect whether a byte buffer already ends with the
 * cut command.
 */
package com.melvaren.app.printer;

/**
 * 描述：ESC/POS小票指令. 指令只用0x00-0x7F的字符, 与文字一起按GBK编码后发给打印机.
 */
public class ReceiptCommands {

    private static final String ESC = "\u001B";
    private static final String GS = "\u001D";

    /**
     * 切纸(GS V 1, 半切)
     */
    private static final String CUT = GS + "V" + (char) 1;

    public static String getCutCommand() {
        return CUT;
    }

    /**
     * 数据结尾的切纸指令长度, 没有时为0
     */
    public static int getCutLength(byte[] data) {
        // The cut command is ASCII-only, so the default charset gives the same bytes as the
        // GBK-encoded print data it is compared against.
        byte[] cut = CUT.getBytes();
        if (data == null || data.length < cut.length) {
            return 0;
        }
        // Compares only the tail of data. For a 10-byte buffer and a 3-byte cut, bytes 7-9 are
        // checked.
        for (int i = 0; i < cut.length; i++) {
            if (data[data.length - cut.length + i] != cut[i]) {
                return 0;
            }
        }
        return cut.length;
    }

    /**
     * 分段发送的分隔(ESC @ 初始化打印机)
     */
    public static String getSegmentSeparator() {
        return ESC + "@";
    }

    /**
     * 走纸n行(ESC d n)
     */
    public static String getFeedCommand(int lines) {
        // The count is sent as one raw character, so it should stay within 0-127 to pass through
        // GBK as a single byte.
        return ESC + "d" + (char) lines;
    }

    /**
     * 字符右间距n点(ESC SP n)
     */
    public static String getSpacingCommand(int n) {
        return ESC + " " + (char) n;
    }

    /**
     * 二维码(GS ( k): 模块大小6, 存入数据, 打印
     */
    public static String getQrCommand(String data) {
        // The store-data block length counts the three bytes "1P0" plus the data. For a
        // 10-character URL, length is 13, sent as pL=13, pH=0.
        int length = data.length() + 3;
        return GS + "(k" + (char) 3 + (char) 0 + "1C" + (char) 6
                + GS + "(k" + (char) (length % 256) + (char) (length / 256) + "1P0" + data
                + GS + "(k" + (char) 3 + (char) 0 + "1Q0";
    }

    /**
     * CODE128条码(GS k 73), 下方打印文字
     */
    public static String getBarcodeCommand(String data) {
        // The length byte covers the "{B" code-set prefix plus the data, so "12345" sends 7. The
        // leading GS H 2 places the readable text below the bars.
        return GS + "H" + (char) 2 + GS + "k" + (char) 73 + (char) (data.length() + 2) + "{B" + data;
    }

    /**
     * 字号(GS ! n): 0 正常, 1 倍高, 2 倍高倍宽
     */
    public static String textSize(int size) {
        // GS ! packs the width multiplier into the high nibble and the height multiplier into the
        // low nibble. So 0x01 is double height only, 0x11 is double both, and any other size falls
        // back to normal.
        int n = size == 1 ? 0x01 : size == 2 ? 0x11 : 0;
        return GS + "!" + (char) n;
    }

    /**
     * 对齐(ESC a n): 0 左, 1 中, 2 右
     */
    public static String align(int align) {
        return ESC + "a" + (char) align;
    }

    /**
     * 加粗(ESC E n)
     */
    public static String bold(boolean bold) {
        return ESC + "E" + (char) (bold ? 1 : 0);
    }
}
