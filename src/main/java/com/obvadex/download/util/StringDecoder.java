package com.obvadex.download.util;

/**
 * 拼接日志字符串; 调用者传入明文, 不做解码
 */
public class StringDecoder {

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }
}
