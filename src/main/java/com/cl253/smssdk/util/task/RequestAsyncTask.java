/*
 * Wraps AsyncTask so each lifecycle step is forwarded to the listener with the same Message, which
 * lets one listener tell several requests apart. Calls run in order: start, doing, optional
 * updates, end.
 */
package com.cl253.smssdk.util.task;

import android.os.AsyncTask;
import android.os.Message;

public class RequestAsyncTask extends AsyncTask<Object, Object, Object> {

    /**  
    *异步线程控制监听接口
    */  
    private AsyncTaskListener listener;

    /**  
    *监听识别
    */  
    private Message msg;
    public RequestAsyncTask(AsyncTaskListener listener, Message msg){
        this.listener = listener;
        this.msg = msg;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(listener != null){
            listener.RequestStart(msg);
        }
    }
    @Override
    protected Object doInBackground(Object... params) {
        if(listener != null){
            // Runs on the worker thread; whatever the listener returns becomes the result passed
            // to RequestEnd.
            return listener.RequestDoing(this, msg, params);
        }
        return null;
    }
    
    /**
     * Public so listener code inside RequestDoing can report progress, since AsyncTask's
     * publishProgress is protected.
     */
    public void ProgressUpdate(Object ... values){
        publishProgress(values);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if(listener != null){
            listener.RequestUpdate(msg, values);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if(listener != null){
            listener.RequestEnd(msg, result);
        }
    }

}
