package com.alrelix.developer.gfsprinter.printer;

/**
 * ESC/POS commands for the receipt printer.
 */
public class PrinterCommands {

    // ESC @ clears the print buffer and resets the modes to their power-on values.
    public static byte[] initPrinter() {
        return new byte[]{0x1B, 0x40};
    }

    // ESC a n: 0 left, 1 centre, 2 right.
    public static byte[] selectAlignment(int alignment) {
        return new byte[]{0x1B, 0x61, (byte) alignment};
    }

    /**
     * The text wrapped in ESC ! n, whose bits each argument sets when it is 1: font B, bold, double
     * height, double width and underline; ESC ! 0 after the text returns to the normal mode.
     */
    public static byte[] formatText(String text, int fontB, int bold, int doubleHeight, int doubleWidth, int underline) {
        int mode = (fontB == 1 ? 0x01 : 0) | (bold == 1 ? 0x08 : 0) | (doubleHeight == 1 ? 0x10 : 0)
                | (doubleWidth == 1 ? 0x20 : 0) | (underline == 1 ? 0x80 : 0);
        byte[] textBytes = text.getBytes();
        byte[] command = new byte[textBytes.length + 6];
        command[0] = 0x1B;
        command[1] = 0x21;
        command[2] = (byte) mode;
        System.arraycopy(textBytes, 0, command, 3, textBytes.length);
        command[command.length - 3] = 0x1B;
        command[command.length - 2] = 0x21;
        command[command.length - 1] = 0;
        return command;
    }
}
