/*
 * Converts text to Base64 of its UTF-8 bytes and back. NO_WRAP keeps the output on one line, and
 * decode reverses encode.
 */
package com.dramerix.manywine.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 手机号等敏感字段的编码（Base64，服务端同样解码）
 */
public class CipherUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), UTF_8);
    }
}
