/*
 * Checks the install and load steps against Robolectric's app folders. Each install test writes a
 * zip into the files folder, names it in P2 and sets p3. It then expects the zip's entries in the
 * "lib" folder, p3 stored as false and the zip gone; with p3 false, nothing moves. The last test
 * loads a one-byte jar and calls through the loader.
 */
package com.cl253.smssdk.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cl253.smssdk.TestSupport;
import com.cl253.smssdk.lib.util.PrefsHelper;
import com.cl253.smssdk.lib.util.ProxyLoader;
import com.cl253.smssdk.utils.Constant;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PrefsHelper prefs = PrefsHelper.getInstance(context);
    private final File lib = context.getDir("lib", Context.MODE_PRIVATE);
    private final File zip = new File(context.getFilesDir(), "plugin.zip");

    @Test
    public void installPendingPluginUnzipsIntoLibAndClearsPending() throws Exception {
        TestSupport.zip(zip, "plugin.jar", new byte[] {1, 2}, "res/a.txt", "a".getBytes());
        prefs.putString("P2", "plugin.zip");
        prefs.putBoolean("p3", true);

        UpdateHelper.installPendingPlugin(context);

        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File(lib, "plugin.jar").toPath()));
        // The res/a.txt entry checks that folders inside the zip are kept under lib.
        assertEquals("a", new String(Files.readAllBytes(new File(lib, "res/a.txt").toPath())));
        // The default of true makes this pass only when false was stored, not when p3 was removed.
        assertFalse(prefs.getBoolean("p3", true));
        assertFalse(zip.exists());
    }

    @Test
    public void installPendingPluginReplacesAPluginThatWasLoaded() throws Exception {
        Files.write(new File(lib, "plugin.jar").toPath(), new byte[] {1});
        // Loading first marks plugin.jar read-only, so the install must replace a file it cannot
        // write into.
        ProxyLoader.load(context);
        TestSupport.zip(zip, "plugin.jar", new byte[] {2, 3});
        prefs.putString("P2", "plugin.zip");
        prefs.putBoolean("p3", true);

        UpdateHelper.installPendingPlugin(context);

        assertArrayEquals(new byte[] {2, 3}, Files.readAllBytes(new File(lib, "plugin.jar").toPath()));
        assertFalse(prefs.getBoolean("p3", true));
        assertFalse(zip.exists());
    }

    @Test
    public void installPendingPluginDoesNothingWhenNothingIsPending() throws Exception {
        TestSupport.zip(zip, "plugin.jar", new byte[] {1});
        prefs.putString("P2", "plugin.zip");
        prefs.putBoolean("p3", false);

        UpdateHelper.installPendingPlugin(context);

        assertTrue(zip.exists());
        // A length of 0 shows that no entry reached lib.
        assertEquals(0, lib.list().length);
    }

    @Test
    public void thePluginIsLoadedAndCalledThroughProxyLoader() throws Exception {
        Files.write(new File(lib, "plugin.jar").toPath(), new byte[] {1});

        ProxyLoader.load(context);

        assertTrue(ProxyLoader.classLoader instanceof DexClassLoader);
        // Its parent is the library's own loader, which supplies the classes that the one-byte jar
        // cannot.
        assertSame(ProxyLoader.class.getClassLoader(), ProxyLoader.classLoader.getParent());
        assertEquals(Constant.SDK_VERSION, UpdateHelper.getSdkVersion());
        String encoded = UpdateHelper.callProxyFunctionA(context, "{\"k\":1}");
        assertNotEquals("{\"k\":1}", encoded);
        // B undoes A: the encoded text differs from the input and decodes back to it, while empty
        // and null input both give empty text.
        assertEquals("{\"k\":1}", UpdateHelper.callProxyFunctionB(context, encoded));
        assertEquals("", UpdateHelper.callProxyFunctionA(context, ""));
        assertEquals("", UpdateHelper.callProxyFunctionB(context, null));
    }
}
