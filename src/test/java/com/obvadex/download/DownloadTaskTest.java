/*
 * Checks DownloadTask end to end against a local Jetty server that serves a fixed 100,000-byte
 * file. Each test drives a task to completion, records the listener calls and progress values, and
 * compares the file saved at the save folder plus the URL's MD5 plus .apk. Together the tests
 * cover a fresh download, resuming a partial file, skipping a whole file, a server that refuses
 * ranges, pause, cancel and failures.
 */
package com.obvadex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvadex.stubs.DownloadServer;
import com.obvadex.zkad.global.ZkGlobal;
import com.obvadex.zkad.utils.MD5Util;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final byte[] apk = new byte[100_000];
    private final List<String> calls = new ArrayList<>();
    private final List<Integer> updates = new ArrayList<>();
    private Server server;
    private String url;
    private File target;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same 100,000 bytes on every run, and the tests compare the saved
        // file against them.
        new Random(7).nextBytes(apk);
        Files.write(served.getRoot().toPath().resolve("app.apk"), apk);
        // Port 0 lets the server bind any free port, and url then reads back the port it got.
        server = DownloadServer.start(served.getRoot().toPath(), 0);
        url = DownloadServer.url(server, "app.apk");
        ZkGlobal.getInstance().path = RuntimeEnvironment.getApplication().getFilesDir() + "/downloads";
        // This is where the task saves the download; success paths and file contents are asserted
        // against it.
        target = new File(ZkGlobal.getInstance().path, MD5Util.MD5(url) + ".apk");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private DownloadTask task(String url) {
        return new DownloadTask(RuntimeEnvironment.getApplication(), url, "app", new DownloadTask.DownloadListener() {
            public void onUpdate(int progress, String path) { updates.add(progress); }
            public void onSuccess(String path) { calls.add("success " + path); }
            public void onFailed(int progress, String path) { calls.add("failed " + path); }
            public void onPaused(int progress, String path) { calls.add("paused " + path); }
            public void onCancel(String path) { calls.add("cancel " + path); }
            public void onSDcardMiss(String path) { calls.add("sdcard " + path); }
        });
    }

    private DownloadTask run(String url) throws Exception {
        return run(task(url));
    }

    /**
     * execute starts the task, get waits for it to finish, and idling the main looper delivers
     * callbacks queued there, so calls and updates are complete when this returns.
     */
    private DownloadTask run(DownloadTask task) throws Exception {
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    private String last() {
        return calls.get(calls.size() - 1);
    }

    @Test
    public void downloadsWithRisingProgressThenSuccess() throws Exception {
        DownloadTask task = run(url);

        assertEquals(MD5Util.MD5(url), task.getBaseName());
        assertEquals(Arrays.asList("success " + target.getPath()), calls);
        // Progress must rise strictly, with no repeated value, and end at 100.
        for (int i = 1; i < updates.size(); i++) {
            assertTrue(updates.get(i) > updates.get(i - 1));
        }
        assertEquals(100, (int) updates.get(updates.size() - 1));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void resumesPartialFileAndLeavesWholeFile() throws Exception {
        target.getParentFile().mkdirs();
        // A partial file of 60,000 of 100,000 bytes is 60%, so the first progress reported after
        // resuming is above 60.
        Files.write(target.toPath(), Arrays.copyOf(apk, 60_000));
        run(url);
        assertTrue(updates.get(0) > 60);
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));

        calls.clear();
        updates.clear();
        // The fixed timestamp must stay unchanged, which shows the complete file is reported as a
        // success without being rewritten and without any progress.
        target.setLastModified(1000);
        run(url);
        assertEquals(Arrays.asList("success " + target.getPath()), calls);
        assertTrue(updates.isEmpty());
        assertEquals(1000, target.lastModified());

        Files.write(target.toPath(), Arrays.copyOf(apk, 60_000));
        ((ResourceHandler) server.getHandler()).setAcceptRanges(false);
        run(url);
        assertEquals("success " + target.getPath(), last());
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void pauseKeepsPartialFileAndNextTaskCompletesIt() throws Exception {
        DownloadTask task = task(url);
        // Paused before it runs, the task reports onPaused and leaves a partial file, which the
        // next task for the same URL completes.
        task.pause();
        run(task);
        assertEquals("paused " + target.getPath(), last());
        assertTrue(target.exists());
        assertTrue(target.length() < apk.length);

        run(url);
        assertEquals("success " + target.getPath(), last());
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelDeletesPartialFileAndNextTaskDownloads() throws Exception {
        DownloadTask task = task(url);
        // Cancelled before it runs, the task gives onCancel as its only callback and leaves no
        // file, yet a later task still downloads from scratch.
        task.cancel();
        run(task);
        assertEquals(Arrays.asList("cancel " + target.getPath()), calls);
        assertFalse(target.exists());

        run(url);
        assertEquals("success " + target.getPath(), last());
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingFileOrDeadPortFails() throws Exception {
        String missing = DownloadServer.url(server, "none.apk");
        run(missing);
        // A file the server does not have is reported as a failure, with the path the file would
        // have had.
        assertEquals("failed " + ZkGlobal.getInstance().path + "/" + MD5Util.MD5(missing) + ".apk", last());

        int port;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + port + "/app.apk";
        run(dead);
        assertEquals("failed " + ZkGlobal.getInstance().path + "/" + MD5Util.MD5(dead) + ".apk", last());
    }
}
