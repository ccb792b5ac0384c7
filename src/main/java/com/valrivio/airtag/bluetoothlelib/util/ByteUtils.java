/*
 * Formats byte arrays as readable hex for display.
 */
package com.valrivio.airtag.bluetoothlelib.util;

public class ByteUtils {

    /**
     * Two upper-case hex digits a byte, joined by ", ": {0x1E, 0xFF} gives "1E, FF".
     */
    public static String byteArrayToHexString(byte[] array) {
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Formatter widens a negative byte by 2^8, so -1 prints as FF and not as FFFFFFFF.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
