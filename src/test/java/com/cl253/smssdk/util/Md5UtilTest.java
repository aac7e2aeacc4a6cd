/*
 * Checks that Md5Util.md5sum and UpdateHelper.fileMd5 give the same upper-case hex digest for one
 * file and null for a path with no file; it needs no Android runtime, so it runs under plain
 * JUnit.
 */
package com.cl253.smssdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cl253.smssdk.report.UpdateHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Md5UtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bothDigestsGiveTheFileMd5AndNullForNoFile() throws Exception {
        File file = folder.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        String missing = new File(folder.getRoot(), "missing").getPath();

        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Util.md5sum(file.getPath()));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", UpdateHelper.fileMd5(file.getPath()));
        assertNull(Md5Util.md5sum(missing));
        assertNull(UpdateHelper.fileMd5(missing));
    }
}
