/*
 * Manages a versioned resource file kept in a cache directory that is internal storage for most
 * packages and may be external for one. A properties file in that directory records the resource's
 * path, version and MD5. getValidResourceInfo accepts the recorded file only if its version
 * exceeds minVersion, it exists and it still hashes to the recorded MD5. copyAssetToFile places
 * the copy bundled in the app's assets under a directory named after minVersion. The other helpers
 * pick a writable storage root, measure free external space, read properties files, copy streams
 * and hex-encode digests through one shared MessageDigest.
 */
package com.obvadex.storage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.UUID;

public class StorageUtils {

    /**
     * Values read from the properties file; isInvalid treats a non-positive version or an empty
     * md5 or path as no usable record, which is what a freshly created empty properties file
     * produces.
     */
    public static final class ResourceInfo {


        public String md5;
        public String path;
        public int version;
        public boolean isInvalid() {

            return this.version<=0
                    ||TextUtils.isEmpty(this.md5)
                    ||TextUtils.isEmpty(this.path);
        }
    }

    /**
     * Version of the bundled asset copy: copyAssetToFile stores it under a directory of this name,
     * readResourceInfo uses it as the default version, and getValidResourceInfo accepts only
     * versions strictly greater.
     */
    public static int minVersion = 11;

    /**
     * Returns the record only when every check passes, otherwise null. Example: version 12 with an
     * existing file whose MD5 matches returns the record; the default version 11 returns null
     * without touching the file; version 12 with a mismatched hash deletes the file and returns
     * null. An exception while hashing leaves the file in place and also yields null.
     */
    public static ResourceInfo getValidResourceInfo(Context context) {
        ResourceInfo ret = readResourceInfo(context);
        if(!ret.isInvalid()) {//如果有版本信息,则检查MD5，存在性等

            File f = new File(ret.path);
            if(ret.version > minVersion && f.exists()) { //大于rom中的文件版本,则检查读取到的本地文件是否存在，MD5值是否匹配
                try {
                    String md5 = computeFileMd5(f);
                    if(ret.md5.equals(md5)) {
                        return ret;
                    }
                    f.delete();//不匹配, 删除
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        return null;
    }

    /**
     * 获取资源文件夹,如果不存在则创建
     */
    public static File getStorageDir(Context context) {

        File f =  getBaseDir(context);
        // getBaseDir creates the directory itself only in its internal-storage branch, so this
        // covers the other branch.
        if(!f.exists()) {
            f.mkdirs();
        }

        return f;

    }

    /**
     * 复制rom里的备份文件,返回复制后的File
     */
    public static File copyAssetToFile(Context context) {

        // The result is base/<minVersion>/ASSET_FILE_NAME; if an exception occurs after
        // getVersionedFile, the File is still returned and may be missing or partly written.
        File ret = null;

        try {

            ret =  getVersionedFile(context, minVersion);

            InputStream is = context.getAssets().open(StorageConstants.ASSET_DIR +"/"+StorageConstants.ASSET_FILE_NAME);

            // available() is taken as the asset's byte size; a size mismatch deletes the copy so
            // the check below copies it again.
            if(ret.exists() && ret.length() != is.available()) { //存在, 比较大小
                ret.delete();
            }
            //文件不存在，或者大小不相等,则覆盖
            if(!ret.exists()) {
                // copyStream closes both streams, including the asset stream opened above.
                copyStream(is,new FileOutputStream(ret));
            }else { //之前已经复制了，则不复制
                // Closed here because copyStream, which would otherwise close it, is skipped.
                is.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * 以随机UUID命名的目录测试写入文件权限
     */
    public static File probeWritableDir(File baseDir) {

        // A random name avoids clashing with existing entries, so a successful mkdirs shows
        // entries can be created in baseDir; the probe directory is then removed and baseDir's
        // absolute form returned, or null when creation fails.
        File dir=new File(baseDir,""+UUID.randomUUID());

        if(dir.exists()) { //如果存在，则删除
            dir.delete();
        }

        if(dir.mkdirs()) {// 如果可以写
            dir.delete();//删除
            //返回绝对路径
            return baseDir.getAbsoluteFile();
        }
        return null;

    }

    public static boolean isExternalStorageMounted() {
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the external storage root if the app may write to it, it is
     * writable and has enough free space, otherwise the app's internal files
     * directory.
     */
    public static File getBestStorageDir(Context context) {

        File ret = null;
        if(context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED) { //如果有写SDCARD的权限

            String directory = Environment.getExternalStorageDirectory().getPath();
            ret = StorageUtils.probeWritableDir(new File(directory));//产生的external路径
            if(ret!=null) {
                // hasEnoughSpace measures the external storage root, the same root just probed.
                if(!StorageUtils.hasEnoughSpace()) { //SDCARD不足，虽有读写权限，但还是使用内部存储
                    ret = null;
                }
            }


        }
        if(ret==null) {
            ret = context.getFilesDir();
        }

        return ret;
    }

    /**
     * 获取资源路径
     */
    public static File getBaseDir(Context context) {


        // Only one specific package name may land on external storage through getBestStorageDir;
        // every other package uses CACHE_DIR_NAME under the internal files directory, created
        // here.
        File baseDir = null;
        //特定包名区别对待sdcard
        if("com.renren.mobile.android".equals(context.getPackageName())) {

            baseDir = getBestStorageDir(context);
            baseDir = new File(baseDir,StorageConstants.CACHE_DIR_NAME);
        }else { // 其他应用一直使用internalStorage
            baseDir = new File(context.getFilesDir().getAbsolutePath(), StorageConstants.CACHE_DIR_NAME);
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
        }

        return baseDir;
    }

    /**
     * Returns 0 when external storage is not mounted or StatFs throws, so hasEnoughSpace and
     * hasSpaceAtLeast then report false.
     */
    public static long getAvailableBytes() {
        if (isExternalStorageMounted()) {
            try {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                // Both factors are long, so the product does not overflow int: 4096-byte blocks
                // times 1,000,000 free blocks gives 4,096,000,000.
                return availableBlocks * blockSize;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 读取保存的资源信息
     */
    public static ResourceInfo readResourceInfo(Context ctx){

        // Missing keys fall back to an empty path and md5 and to minVersion, so an empty
        // properties file yields a record that isInvalid rejects.
        ResourceInfo ret = new ResourceInfo();
        Properties properties = loadProperties(new File(getStorageDir(ctx),StorageConstants.PROPERTIES_FILE).getAbsolutePath());
        ret.path = properties.getProperty(StorageConstants.KEY_PATH,"");

        try {
            // A version that is not an integer throws here; the catch leaves version at 0, which
            // isInvalid also rejects.
            ret.version = Integer.valueOf(properties.getProperty(StorageConstants.KEY_VERSION,""+minVersion));
        }catch (Throwable t) {
            t.printStackTrace();
        }
        ret.md5 = properties.getProperty(StorageConstants.KEY_MD5,"");
        return ret;
    }

    /**获得指定版本的文件，如果文件夹不存在，则创建之*/
    public static File getVersionedFile(Context c, int version) {
        // The path is base/<version>/ASSET_FILE_NAME; only the version directory is created, not
        // the file.
        File f = new File(getBaseDir(c),""+version);
        if(!f.exists()){
            f.mkdirs();
        }

        return new File(f,StorageConstants.ASSET_FILE_NAME);

    }
    //-----------------------------------properties file-------------------------------------

    public static Properties loadProperties(String filePath) {
        return loadProperties(new File(filePath));
    }

    /**
     * Creates an empty file and its parent directories when missing; any failure is logged, and an
     * empty or partly loaded Properties is returned, never null.
     */
    public static Properties loadProperties(File f) {
        Properties r = new Properties();

        try {
            if(!f.exists()) {
                if(!f.getParentFile().exists()){
                    f.getParentFile().mkdirs();
                }
                f.createNewFile();
            }

            fillProperties(r,f);
        }catch (Throwable t) {
            t.printStackTrace();
        }
        return r;
    }

    /**
     * Loads f into r; a failure is logged and leaves r with whatever was read before it, and the
     * stream is closed in every case.
     */
    public static void fillProperties(Properties r, File f) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            r.load(is);
        }catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if(is != null)try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Strictly greater: with exactly use bytes free it returns false.
     */
    public static boolean hasSpaceAtLeast(long use) {
        return getAvailableBytes()>use;
    }

    //-----------------------copy file-------------------------------

    /**
     * 复制流,完成后关闭输入流和输出流
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {

        // Copies in 1024-byte chunks until read returns -1; both streams are closed even when
        // reading or writing throws, and that exception still reaches the caller.
        try {
            byte[] buffer = new byte[1024];
            int len = 0;

            while((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        }finally {
            if(outputStream!=null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(inputStream!=null)try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public static boolean hasEnoughSpace() {
        // Compares free external bytes with a fixed byte threshold, strictly greater; false
        // whenever storage is unmounted, since available bytes are then 0.
        return getAvailableBytes() > 31457280L;
    }
    //----------------------字符串untilts


    public static MessageDigest messageDigest = null;

    /**
     * Created once for the class and shared by every computeFileMd5 call; it stays null if MD5 is
     * unavailable.
     */
    static
    {
        try
        {
            messageDigest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public static String computeFileMd5(String filePath) throws IOException {
        return computeFileMd5(new File(filePath));
    }

    /**
     * 获取文件的md5值
     *
     * @param file
     *            文件
     * @return 返回md5的16进制字符串
     */
    public static String computeFileMd5(File file) throws IOException {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            // Maps the whole file read-only and feeds it to the shared digest; digest() returns
            // the hash and resets the digest, so each call starts fresh, and the 16-byte MD5
            // becomes 32 hex characters.
            java.nio.channels.FileChannel ch = fin.getChannel();
            java.nio.MappedByteBuffer byteBuffer = ch.map(java.nio.channels.FileChannel.MapMode.READ_ONLY,
                    0, file.length());
            messageDigest.update(byteBuffer);
            return toHex(messageDigest.digest());
        }finally {
            if(fin != null) {
                fin.close();
            }
        }


    }

    /**
     * Turn a byte array into a lowercase hex string.
     */
    public static String toHex(byte[] b) {
        return toHex(b, 0, b.length);
    }

    public static String toHex(byte[] b, int offset, int length) {
        // Each byte yields two characters, so the buffer is presized to length*2; the loop covers
        // b[offset] through b[offset+length-1].
        StringBuffer sb = new StringBuffer(length * 2);
        final int end = offset + length;
        for (int i = offset; i < end; i++) {
            appendHexByte(b[i], sb);
        }
        return sb.toString();
    }


    /**
     * Index 0 to 15 selects the lowercase digit that appendHexByte appends for each half of a
     * byte.
     */
    public static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * A hex encoding function which writes to a supplied buffer.
     */
    public static void appendHexByte(byte b, StringBuffer sb) {
        // Masking before shifting keeps a negative byte's sign bits out of the index: byte 0xA7
        // (-89) gives high (0xA7 & 0xf0)>>4 = 10, which is 'a', and low 7, appending "a7".
        int high = (b & 0xf0) >> 4;
        int low = b & 0x0f;
        sb.append(hexDigits[high]);
        sb.append(hexDigits[low]);
    }

}
