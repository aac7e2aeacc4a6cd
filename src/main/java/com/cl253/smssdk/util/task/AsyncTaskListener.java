/*
 * Callbacks for one background request: its start, the work itself, progress updates and the final
 * result.
 */
package com.cl253.smssdk.util.task;

import android.os.Message;

public interface AsyncTaskListener {
    public void RequestStart(Message msg);
    public Object RequestDoing(RequestAsyncTask task, Message msg, Object... params);
    public void RequestUpdate(Message msg, Object... values);
    public void RequestEnd(Message msg, Object res);
}
