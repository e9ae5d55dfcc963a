package com.alrovio.cloudpiling.api;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Text encodings and digests used for the request sign, the device log line and the partner key
 * check. Text is read as UTF-8; digests come out as lowercase hex.
 */
public class StringEncoder {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Base64 of the text, on one line.
     */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * MD5 of the text.
     */
    public static String digest(String text) {
        return hex("MD5", text);
    }

    /**
     * SHA-1 of the text.
     */
    public static String hash(String text) {
        return hex("SHA-1", text);
    }

    /**
     * The text as it is, for display; null becomes "".
     */
    public static String format(String text) {
        return text == null ? "" : text;
    }

    private static String hex(String algorithm, String text) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
