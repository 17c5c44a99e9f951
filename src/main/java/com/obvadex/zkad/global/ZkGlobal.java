/*
 * A process-wide singleton holding the download save folder; path stays null until the app assigns
 * it.
 */
package com.obvadex.zkad.global;

/**
 * 全局设置, path为下载文件的保存目录, 由应用设置
 */
public class ZkGlobal {

    private static final ZkGlobal INSTANCE = new ZkGlobal();

    public String path;

    public static ZkGlobal getInstance() {
        return INSTANCE;
    }
}
