/*
 * Stand-in for the channel SDK's XBoxUtils, which can't be had here: encode() gives the text in
 * Base64, so what the SDK stores stays readable by a test.
 */
package com.m.channel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class XBoxUtils {

    public static String encode(String data) {
        return data == null ? "" : Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }
}
