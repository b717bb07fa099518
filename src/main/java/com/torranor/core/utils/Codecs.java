/*
 * Converts between bytes and Base64, using the given charset both to turn text into bytes and to
 * build the resulting string.
 */
package com.torranor.core.utils;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 helpers. Charset names are those of java.nio.charset.Charset.
 */
public class Codecs {

    public static byte[] base64Encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static String base64Encode(String text, String charset) {
        return new String(base64Encode(text.getBytes(Charset.forName(charset))), Charset.forName(charset));
    }

    public static String base64Decode(String base64, String charset) {
        return new String(base64Decode64(base64, charset), Charset.forName(charset));
    }

    public static String base64Encode64(byte[] data, String charset) {
        return new String(base64Encode(data), Charset.forName(charset));
    }

    public static byte[] base64Decode64(String base64, String charset) {
        // The MIME decoder ignores line separators and characters outside the Base64 alphabet, so
        // wrapped input still decodes.
        return Base64.getMimeDecoder().decode(base64.getBytes(Charset.forName(charset)));
    }
}
