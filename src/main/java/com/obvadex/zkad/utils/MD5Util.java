/*
 * Hashes a string's UTF-8 bytes with MD5 and hex-encodes them through StorageUtils.toHex; a null
 * string throws from getBytes.
 */
package com.obvadex.zkad.utils;

import com.obvadex.storage.StorageUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * 字符串的md5值, 小写16进制
     */
    public static String MD5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return StorageUtils.toHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch should not be reached.
            throw new IllegalStateException(e);
        }
    }
}
