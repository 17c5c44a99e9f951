/*
 * Checks StorageUtils under Robolectric: where the storage folder goes, when external storage is
 * chosen, when the bundled asset is copied again, which saved resource info counts as valid, and
 * the format of file MD5s. Helpers build a context for the package that prefers external storage,
 * read the bundled asset, and write the properties file that getValidResourceInfo reads.
 */
package com.obvadex.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The app for which StorageUtils prefers external storage. */
    private Context renren(boolean granted) {
        // Installs the package with the write-external-storage permission, granted or not, and
        // wraps the app so it reports that package name; the granted flag is the only difference
        // between the two contexts.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.renren.mobile.android";
        info.requestedPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        info.requestedPermissionsFlags = new int[] {granted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0};
        shadowOf(app.getPackageManager()).installPackage(info);
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.renren.mobile.android";
            }
        };
    }

    private byte[] asset() throws Exception {
        try (InputStream is = app.getAssets().open(StorageConstants.ASSET_DIR + "/" + StorageConstants.ASSET_FILE_NAME)) {
            return is.readAllBytes();
        }
    }

    private void writeInfo(String path, String version, String md5) throws Exception {
        Properties p = new Properties();
        p.setProperty(StorageConstants.KEY_PATH, path);
        p.setProperty(StorageConstants.KEY_MD5, md5);
        if (version != null) {
            p.setProperty(StorageConstants.KEY_VERSION, version);
        }
        // Written into getStorageDir(app), the folder the validity check reads from; a null
        // version leaves the key out entirely.
        try (FileOutputStream out = new FileOutputStream(new File(StorageUtils.getStorageDir(app), StorageConstants.PROPERTIES_FILE))) {
            p.store(out, null);
        }
    }

    @Test
    public void storageDirIsCreatedInFilesDir() {
        File dir = StorageUtils.getStorageDir(app);
        // The plain app package gets the internal files folder, and the call creates that folder.
        assertEquals(new File(app.getFilesDir(), StorageConstants.CACHE_DIR_NAME), dir);
        assertTrue(dir.isDirectory());
    }

    @Test
    public void externalStorageOnlyWithPermissionWritableAndSpace() {
        File external = Environment.getExternalStorageDirectory();
        external.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage gets 20000 blocks with 10000 free and available; 10000 available blocks
        // pass the space check, while 7000 later fail it.
        ShadowStatFs.registerStats(external, 20000, 10000, 10000);
        File externalDir = new File(external.getAbsoluteFile(), StorageConstants.CACHE_DIR_NAME);
        File internalDir = new File(app.getFilesDir(), StorageConstants.CACHE_DIR_NAME);

        // Granted permission, mounted storage and enough space give the external folder; the test
        // then removes each condition in turn and gets the internal folder.
        assertEquals(externalDir, StorageUtils.getStorageDir(renren(true)));
        assertTrue(externalDir.isDirectory());
        assertEquals(internalDir, StorageUtils.getBaseDir(renren(false)));

        ShadowStatFs.registerStats(external, 20000, 7000, 7000);
        assertFalse(StorageUtils.hasEnoughSpace());
        assertEquals(internalDir, StorageUtils.getBaseDir(renren(true)));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // An unmounted card reports zero available bytes instead of the StatFs figures.
        assertEquals(0, StorageUtils.getAvailableBytes());
        assertEquals(internalDir, StorageUtils.getBaseDir(renren(true)));
    }

    @Test
    public void copiesAssetAgainOnlyWhenSizeDiffers() throws Exception {
        File copied = StorageUtils.copyAssetToFile(app);
        // The copy lands in folder 11 under getBaseDir and matches the asset byte for byte.
        assertEquals(new File(StorageUtils.getBaseDir(app), "11/" + StorageConstants.ASSET_FILE_NAME), copied);
        assertArrayEquals(asset(), Files.readAllBytes(copied.toPath()));

        Files.write(copied.toPath(), "short".getBytes(StandardCharsets.UTF_8));
        StorageUtils.copyAssetToFile(app);
        assertArrayEquals(asset(), Files.readAllBytes(copied.toPath()));

        byte[] sameSize = new byte[asset().length];
        Files.write(copied.toPath(), sameSize);
        StorageUtils.copyAssetToFile(app);
        assertArrayEquals(sameSize, Files.readAllBytes(copied.toPath()));
    }

    @Test
    public void validResourceInfoNeedsNewerVersionExistingFileAndMatchingMd5() throws Exception {
        File resource = new File(StorageUtils.getStorageDir(app), "12.dat");
        Files.write(resource.toPath(), "resource 12".getBytes(StandardCharsets.UTF_8));
        String md5 = StorageUtils.computeFileMd5(resource);

        // With no properties file there is no valid info.
        assertNull(StorageUtils.getValidResourceInfo(app));

        writeInfo(resource.getPath(), "12", md5);
        StorageUtils.ResourceInfo info = StorageUtils.getValidResourceInfo(app);
        assertEquals(resource.getPath(), info.path);
        assertEquals(12, info.version);
        assertEquals(md5, info.md5);

        // Version 11 and a missing version both give null, and the resource file is kept in both
        // cases.
        writeInfo(resource.getPath(), "11", md5);
        assertNull(StorageUtils.getValidResourceInfo(app));
        writeInfo(resource.getPath(), null, md5);
        assertNull(StorageUtils.getValidResourceInfo(app));
        assertTrue(resource.exists());

        // A digest that does not match the file gives null and deletes the file, so the next call
        // also finds nothing.
        writeInfo(resource.getPath(), "12", "0123456789abcdef0123456789abcdef");
        assertNull(StorageUtils.getValidResourceInfo(app));
        assertFalse(resource.exists());
        assertNull(StorageUtils.getValidResourceInfo(app));
    }

    @Test
    public void computesLowercaseHexMd5OfFileBytes() throws Exception {
        File file = new File(app.getFilesDir(), "abc.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // This is the well-known MD5 of abc, which pins lowercase hex over the raw bytes; the path
        // and File overloads must agree.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StorageUtils.computeFileMd5(file.getPath()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StorageUtils.computeFileMd5(file));
    }
}
