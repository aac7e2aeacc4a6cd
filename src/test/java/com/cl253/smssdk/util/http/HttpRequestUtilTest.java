/*
 * Runs HttpRequestUtil and HttpRequestUtilObser against a local HttpServer from TestSupport,
 * checking the returned bytes and the state codes each request reports. recorder appends every
 * state and its object to two parallel lists, so the object at index i belongs to the state at
 * index i. Other callbacks and the observer listener forward to recorder. A server is started
 * before each test and stopped after it, and JUnit makes a fresh instance per test, so the lists
 * start empty.
 */
package com.cl253.smssdk.util.http;

import static com.cl253.smssdk.TestSupport.DATA;
import static com.cl253.smssdk.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cl253.smssdk.TestSupport;
import com.cl253.smssdk.util.observable.ChangeObserListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> states = new ArrayList<Integer>();
    private final List<Object> objects = new ArrayList<Object>();
    private HttpServer server;

    private final HttpState.HttpCallBack recorder = new HttpState.HttpCallBack() {
        @Override
        public void onHttpCallBack(HttpState.HttpBaseBean bean, int state, Object obj) {
            states.add(state);
            objects.add(obj);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** BEGIN, LENGTH, one UPDATE a 1024-byte chunk, END with the body. */
    private static final List<Integer> WHOLE_GET = Arrays.asList(4097, 4098, 4099, 4099, 4099, 4100);

    @Test
    public void getReturnsBodyAndReportsStatesInOrder() {
        byte[] body = HttpRequestUtil.httpGet(context, url(server, "/data"), recorder);

        assertArrayEquals(DATA, body);
        assertEquals(WHOLE_GET, states);
        // Index 1 is LENGTH, whose object is a Long, so DATA.length is cast to long; a boxed
        // Integer would not equal it.
        assertEquals((long) DATA.length, objects.get(1));
        // Index 5 is END, whose object is the very array that httpGet returns.
        assertSame(body, objects.get(5));
    }

    @Test
    public void postSendsStringAndMapAsGiven() {
        byte[] text = HttpRequestUtil.httpPost(context, url(server, "/echo"), "{\"k\":\"v\"}");
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("a", "1");
        form.put("b", "x y");
        // LinkedHashMap keeps insertion order, so the encoded form has a fixed order; /echo
        // answers with the request body, and the space in "x y" comes back as '+'.
        byte[] encoded = HttpRequestUtil.httpPost(context, url(server, "/echo"), form);

        assertEquals("{\"k\":\"v\"}", new String(text));
        assertEquals("a=1&b=x+y", new String(encoded));
    }

    @Test
    public void getFtpWritesRangeAtItsOffset() throws Exception {
        File file = new File(context.getFilesDir(), "part.bin");
        // The file starts as ten zero bytes and only bytes 5 to 9 are fetched, so indexes 0 to 4
        // must stay zero, showing the range lands at its own offset.
        Files.write(file.toPath(), new byte[10]);

        HttpRequestUtil.httpGetFTP(context, url(server, "/data"), recorder, 5, 9, file.getPath());

        byte[] expected = new byte[10];
        System.arraycopy(DATA, 5, expected, 5, 5);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        // Five bytes take a single UPDATE between LENGTH and END.
        assertEquals(Arrays.asList(4097, 4098, 4099, 4100), states);
        assertEquals(DATA.length, HttpRequestUtil.getUrlContentLength(context, url(server, "/data"), null));
    }

    @Test
    public void getFtpWritesAWholeReplyToARangeAsTheWholeFile() throws Exception {
        File file = new File(context.getFilesDir(), "part.bin");
        // The file holds DATA's first five bytes and the range starts at 5, but /whole answers
        // whole; the file must end equal to DATA, so a whole reply overwrites from the start
        // rather than being appended at offset 5.
        Files.write(file.toPath(), Arrays.copyOf(DATA, 5));
        HttpRequestUtil.httpGetFTP(context, url(server, "/whole"), 5, DATA.length, file.getPath());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));

        Files.write(file.toPath(), Arrays.copyOf(DATA, 5));
        HttpRequestUtilObser.getInstance().httpGetFTP(context, url(server, "/whole"), 5, DATA.length, file.getPath());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failingReplyGivesFailWithCodeAndNoBody() {
        assertNull(HttpRequestUtil.httpGet(context, url(server, "/status/404"), recorder));
        assertNull(HttpRequestUtil.httpPost(context, url(server, "/status/500"), "x", recorder));

        assertEquals(Arrays.asList(4097, 4101, 4097, 4101), states);
        // BEGIN carries null and FAIL carries the HTTP status; neither failing request reports
        // LENGTH, UPDATE or END.
        assertEquals(Arrays.asList(null, 404, null, 500), objects);
        assertEquals(0, HttpRequestUtil.getUrlContentLength(context, url(server, "/status/404"), null));
    }

    @Test
    public void clearingIsRunningCancels() {
        HttpState.HttpBean bean = new HttpState.HttpBean();
        bean.context = context;
        bean.url = url(server, "/data");
        bean.callBack = new HttpState.HttpCallBack() {
            @Override
            public void onHttpCallBack(HttpState.HttpBaseBean b, int state, Object obj) {
                recorder.onHttpCallBack(b, state, obj);
                // Clearing isRunning at the first UPDATE stops the transfer: 4102 follows instead
                // of further UPDATEs or END, and httpGet returns null.
                if (state == 4099) {
                    b.isRunning = false;
                }
            }
        };

        assertNull(HttpRequestUtil.httpGet(bean));
        assertEquals(Arrays.asList(4097, 4098, 4099, 4102), states);
    }

    @Test
    public void observerVersionReportsToListeners() {
        ChangeObserListener listener = new ChangeObserListener() {
            @Override
            public void onObserChange(Object arg) {
                // Each notification is an HttpInfoBean holding the bean, state and object, handed
                // to recorder so WHOLE_GET applies unchanged.
                HttpRequestUtilObser.HttpInfoBean info = (HttpRequestUtilObser.HttpInfoBean) arg;
                recorder.onHttpCallBack(info.httpBaseBean, info.httpState, info.obj);
            }
        };
        HttpObservable.getInstance().addObserver(listener);
        try {
            byte[] body = HttpRequestUtilObser.getInstance().httpGet(context, url(server, "/data"));
            assertArrayEquals(DATA, body);
            assertEquals(WHOLE_GET, states);

            states.clear();
            objects.clear();
            assertNull(HttpRequestUtilObser.getInstance().httpPost(context, url(server, "/status/500"), "x"));
            assertEquals(Arrays.asList(HttpState.HTTP_BEGIN, HttpState.HTTP_FAIL), states);
            assertEquals(500, objects.get(1));
        } finally {
            // HttpObservable is a shared singleton, so the listener is removed even when an
            // assertion fails, keeping it out of later tests.
            HttpObservable.getInstance().deleteObserver(listener);
        }
    }
}
