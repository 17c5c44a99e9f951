/*
 * Runs a real download under Robolectric as the app would: it sets the save folder, downloads the
 * URL given by the url system property while printing every listener callback, then copies the
 * bundled asset and prints its MD5. Nothing is asserted; the output is meant to be read.
 */
package com.obvadex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obvadex.download.DownloadTask;
import com.obvadex.storage.StorageUtils;
import com.obvadex.zkad.global.ZkGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Plays the app's part: downloads -Durl=... with DownloadTask, then copies the bundled asset.
 * Run with: mvn test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/app.apk
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The downloaded file is saved under this folder, as the tests check, so it is set before
        // the task is built and run.
        ZkGlobal.getInstance().path = context.getFilesDir() + "/downloads";
        DownloadTask task = new DownloadTask(context, System.getProperty("url"), "app", new DownloadTask.DownloadListener() {
            public void onUpdate(int progress, String path) { System.out.println("onUpdate " + progress + " " + path); }
            public void onSuccess(String path) { System.out.println("onSuccess " + path); }
            public void onFailed(int progress, String path) { System.out.println("onFailed " + progress + " " + path); }
            public void onPaused(int progress, String path) { System.out.println("onPaused " + progress + " " + path); }
            public void onCancel(String path) { System.out.println("onCancel " + path); }
            public void onSDcardMiss(String path) { System.out.println("onSDcardMiss " + path); }
        });
        task.execute();
        // get blocks until the background work ends; idling the main looper afterwards runs any
        // callbacks queued there, so the listener lines are printed before the test returns.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        File asset = StorageUtils.copyAssetToFile(context);
        System.out.println("asset " + asset + " md5 " + StorageUtils.computeFileMd5(asset));
    }
}
