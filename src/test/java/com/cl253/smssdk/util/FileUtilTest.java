/*
 * Exercises FileUtil's copy, delete, save and size helpers on Robolectric's folders and storage
 * state. Directory paths are passed with a trailing slash, and the copy helpers report 0 for
 * success and -1 for failure.
 */
package com.cl253.smssdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FileUtil fileUtil = FileUtil.getInstance();

    @Test
    public void copiesAndDeletesATree() throws Exception {
        File src = new File(context.getCacheDir(), "src");
        new File(src, "sub").mkdirs();
        Files.write(new File(src, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(src, "sub/b.txt").toPath(), "b".getBytes());
        File dest = new File(context.getCacheDir(), "dest");

        // copyDir also copies the sub folder, as b.txt under dest/sub shows.
        assertEquals(0, fileUtil.copyDir(src.getPath() + "/", dest.getPath() + "/"));
        assertEquals("b", new String(Files.readAllBytes(new File(dest, "sub/b.txt").toPath())));
        assertEquals(0, fileUtil.CopyFile(src.getPath() + "/a.txt", dest.getPath() + "/c.txt"));
        assertEquals("a", new String(Files.readAllBytes(new File(dest, "c.txt").toPath())));
        // A source folder that does not exist gives -1.
        assertEquals(-1, fileUtil.copyDir(src.getPath() + "/none/", dest.getPath() + "/"));

        // deleteDir removes the folder together with its contents.
        assertTrue(fileUtil.deleteDir(dest));
        assertFalse(dest.exists());
    }

    @Test
    public void savesAndLoadsAppFiles() {
        assertTrue(fileUtil.SaveDataByMem(context, "mem.bin", new byte[] {1, 2, 3}));

        assertArrayEquals(new byte[] {1, 2, 3}, fileUtil.LoadDataByMem(context, "mem.bin"));
        // A file that was never saved loads as null rather than as empty.
        assertNull(fileUtil.LoadDataByMem(context, "missing.bin"));
    }

    @Test
    public void savesToSdOnlyWhenStorageIsMounted() {
        String path = new File(Environment.getExternalStorageDirectory(), "dir/sd.bin").getPath();
        // With storage removed, saving fails and the SD size helper reports -1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(fileUtil.SaveDataBySd(path, new byte[] {4}));
        assertEquals(-1, fileUtil.getSDAvailableSize());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(fileUtil.SaveDataBySd(path, new byte[] {4, 5}));
        assertArrayEquals(new byte[] {4, 5}, fileUtil.LoadDataBySd(context, path));
        // getSDCardPath returns the external storage directory's path.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), fileUtil.getSDCardPath());
    }

    @Test
    public void sizesComeFromStatFs() {
        String path = fileUtil.getFilesDirPath(context);
        // Registers 100 blocks in all, 30 free and 20 available; the available size uses the 20,
        // not the 30, and both sizes multiply by the 4096-byte block size that the assertions
        // expect.
        ShadowStatFs.registerStats(path, 100, 30, 20);

        assertEquals(20L * 4096, fileUtil.getAvailableSize(path));
        assertEquals(100L * 4096, fileUtil.getTotalSize(path));
    }
}
