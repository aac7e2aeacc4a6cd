/*
 * Drives the plugin update. checkUpdate sends the SDK version, encoded by FunctionA, to a config
 * endpoint and decodes the reply with FunctionB. When the reply has ret 0, the URL, file name and
 * MD5 go into downloadInfo and a RequestAsyncTask starts. RequestDoing picks a resume offset from
 * the existing file and the stored MD5 (P1), then hands an HttpFTPBean with this object as
 * callback to HttpRequestUtil.httpGetFTP. onHttpCallBack aborts when storage is short and, at
 * HTTP_END, checks the MD5 and sets P1, P2 and p3 so UpdateHelper.installPendingPlugin can unzip
 * the file later.
 */
package com.cl253.smssdk.report;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.cl253.smssdk.lib.util.HttpUtils;
import com.cl253.smssdk.lib.util.PrefsHelper;
import com.cl253.smssdk.util.FileUtil;
import com.cl253.smssdk.util.MLog;
import com.cl253.smssdk.util.NetUtil;
import com.cl253.smssdk.util.Util;
import com.cl253.smssdk.util.http.HttpRequestUtil;
import com.cl253.smssdk.util.http.HttpState;
import com.cl253.smssdk.util.task.AsyncTaskListener;
import com.cl253.smssdk.util.task.RequestAsyncTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

//检查版本更新
public class UpdateManager implements HttpState.HttpCallBack,AsyncTaskListener {
    public static final String TAG = UpdateManager.class.getSimpleName();
    private Context context;
    private PrefsHelper prefs=null;
    private DownloadInfo downloadInfo;
    private RequestAsyncTask downloadTask;
    private HttpState.HttpFTPBean ftpBean;
    /**
     * Single shared instance; downloadTask and ftpBean are single fields, so a second download
     * started here replaces references to the first.
     */
    public static UpdateManager instance;

    /**
     * Only the context from the first call is kept; later context arguments are ignored.
     */
    public static UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        }
        return instance;
    }
    private UpdateManager(Context context) {
        this.context = context;
        prefs = PrefsHelper.getInstance(context);
        downloadInfo = new DownloadInfo();
    }
    
    /**
     * 检查版本更新
     */
    public void checkUpdate(String a) {
        // With no network nothing happens, and no result is reported.
        if(NetUtil.isNetworkAvailable(context)) {
        	requestUpdateConfig(a);
        }
    }
    
    
    private void requestUpdateConfig(String a) {
    	// An empty version means the proxy class or its SDK_VERSION field could not be read, so no
    	// request is made.
    	String jarVersion = UpdateHelper.getSdkVersion(); //sdk版本
    	if (jarVersion == null || "".equals(jarVersion)) {
    		return;
		}

    	JSONObject requestjson = new JSONObject();
    	try {
    		requestjson.put("sdkVersion", jarVersion);
			requestjson.put("a", a);
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	JSONObject data = new JSONObject();
    	try {
			// The plain {sdkVersion, a} object is sent only as the single "data" string produced
			// by FunctionA.
			data.put("data", UpdateHelper.callProxyFunctionA(context, requestjson.toString()));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
    	String requestUrl = "thirdParty/SDK/conf.html";
    	HttpUtils.postJson(context, requestUrl, data, new HttpUtils.RequestCallback() {			
			@Override
			public void requestSuccess(JSONObject response) {
				// Two checks must both pass: the outer ret is 0, then the FunctionB-decoded data
				// is itself JSON with ret 0; any other case ends silently.
				boolean isSuccess = response.optInt("ret") == 0;
				if (isSuccess) {
					
					JSONObject retdata = null;
					try {
						retdata = new JSONObject(UpdateHelper.callProxyFunctionB(context, response.optString("data")));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// retdata stays null when FunctionB returns empty or non-JSON text, because
					// the JSONException is caught above.
					isSuccess = retdata != null && retdata.optInt("ret") == 0;
					if(isSuccess){
						String filePath = retdata.optString("filePath");
			        	if(!filePath.startsWith("http://")){
			        		filePath = "http://" + filePath;
			        	}
			        	downloadInfo.setFilePath(filePath);
			        	
			            String fileName = retdata.optString("fileName");
			            downloadInfo.setFileName(fileName);
			            
			            downloadInfo.setMd5(retdata.optString("md5"));
			            
			            startDownload();
					}
				}
			}
			
			// Request failures are dropped; no retry is scheduled here.
			@Override
			public void requestFail() {
			}
		});
    	
    }

    /**
     * 开始下载更新版本
     */
    private void startDownload() {
        // Clearing P2 and p3 first stops installPendingPlugin from extracting an older or partial
        // file while this download runs.
        prefs.putString("P2", "");
        prefs.putBoolean("p3", false);
        Message msg = Message.obtain();
        downloadTask = new RequestAsyncTask(this,msg);
        // downloadInfo is the task argument and comes back as values[0] in RequestDoing.
        Util.executeTask(downloadTask, downloadInfo);
    }
    
    private void checkStorageSpace(Object result) {
    	MLog.d(TAG, "HTTP_LENGTH =" + result);
    	// result must be a Long content length; another type throws ClassCastException.
    	long filesize = (Long) result;
    	FileUtil fileUtil = FileUtil.getInstance();
        if(fileUtil.existSD()) {
        	//sd卡不可用或剩余空间不足
        	if(fileUtil.getSDAvailableSize() == -1 || filesize >= fileUtil.getSDAvailableSize()){
        		abortDownload();
        	}
        }else {
        	// Without external storage, free space is measured on the internal files directory
        	// instead.
        	String filePath = fileUtil.getFilesDirPath(context);
        	long fileAvailableSize = fileUtil.getAvailableSize(filePath);
        	//剩余空间不足
        	if(filesize >= fileAvailableSize) {
        		abortDownload();
        	}
        }
    }
    
    private void abortDownload() {
        cancelDownload();
    }
    /**
     * Stops both layers: the AsyncTask is cancelled only while RUNNING, and the HTTP transfer is
     * told to stop through ftpBean.isRunning.
     */
    public void cancelDownload() {
        if(downloadTask!=null&&downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.cancel(true);
        }
        if(ftpBean!=null) {
            ftpBean.isRunning=false;
        }
    }
    
   

	/******************** downloadTask Listener start ******************************/
	@Override
	public void RequestStart(Message msg) {
	}
	@Override
	public Object RequestDoing(RequestAsyncTask task, Message msg,Object... values) {
		// Runs as the task's work.
		DownloadInfo downloadInfo=(DownloadInfo) values[0];
        String downloadUrl=downloadInfo.getFilePath();
        long start = 0;
        long end = 0;
        // end is the content length reported for the package URL.
        end=HttpRequestUtil.getUrlContentLength(context, downloadUrl, null);
        String filepath=context.getFilesDir().toString()+File.separator+downloadInfo.getFileName();
        File file = new File(filepath);
        
        String currentmd5 = prefs.getEncryptedString("P1","");
        //检查本地是否已存在相同名称的文件，及该文件没有下载完成
        if(file.exists() && currentmd5.toLowerCase().equals(downloadInfo.getMd5().toLowerCase())){
        	start = file.length();
        }else{
        	if(file.exists()){
        		file.delete();
        	}
        	
        	// A new package: any old file is removed and P1 and P2 point at it with p3 false,
        	// marking it started but not verified.
        	String md5 = downloadInfo.getMd5();
        	prefs.putEncryptedString("P1", md5);
       	 	prefs.putString("P2", downloadInfo.getFileName());
       	 	prefs.putBoolean("p3", false);
        }
        
        // e.g. end 100,000 with 100,000 bytes on disk restarts from 0, as does any non-positive
        // end.
        if(end<=start){  //如果请求的目标大小小于或等于本地文件大小，则从头开始下载
        	start=0;
        	if(file.exists()){
        		file.delete();
        	}
        }
        ftpBean = new HttpState.HttpFTPBean();
        ftpBean.context=context;
        ftpBean.url=downloadUrl;
        ftpBean.start=start;
        ftpBean.end=end;
        ftpBean.filePath=filepath;
        ftpBean.callBack=this;
        // Progress and completion arrive in onHttpCallBack; the task returns null, which
        // RequestEnd ignores.
        HttpRequestUtil.httpGetFTP(ftpBean);
		return null;
	}
	@Override
	public void RequestUpdate(Message msg, Object...values) {
	}
	@Override
	public void RequestEnd(Message msg, Object result) {
	}
	/******************** downloadTask Listener end ******************************/
	
	/******************** downloader Listener start ******************************/
    @Override
    public void onHttpCallBack(HttpState.HttpBaseBean httpBaseBean, int requestState, Object result) {
        //获取到文件长度
        if(requestState == HttpState.HTTP_LENGTH) {
        	// The size report can cancel the transfer through checkStorageSpace.
        	checkStorageSpace(result);
        }
        
        if(requestState == HttpState.HTTP_END) {
        	//下载完成后，检查md5是否匹配
        	String filepath = context.getFilesDir().toString()+File.separator+downloadInfo.getFileName();
        	File file = new File(filepath);
        	String md5 = null;
        	if(file.exists()){
        	   md5 = UpdateHelper.fileMd5(filepath);
        	}
        	
        	// Only a matching digest sets p3 to true, which lets installPendingPlugin extract the
        	// file; a mismatch or missing file leaves p3 false from RequestDoing and removes any
        	// file.
        	if(md5 != null && md5.equalsIgnoreCase(downloadInfo.getMd5())){
        		prefs.putEncryptedString("P1", downloadInfo.getMd5());
           	 	prefs.putString("P2", downloadInfo.getFileName());
           	 	prefs.putBoolean("p3", true);
        	}else{
        		if(file.exists()){
        			file.delete();
        		}
        	}
        }
        
    }
    /******************** downloader Listener end ******************************/
}
