package com.cl253.smssdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cl253.smssdk.updateserver.UpdateServer;
import com.cl253.smssdk.util.InputStreamUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helpers: an HTTP server on 127.0.0.1 (port 0) and a wait that runs the main looper.
 * "/echo" answers the request body, "/status/N" answers N, "/whole" answers DATA with 200 whatever
 * the Range, any other path answers DATA (206 and the asked bytes for "Range: bytes=a-b").
 */
public class TestSupport {

    public static final byte[] DATA = new byte[3000];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 7);
        }
    }

    public static HttpServer startServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/echo")) {
                UpdateServer.send(exchange, 200, InputStreamUtils.InputStreamTOByte(exchange.getRequestBody()));
            } else if (path.equals("/whole")) {
                UpdateServer.send(exchange, 200, DATA);
            } else if (path.startsWith("/status/")) {
                UpdateServer.send(exchange, Integer.parseInt(path.substring(8)), new byte[0]);
            } else {
                UpdateServer.serve(exchange, DATA);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Writes a zip of the given entries, name then bytes, and returns it.
     */
    public static File zip(File file, Object... entries) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            out.write((byte[]) entries[i + 1]);
        }
        out.close();
        return file;
    }

    /**
     * Runs the main looper until done answers true, for at most 20 seconds.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
    }

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final AtomicInteger tasks = new AtomicInteger();

    /**
     * Runs this test's AsyncTasks on threads that tasksIdle counts; Robolectric drops the override
     * after each test.
     */
    public static void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            tasks.incrementAndGet();
            POOL.execute(() -> {
                try {
                    command.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * True when no counted task runs and the main looper has nothing to run. A task posts its
     * result before it stops counting, and only the main looper or a task starts another.
     */
    public static boolean tasksIdle() {
        return tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
    }
}
