/*
 * Runs a RequestAsyncTask through Util.executeTask and checks that its listener sees the stages in
 * order, all with the same Message. The order is RequestStart, then RequestDoing with the execute
 * arguments, then RequestUpdate from ProgressUpdate, then RequestEnd with RequestDoing's return
 * value.
 */
package com.cl253.smssdk.util.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.os.Message;

import com.cl253.smssdk.TestSupport;
import com.cl253.smssdk.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestAsyncTaskTest {

    private final List<String> calls = new ArrayList<String>();
    private Thread doingThread;

    @Test
    public void executeTaskRunsEachStageWithTheSameMessage() throws Exception {
        final Message msg = Message.obtain();
        msg.what = 7;
        AsyncTaskListener listener = new AsyncTaskListener() {
            public void RequestStart(Message m) {
                calls.add("start " + m.what);
            }

            public Object RequestDoing(RequestAsyncTask task, Message m, Object... params) {
                doingThread = Thread.currentThread();
                calls.add("doing " + m.what + " " + Arrays.toString(params));
                // ProgressUpdate's values reach RequestUpdate as given, here [50, half].
                task.ProgressUpdate(50, "half");
                return "result";
            }

            public void RequestUpdate(Message m, Object... values) {
                calls.add("update " + m.what + " " + Arrays.toString(values));
            }

            public void RequestEnd(Message m, Object res) {
                assertSame(msg, m);
                calls.add("end " + res);
            }
        };

        Util.executeTask(new RequestAsyncTask(listener, msg), "a", 1);
        // The task runs asynchronously, so the test waits until all four stages are logged before
        // checking.
        TestSupport.waitFor(() -> calls.size() == 4);

        assertEquals(Arrays.asList("start 7", "doing 7 [a, 1]", "update 7 [50, half]", "end result"), calls);
        // RequestDoing must have run on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), doingThread);
    }
}
