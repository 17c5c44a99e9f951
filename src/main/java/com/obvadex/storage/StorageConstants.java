/*
 * Names shared by the storage code: the bundled asset's folder and file, the resource folder name,
 * and the properties file with its path, version and md5 keys.
 */
package com.obvadex.storage;

public class StorageConstants {

    /** assets中备份文件所在目录 */
    public static final String ASSET_DIR = "resource";

    public static final String ASSET_FILE_NAME = "resource.dat";

    /** 资源文件夹名 */
    public static final String CACHE_DIR_NAME = "obvadex_resource";

    /** 保存资源信息的文件 */
    public static final String PROPERTIES_FILE = "resource.properties";

    public static final String KEY_PATH = "path";

    public static final String KEY_VERSION = "version";

    public static final String KEY_MD5 = "md5";
}
