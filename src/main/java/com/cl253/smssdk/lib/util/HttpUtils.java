package com.cl253.smssdk.lib.util;

import android.content.Context;
import android.os.Message;

import com.cl253.smssdk.util.Util;
import com.cl253.smssdk.util.http.HttpRequestUtil;
import com.cl253.smssdk.util.task.AsyncTaskListener;
import com.cl253.smssdk.util.task.RequestAsyncTask;

import org.json.JSONObject;

public class HttpUtils {

    /**
     * The update server's address that request paths are joined to, such as
     * "http://host:port/"; the library names no host itself.
     */
    public static String baseUrl = "";

    public interface RequestCallback {
        void requestSuccess(JSONObject response);

        void requestFail();
    }

    /**
     * Posts the JSON text to baseUrl + path off the main thread. The callback runs on the main
     * thread: requestSuccess with the reply's JSON, requestFail when the post fails or the reply
     * is not JSON.
     */
    public static void postJson(final Context context, final String path, final JSONObject json,
                                final RequestCallback callback) {
        AsyncTaskListener listener = new AsyncTaskListener() {
            @Override
            public void RequestStart(Message msg) {
            }

            @Override
            public Object RequestDoing(RequestAsyncTask task, Message msg, Object... params) {
                byte[] reply = HttpRequestUtil.httpPost(context, baseUrl + path, json.toString());
                if (reply == null) {
                    return null;
                }
                try {
                    return new JSONObject(new String(reply, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void RequestUpdate(Message msg, Object... values) {
            }

            @Override
            public void RequestEnd(Message msg, Object res) {
                if (res instanceof JSONObject) {
                    callback.requestSuccess((JSONObject) res);
                } else {
                    callback.requestFail();
                }
            }
        };
        Util.executeTask(new RequestAsyncTask(listener, Message.obtain()));
    }
}
