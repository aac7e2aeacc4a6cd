/*
 * Drives UpdateManager.checkUpdate against a local UpdateServer that offers a version and a zip.
 * It reads the outcome from the files folder, the server's last Range header and the P1, P2 and p3
 * preferences. setUp resets the manager, counts background tasks and gives the files folder room.
 * Each test calls serve before checking, and tearDown stops the server.
 */
package com.cl253.smssdk.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cl253.smssdk.TestSupport;
import com.cl253.smssdk.lib.util.HttpUtils;
import com.cl253.smssdk.lib.util.PrefsHelper;
import com.cl253.smssdk.updateserver.UpdateServer;
import com.cl253.smssdk.util.Md5Util;
import com.cl253.smssdk.utils.Constant;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PrefsHelper prefs = PrefsHelper.getInstance(context);
    private final File downloaded = new File(context.getFilesDir(), "plugin.zip");
    private File zip;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        // Clearing the field lets each test start without a manager left over from an earlier
        // test.
        UpdateManager.instance = null;
        TestSupport.countTasks();
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        zip = TestSupport.zip(new File(context.getCacheDir(), "plugin.zip"), "plugin.jar", randomBytes(5000));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives the same bytes on every run, and random bytes hardly
        // compress, so the zip stays near their size.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private void serve(String version) throws Exception {
        server = new UpdateServer(zip, version);
        HttpUtils.baseUrl = server.baseUrl();
    }

    private void checkUpdate() throws Exception {
        UpdateManager.getInstance(context).checkUpdate("app");
        TestSupport.waitFor(TestSupport::tasksIdle);
    }

    @Test
    public void downloadsTheOfferedZipWholeAndMarksItPending() throws Exception {
        // A stale file with no stored P1 is not resumed: the range starts at 0 and the file is
        // replaced whole.
        Files.write(downloaded.toPath(), "stale".getBytes());
        serve("2.0.0");

        checkUpdate();

        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(downloaded.toPath()));
        assertEquals("bytes=0-" + zip.length(), server.lastRange);
        assertEquals(Md5Util.md5sum(zip.getPath()), prefs.getEncryptedString("P1", ""));
        assertEquals("plugin.zip", prefs.getString("P2", ""));
        assertTrue(prefs.getBoolean("p3", false));
    }

    @Test
    public void resumesAPartialFileOfTheSameMd5() throws Exception {
        byte[] whole = Files.readAllBytes(zip.toPath());
        Files.write(downloaded.toPath(), Arrays.copyOf(whole, 2000));
        // With the first 2000 bytes on disk and P1 holding the zip's MD5 in lower case, the
        // request asks only for bytes=2000- up to the length.
        prefs.putEncryptedString("P1", Md5Util.md5sum(zip.getPath()).toLowerCase());
        serve("2.0.0");

        checkUpdate();

        assertEquals("bytes=2000-" + whole.length, server.lastRange);
        assertArrayEquals(whole, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void md5MismatchDeletesTheFile() throws Exception {
        serve("2.0.0");
        // Rewriting the zip after the server is built makes the 4000 bytes it sends differ from
        // the zip it was built with.
        Files.write(zip.toPath(), randomBytes(4000));

        checkUpdate();

        assertEquals("bytes=0-4000", server.lastRange);
        assertFalse(downloaded.exists());
    }

    @Test
    public void nothingIsDownloadedWithoutANetworkOrAnOffer() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        serve("2.0.0");
        // With no active network, no download request is made, so lastRange stays null.
        shadowOf(cm).setActiveNetworkInfo(null);
        checkUpdate();
        assertNull(server.lastRange);

        server.stop();
        // Offering the version the library already has also leads to no request.
        serve(Constant.SDK_VERSION);
        shadowOf(cm).setActiveNetworkInfo(network);
        checkUpdate();
        assertNull(server.lastRange);
        assertFalse(downloaded.exists());
    }

    @Test
    public void tooLittleSpaceCancelsTheDownload() throws Exception {
        // One available block is far less than the zip needs; the request still goes out but
        // nothing is kept, and length 0 also holds for a file that no longer exists.
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1, 1);
        serve("2.0.0");

        checkUpdate();

        assertEquals("bytes=0-" + zip.length(), server.lastRange);
        assertEquals(0, downloaded.length());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        zip = TestSupport.zip(zip, "plugin.jar", randomBytes(4 << 20));
        serve("2.0.0");

        UpdateManager.getInstance(context).checkUpdate("app");
        // Waiting only for the first bytes on disk lets the cancel land partway through the 4 MiB
        // entry.
        TestSupport.waitFor(() -> downloaded.length() > 0);
        UpdateManager.getInstance(context).cancelDownload();
        TestSupport.waitFor(TestSupport::tasksIdle);

        assertTrue(downloaded.length() < zip.length());
        // With a default of true, this passes only if p3 was stored as false.
        assertFalse(prefs.getBoolean("p3", true));
    }
}
