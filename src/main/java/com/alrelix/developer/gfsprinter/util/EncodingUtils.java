/*
 * Derives a 16-character key from the device id, reorders such a key, and encodes strings as
 * Base64. getDeviceKey builds on AppUtils.getDeviceId2, and shuffleKey expects exactly the 16
 * characters getDeviceKey returns.
 */
package com.alrelix.developer.gfsprinter.util;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class EncodingUtils {

    // Upper-cased device id, cut or padded with zeros to 16 characters.
    public static String getDeviceKey(Context context) {
        String deviceId = "";
        try {
            // Example: 351234 is padded to 3512340000000000, and a 20-character id keeps its first
            // 16. If getDeviceId2 throws, the empty string is returned.
            deviceId = AppUtils.getDeviceId2(context).toUpperCase();
            if (deviceId.length() > 16) {
                deviceId = deviceId.substring(0, 16);
            } else {
                while (deviceId.length() < 16) {
                    deviceId += "0";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    // Swaps the first and last 8 characters of a 16-character key.
    public static String shuffleKey(String input) {
        // Example: ABCDEFGHIJKLMNOP becomes IJKLMNOPABCDEFGH. Characters past 16 are dropped, and
        // a shorter input throws StringIndexOutOfBoundsException.
        String first = input.substring(0, 4);
        String second = input.substring(4, 8);
        String three = input.substring(8, 12);
        String four = input.substring(12, 16);
        String shuffledInput = three + four + first + second;
        return shuffledInput;
    }

    public static String base64Encode(String stringToEncode) {
        byte[] data = new byte[0];
        try {
            data = stringToEncode.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // NO_PADDING drops trailing = signs, so "ab" encodes to YWI; without NO_WRAP, Android's
        // encoder still adds line breaks.
        String base64 = Base64.encodeToString(data, Base64.NO_PADDING);
        return base64;
    }
}
