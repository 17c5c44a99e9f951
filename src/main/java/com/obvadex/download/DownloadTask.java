/*
 * Downloads one URL into a file named after the URL's MD5 hash plus .apk, inside the directory
 * from ZkGlobal's path, resuming from whatever bytes that file already holds. doInBackground first
 * asks the server for the full length with a separate GET. It returns success at once if the local
 * file already has that length, and otherwise requests the remaining bytes with a Range header and
 * appends them. Other threads steer the transfer only through the volatile paused and cancelled
 * flags, which the read loop checks after each read. Progress and the final status reach the
 * DownloadListener through onProgressUpdate and onPostExecute.
 */
package com.obvadex.download;

import android.content.Context;
import android.os.AsyncTask;

import com.obvadex.download.log.DownloadLogger;
import com.obvadex.zkad.global.ZkGlobal;
import com.obvadex.zkad.utils.MD5Util;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载任务，继承自AsyncTask<String,Integer,Integer> 即
 * String: 后台输入参数类型
 * Integer: 后台任务执行过程中，publishProgress所传递的值
 * Integer：后台任务执行完毕，返回的值，此处约定为执行的结果
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Status codes returned by doInBackground and turned into listener callbacks by the switch in
     * onPostExecute.
     */
    public static final int STATUS_SUCCESS = 0;

    public static final int STATUS_FAILED = 1;

    public static final int STATUS_PAUSED = 2;

    public static final int STATUS_CANCELED = 3;

    public static final int STATUS_UNKNOWN = 1;

    public static final int STATUS_SDCARD_MISS = 4;

    public String url;
    public String fileName;
    public Context context;

    /**
     * Set by pause, resume and cancel from other threads and read by the background loop; volatile
     * so the loop sees a change on its next iteration without locking.
     */
    public volatile boolean paused = false;
    public volatile boolean cancelled = false;

    /**
     * Last percentage forwarded to onUpdate; onProgressUpdate updates it, and onPostExecute passes
     * it to onFailed and onPaused.
     */
    public int lastProgress = 0;

    public int errorCode;

    public enum DownloadState {
        IDLE, RUNNING;
    }

    public DownloadListener listener;

    public DownloadTask(String url, String fileName, DownloadListener listener) {
        this.url = url;
        this.fileName = fileName;
        // The stored name is always the URL's MD5 plus .apk, so the same URL always maps to the
        // same file, which lets a later task find and resume a partial download.
        this.fileName = MD5Util.MD5(url) + ".apk"; // 结尾名字固定
        this.listener = listener;
    }

    /**
     * Same as the other constructor, but also keeps the Context and logs the derived file name.
     */
    public DownloadTask(Context context, String url, String fileName,
            DownloadListener listener) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.fileName = MD5Util.MD5(url) + ".apk"; // 结尾名字固定

        this.listener = listener;

        DownloadLogger.log(true, new StringBuilder("DownloadTask: fileName:").append(this.fileName).toString());
    }

    /**
     * 这个方法在onPreExecute()完成后立即执行
     */
    @Override
    public Integer doInBackground(String... params) {

        // Declared outside the try so the finally block can close them on every return path;
        // params is ignored, and the fields set by the constructor drive the download.
        InputStream is = null;
        RandomAccessFile saveFile = null;
        File file = null;
        HttpURLConnection conn = null;
        try {

            long downloadLength = 0; // 记录已下载的文件长度
            File directory = new File(ZkGlobal.getInstance().path);
            if(!directory.exists()){
                directory.mkdirs();
            }
            file = new File(ZkGlobal.getInstance().path, fileName);

            if (file.exists()==false) {
                file.createNewFile();
                DownloadLogger.log(true, "download file no exist!:");

            } else {
                // An existing file's length is taken as the number of bytes already downloaded and
                // becomes the resume offset.
                downloadLength = file.length();
                DownloadLogger.log(true,"startLength:"+downloadLength);
            }

            // contentLength is the full size on a 200 with a positive length, 0 when no usable
            // length comes back, and -1 when that request throws; only a positive value equal to
            // the local length counts as already complete. Example: 5,000,000 bytes on disk with a
            // reported length of 5,000,000 returns success without a second request.
            long contentLength = getContentLength(url);
            DownloadLogger.log(true,"contentLength:"+contentLength);
            if (contentLength > 0 && contentLength == downloadLength) {

                return STATUS_SUCCESS;
            }

            URL uri = new URL(url);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            // Asks only for the bytes after what is on disk, e.g. bytes=2048-5000000 when 2048
            // bytes are present; a 206 reply carries just that tail.
            conn.setRequestProperty("Range", "bytes="+downloadLength+"-"+contentLength);
            conn.connect();
            DownloadLogger.log("downloadtask length:" +conn.getContentLength());
            // "rwd" writes content synchronously to storage, and seeking to downloadLength places
            // new bytes after the partial content.
            saveFile = new RandomAccessFile(file, "rwd");
            saveFile.seek(downloadLength);// 跳过已经下载的字节
            int responeCode =  conn.getResponseCode();
            DownloadLogger.log(true,"download task responeCode:"+responeCode);
            if (responeCode == 200) { // 服务器不支持Range, 从头写入
                // Resetting downloadLength also keeps the progress formula below from counting the
                // old bytes twice.
                downloadLength = 0;
                saveFile.seek(0);
            }
            if (responeCode == 206||responeCode==200) {

                is = conn.getInputStream();
                byte[] buffer = new byte[1024 * 4];
                int len = 0;
                int total = 0;
                // Flags are tested only after a read returns, so the bytes of the read that sees
                // them are not written; a paused task leaves its partial file for a later task to
                // resume from.
                while ((len = is.read(buffer)) != -1) {

                    if (cancelled) {
                        DownloadLogger.log(true,"DOWNLOAD_CANCEL");
                        return STATUS_CANCELED;
                    } else if (paused) {
                        DownloadLogger.log(true,"DOWNLOAD_PAUSE");
                        return STATUS_PAUSED;
                    } else {
                        total += len;
                        saveFile.write(buffer, 0, len);
                        // Percentage of the whole file, counting bytes on disk before this run.
                        // Example: 1,000,000 resumed plus 1,500,000 written of 5,000,000 gives
                        // 2,500,000*100/5,000,000 = 50. A contentLength of 0 makes this division
                        // throw ArithmeticException, which the catch turns into STATUS_FAILED.
                        int progress = (int) ((total + downloadLength) * 100 / contentLength);
                        publishProgress(progress);

                    }
                }

                return STATUS_SUCCESS;
            } else {

                DownloadLogger.log(true,"download task fail:"+responeCode);
                return STATUS_FAILED;
            }
        } catch (Exception e) {

            // Any exception, such as a malformed URL or a network error, becomes STATUS_FAILED
            // after the finally block releases the connection and streams.
            e.printStackTrace();
            DownloadLogger.error("DownLoad Exception:" + e.getMessage());
            return STATUS_FAILED;
        } finally  {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (is != null) {
                    is.close();
                }
                if (saveFile != null) {
                    saveFile.close();
                }
                // Only a cancelled download deletes its file; a paused or failed one keeps its
                // bytes so the next task resumes from them.
                if (cancelled && file != null) {
                    file.delete();
                }
                DownloadLogger.log(true,"download task finally step");
            } catch (Exception e) {

                e.printStackTrace();
            }

        }

    }

    /**
     * Runs on the UI thread with doInBackground's result and maps each status to one listener
     * callback with the full file path.
     */
    @Override
    public void onPostExecute(Integer status) {

        switch (status) {
            case STATUS_SUCCESS:
                DownloadLogger.log(true,"onPostExecute DOWNLOAD_SUCCESS");
                listener.onSuccess(ZkGlobal.getInstance().path + "/" + fileName);
                break;
            case STATUS_FAILED:
                DownloadLogger.log(true,"onPostExecute DOWNLOAD_FAILED");
                listener.onFailed(lastProgress, ZkGlobal.getInstance().path + "/" + fileName);
                break;
            case STATUS_PAUSED:
                DownloadLogger.log(true,"onPostExecute DOWNLOAD_PAUSE");
                listener.onPaused(lastProgress, ZkGlobal.getInstance().path + "/" + fileName);
                break;
            case STATUS_CANCELED:
                DownloadLogger.log(true,"onPostExecute DOWNLOAD_CANCEL");
                listener.onCancel(ZkGlobal.getInstance().path + "/" + fileName);
                break;
            case STATUS_SDCARD_MISS:
                DownloadLogger.log(true,"onPostExecute SDCARD_MISS");
                listener.onSDcardMiss(ZkGlobal.getInstance().path + "/" + fileName);
                break;
            default:
                break;
        }

    }

    /**
     * Throttles updates: a value strictly between 0 and 100 is forwarded only when it is at least
     * two above lastProgress, while 0 and 100 always pass and leave lastProgress unchanged.
     * Example: with lastProgress 10, a value of 11 is dropped and 12 is forwarded and stored. A
     * dropped value while paused is reported through onPaused instead.
     */
    @Override
    public void onProgressUpdate(Integer... values) {

        if (listener == null) {
            return;
        }

        if (values[0] != 0 && values[0] != 100) {

            if (values[0] - lastProgress > 1) {
                lastProgress = values[0];
                listener.onUpdate(values[0], ZkGlobal.getInstance().path + "/"
                        + fileName);
            } else if (paused) {
                DownloadLogger.log(true,"download task onPaused");
                listener.onPaused(values[0], ZkGlobal.getInstance().path + "/"
                        + fileName);
            }

        } else {
            listener.onUpdate(values[0], ZkGlobal.getInstance().path + "/"
                    + fileName);
        }

    }

    /**
     * 真实的取消任务
     */
    public void cancel() {

        // Only sets the flag; the loop notices it after its next read, returns STATUS_CANCELED,
        // and the finally block deletes the file.
        cancelled = true;
    }

    /**
     * 暂停任务
     */
    public void pause() {

        // Takes effect when the loop next checks the flags; the task then ends with STATUS_PAUSED
        // and keeps its partial file.
        paused = true;
    }

    /**
     * 恢复任务
     *
     */
    public void resume() {

        // Clears the flag only, so it matters only if the loop has not yet seen the pause; a task
        // that has already returned is not restarted.
        paused = false;
    }

    /**
     * Issues a separate GET only to read Content-Length, disconnecting without reading the body.
     * Returns that length on a 200 with a positive value, 0 for any other response code or a
     * missing length, and -1 when opening or querying the connection throws.
     */
    private long getContentLength(String downloadUrl) {

        HttpURLConnection con = null;
        long contentLength = -1;
        try {
            URL url = new URL(downloadUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(10000);
            if (con.getResponseCode() == 200) { //200
                contentLength = con.getContentLength();
            }

            if (contentLength <= 0) {

                    return 0;

            }

            return contentLength;
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (con != null) {
                try{
                    con.disconnect();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }


        return -1;

    }

    /**
     * Strips the last extension, so for the MD5-based name it returns just the hash.
     */
    public String getBaseName() {

        return fileName
                .substring(0, fileName.lastIndexOf("."));
    }

    /**
     * Every path argument is ZkGlobal's path joined with fileName; AsyncTask invokes these on the
     * UI thread.
     */
    public interface DownloadListener {

         void onUpdate(int progress, String path);

         void onSuccess(String path);

         void onFailed(int progress, String path);

         void onPaused(int progress, String path);

         void onCancel(String path);

         void onSDcardMiss(String path);
    }
}
