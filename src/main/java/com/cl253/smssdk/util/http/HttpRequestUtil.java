/*
 * Runs blocking HTTP GET and POST requests on Android through Apache HttpClient. It either buffers
 * the response body into a byte array or writes a ranged download into a file, and reports
 * progress through an optional callback. Each public overload fills an HttpBean or HttpFTPBean and
 * hands it to a worker method. The worker applies the caller's headers, gets a newly configured
 * client from getHttpClient, and sends the request through filterExecuteGet or filterExecutePost,
 * which repeat on NoHttpResponseException on top of the client's own retry handler. Bodies are
 * read in chunks while the bean's isRunning flag stays true, and the workers abort the request in
 * finally on every outcome.
 */
package com.cl253.smssdk.util.http;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.cl253.smssdk.util.MLog;
import com.cl253.smssdk.util.http.HttpState.HeaderInfo;
import com.cl253.smssdk.util.http.HttpState.HttpBean;
import com.cl253.smssdk.util.http.HttpState.HttpCallBack;
import com.cl253.smssdk.util.http.HttpState.HttpFTPBean;

import static com.cl253.smssdk.util.http.HttpState.HTTP_BEGIN;
import static com.cl253.smssdk.util.http.HttpState.HTTP_CANCLE;
import static com.cl253.smssdk.util.http.HttpState.HTTP_END;
import static com.cl253.smssdk.util.http.HttpState.HTTP_FAIL;
import static com.cl253.smssdk.util.http.HttpState.HTTP_LENGTH;
import static com.cl253.smssdk.util.http.HttpState.HTTP_UPDATE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * All members are static; the retry handler is the only static object shared by every request, so
 * concurrent calls each work with their own client.
 */
public class HttpRequestUtil {

	private static final String TAG = HttpRequestUtil.class.getSimpleName();
	/**
	 * Used for form-encoded POST bodies and as the client's default content charset; String POST
	 * bodies are encoded differently, through getBytes() without an argument.
	 */
	private static final String CHARSET = "UTF-8";
	/**
	 * Size of each read chunk, so each HTTP_UPDATE reports at most 1024 bytes; a 2500-byte body
	 * yields at least three updates.
	 */
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Returns the whole body only when the status is 200, the entity has content and isRunning is
	 * still true after the last read; a non-200 status, an exception or a cancellation returns
	 * null.
	 */
	public static byte[] httpGet(HttpBean httpBean) {
		Context context = httpBean.context;
		String url = httpBean.url;
		List<HeaderInfo> headerList = httpBean.headerList;
		HttpCallBack callBack = httpBean.callBack;

		MLog.i(TAG, "httpGet url =" + url);

		HttpGet request = new HttpGet(url);
		// Headers go through setHeader, so a later entry with the same name replaces an earlier
		// one.
		if (null != headerList && headerList.size() > 0) {
			for (int i = 0; i < headerList.size(); i++) {
				request.setHeader(headerList.get(i).getName(), headerList.get(i).getValue());
			}
		}
		HttpResponse response = null;
		InputStream in = null;
		ByteArrayOutputStream bo = null;
		// Callback states as used here: HTTP_BEGIN before sending, HTTP_LENGTH with the entity
		// length, HTTP_UPDATE after each chunk with that chunk's byte count, HTTP_END on
		// completion, HTTP_FAIL on a non-200 status or exception, HTTP_CANCLE when isRunning
		// turned false mid-read.
		if(callBack != null){
			// Sent before the client is built, so a failure in getHttpClient or in sending still
			// follows an HTTP_BEGIN.
			callBack.onHttpCallBack(httpBean, HTTP_BEGIN, null);
		}
		try {
			// NoHttpResponseException is repeated inside filterExecuteGet; any other IOException
			// goes straight to the catch below.
			response = filterExecuteGet(getHttpClient(context), request, context);
			int httpCode = response.getStatusLine().getStatusCode();
			MLog.i(TAG, "httpGet httpCode =" + httpCode);

			if (httpCode == HttpStatus.SC_OK) {
				in = response.getEntity().getContent();
				// HttpEntity reports a negative length when the server sends none, so HTTP_LENGTH
				// may carry -1 rather than a usable total.
				long fileLength = response.getEntity().getContentLength();
				if(callBack != null){
					callBack.onHttpCallBack(httpBean, HTTP_LENGTH, fileLength);
				}
				if (in != null) {
					bo = new ByteArrayOutputStream();
					int len = -1;
					byte[] temp = new byte[BUFFER_SIZE];
					// isRunning is checked before each read, so clearing it stops the loop only
					// after the current read returns; a read blocked on the socket can wait up to
					// the 30-second socket timeout.
					while (httpBean.isRunning && (len = in.read(temp)) != -1) {
						bo.write(temp, 0, len);
						if(callBack != null){
							callBack.onHttpCallBack(httpBean, HTTP_UPDATE, len);
						}
					}
					byte[] buffer = null;
					// A cancelled transfer discards the bytes read so far and returns null, the
					// same as a failure.
					if (httpBean.isRunning) {
						buffer = bo.toByteArray();
						if (callBack != null) {
							callBack.onHttpCallBack(httpBean, HTTP_END, buffer);
						}
					} else {
						if (callBack != null) {
							callBack.onHttpCallBack(httpBean, HTTP_CANCLE, null);
						}
					}
					return buffer;
				}
			} else {
				if(callBack != null){
					callBack.onHttpCallBack(httpBean, HTTP_FAIL, httpCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.i(TAG, "httpGet Exception =" + e);
			MLog.i(TAG, "httpGet Exception =" + e.getMessage());
			if(callBack != null){
				// The payload here is the exception's stack-trace array, while a bad status sends
				// the integer code, so HTTP_FAIL receivers must handle both types.
				callBack.onHttpCallBack(httpBean, HTTP_FAIL, e.getStackTrace());
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (bo != null) {
					bo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs on every path, including after a cancel, so the connection is released even
			// when the body was only partly read.
			if (request != null) {
				request.abort();
			}
		}
		return null;
	}

	/**
	 * Convenience overloads; fields they leave unset keep whatever defaults HttpBean gives them,
	 * isRunning included.
	 */
	public static byte[] httpGet(Context context, String url) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		return httpGet(httpBean);
	}

	public static byte[] httpGet(Context context, String url, HttpCallBack callBack) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.callBack = callBack;
		return httpGet(httpBean);
	}

	public static byte[] httpGet(Context context, String url, HttpCallBack callBack, List<HeaderInfo> headerList) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.callBack = callBack;
		httpBean.headerList = headerList;
		return httpGet(httpBean);
	}

	/**
	 * Downloads a byte range into filePath starting at file offset start, so calls over adjacent
	 * ranges can fill one file in parts. Nothing is returned; success shows only through the
	 * callback, as HTTP_END.
	 */
	public static void httpGetFTP(HttpFTPBean httpFTPBean) {
		Context context = httpFTPBean.context;
		String url = httpFTPBean.url;
		List<HeaderInfo> headerList = httpFTPBean.headerList;
		HttpCallBack callBack = httpFTPBean.callBack;
		long start = httpFTPBean.start;
		long end = httpFTPBean.end;
		String savePath = httpFTPBean.filePath;

		// Keeps everything up to and including the last slash as the directory; for
		// "/data/app/a.bin" that is "/data/app/", created with its parents if missing.
		String dir = savePath.substring(0, savePath.lastIndexOf("/") + 1).trim();
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(savePath);

		MLog.i(TAG, "httpGetFTP url =" + url);

		HttpGet request = new HttpGet(url);
		if (null != headerList && headerList.size() > 0) {
			for (int i = 0; i < headerList.size(); i++) {
				request.setHeader(headerList.get(i).getName(), headerList.get(i).getValue());
			}
		}
		// HTTP ranges are inclusive at both ends, so start 0 and end 1023 request 1024 bytes.
		request.setHeader("Range", "bytes=" + start + "-" + end);
		MLog.i(TAG, "httpGetFTP Range start=" + start + "  end = " + end);

		HttpResponse response = null;
		InputStream in = null;
		RandomAccessFile randomAccessFile = null;
		if(callBack != null){
			callBack.onHttpCallBack(httpFTPBean, HTTP_BEGIN, null);
		}
		try {
			// Mode "rw" creates the file if absent and keeps existing bytes outside the written
			// region, so parts saved by other ranges survive.
			randomAccessFile = new RandomAccessFile(file, "rw");
			// Seeking before the request places a 206 body at its own offset; for example, start
			// 1024 puts the first received byte at file position 1024.
			randomAccessFile.seek(start);

			response = filterExecuteGet(getHttpClient(context), request, context);
			int httpCode = response.getStatusLine().getStatusCode();
			MLog.i(TAG, "httpGetFTP httpCode =" + httpCode);
			// A 200 as well as a 206 is accepted. A 200 carries the whole file, which is written
			// from offset 0.
			if (httpCode == HttpStatus.SC_OK || httpCode == HttpStatus.SC_PARTIAL_CONTENT) {
				if (httpCode == HttpStatus.SC_OK) {
					randomAccessFile.seek(0);
				}
				in = response.getEntity().getContent();
				long fileLength = response.getEntity().getContentLength();
				if(callBack != null){
					callBack.onHttpCallBack(httpFTPBean, HTTP_LENGTH, fileLength);
				}
				if (in != null) {
					int len = -1;
					byte[] buffer = new byte[BUFFER_SIZE];
					// Each chunk goes to disk at once, so after a cancel or failure the bytes
					// already written stay in the file.
					while (httpFTPBean.isRunning && (len = in.read(buffer)) != -1) {
						randomAccessFile.write(buffer, 0, len);
						if(callBack != null){
							callBack.onHttpCallBack(httpFTPBean, HTTP_UPDATE, len);
						}
					}
					if(httpFTPBean.isRunning){
						if (callBack != null) {
							// The payload is null because the data lives in the file, not in
							// memory.
							callBack.onHttpCallBack(httpFTPBean, HTTP_END, null);
						}
					}else{
						if(callBack != null){
							callBack.onHttpCallBack(httpFTPBean, HTTP_CANCLE, null);
						}
					}
				}
			} else {
				if(callBack != null){
					callBack.onHttpCallBack(httpFTPBean, HTTP_FAIL, httpCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.i(TAG, "httpGetFTP Exception =" + e);
			MLog.i(TAG, "httpGetFTP Exception =" + e.getMessage());
			if(callBack != null){
				callBack.onHttpCallBack(httpFTPBean, HTTP_FAIL, e.getStackTrace());
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (randomAccessFile != null) {
					randomAccessFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (request != null) {
				request.abort();
			}
		}
	}

	/**
	 * Without a callback, the caller has no way to learn whether the download succeeded.
	 */
	public static void httpGetFTP(Context context, String url, long start, long end, String savePath) {
		HttpFTPBean bean = new HttpFTPBean();
		bean.context = context;
		bean.url = url;
		bean.start = start;
		bean.end = end;
		bean.filePath = savePath;
		httpGetFTP(bean);
	}

	public static void httpGetFTP(Context context, String url, HttpCallBack callBack, long start, long end, String savePath) {
		HttpFTPBean bean = new HttpFTPBean();
		bean.context = context;
		bean.url = url;
		bean.start = start;
		bean.end = end;
		bean.callBack = callBack;
		bean.filePath = savePath;
		httpGetFTP(bean);
	}

	public static void httpGetFTP(Context context, String url, HttpCallBack callBack, List<HeaderInfo> headerList,
                                  long start, long end, String savePath) {
		HttpFTPBean bean = new HttpFTPBean();
		bean.context = context;
		bean.url = url;
		bean.start = start;
		bean.end = end;
		bean.callBack = callBack;
		bean.headerList = headerList;
		bean.filePath = savePath;
		httpGetFTP(bean);
	}

	/**
	 * Sends a full GET rather than a HEAD and aborts it in finally right after reading the
	 * headers, so the body is not consumed. Returns 0 for a non-200 status or any exception, and a
	 * negative value when the server omits the length, so anything below 1 means the size is
	 * unknown.
	 */
	public static long getUrlContentLength(final Context context, String url, List<HeaderInfo> headerList) {
		MLog.i(TAG, "getUrlContentLength url =" + url);

		HttpGet request = new HttpGet(url);
		if (null != headerList && headerList.size() > 0) {
			for (int i = 0; i < headerList.size(); i++) {
				request.setHeader(headerList.get(i).getName(), headerList.get(i).getValue());
			}
		}
		HttpResponse response = null;
		long length = 0;
		try {
			response = filterExecuteGet(getHttpClient(context), request, context);
			int httpCode = response.getStatusLine().getStatusCode();
			if (httpCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				length = entity.getContentLength();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (request != null) {
				request.abort();
			}
		}
		return length;
	}

	/**
	 * Follows the same result and callback rules as httpGet(HttpBean); it differs in building a
	 * body from postContent and in when HTTP_BEGIN fires.
	 */
	public static byte[] httpPost(HttpBean httpBean) {
		Context context = httpBean.context;
		String url = httpBean.url;
		Object postContent = httpBean.postContent;
		HttpCallBack callBack = httpBean.callBack;
		List<HeaderInfo> headerList = httpBean.headerList;

		MLog.i(TAG, "httpPost Map<String, String> url =" + url);

		HttpPost request = null;
		HttpResponse response = null;
		InputStream in = null;
		ByteArrayOutputStream bo = null;
		try {
			request = new HttpPost(url);
			if (null != headerList && headerList.size() > 0) {
				for (int i = 0; i < headerList.size(); i++) {
					request.setHeader(headerList.get(i).getName(), headerList.get(i).getValue());
				}
			}
			// A null postContent, or one that is neither a Map nor a String, sends the POST with
			// no entity.
			if (postContent != null) {
				// Map values must be Strings. Any other value type raises ClassCastException,
				// which ends in HTTP_FAIL.
				if (postContent instanceof Map) {
					Map<String, String> map = (Map<String, String>) postContent;
					List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
					String key;
					// Fields follow the map's own iteration order, so a LinkedHashMap keeps its
					// order in the encoded body; for example, {a=1, b=x y} becomes a=1&b=x+y.
					Set<String> set = map.keySet();
					for (Iterator<String> it = set.iterator(); it.hasNext();) {
						key = it.next();
						MLog.e(TAG, "----->" + key + ": " + map.get(key));
						nvps.add(new BasicNameValuePair(key, map.get(key)));
					}
					request.setEntity(new UrlEncodedFormEntity(nvps, CHARSET));
				} else if (postContent instanceof String) {
					String temp = (String) postContent;
					// getBytes() without an argument uses the platform default charset, not
					// CHARSET.
					HttpEntity entity = new ByteArrayEntity(temp.getBytes());
					request.setEntity(entity);
				}
			}

			// Fires only after the body is built, so a failure while building reports HTTP_FAIL
			// without a prior HTTP_BEGIN.
			if(callBack != null){
				callBack.onHttpCallBack(httpBean, HTTP_BEGIN, null);
			}

			// Because a POST encloses an entity, requestRetryHandler repeats it only on
			// NoHttpResponseException, as does filterExecutePost.
			response = filterExecutePost(getHttpClient(context), request, context);
			int httpCode = response.getStatusLine().getStatusCode();
			MLog.i(TAG, "httpPost httpCode =" + httpCode);

			if (httpCode == HttpStatus.SC_OK) {
				in = response.getEntity().getContent();
				long fileLength = response.getEntity().getContentLength();
				if(callBack != null){
					callBack.onHttpCallBack(httpBean, HTTP_LENGTH, fileLength);
				}
				if (in != null) {
					bo = new ByteArrayOutputStream();
					int len = -1;
					byte[] temp = new byte[BUFFER_SIZE];
					while (httpBean.isRunning && (len = in.read(temp)) != -1) {
						bo.write(temp, 0, len);
						if(callBack != null){
							callBack.onHttpCallBack(httpBean, HTTP_UPDATE, len);
						}
					}
					byte[] buffer = null;
					if (httpBean.isRunning) {
						buffer = bo.toByteArray();
						if (callBack != null) {
							callBack.onHttpCallBack(httpBean, HTTP_END, buffer);
						}
					} else {
						if(callBack != null){
							callBack.onHttpCallBack(httpBean, HTTP_CANCLE, null);
						}
					}
					return buffer;
				}
			} else {
				if(callBack != null){
					callBack.onHttpCallBack(httpBean, HTTP_FAIL, httpCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.i(TAG, "httpPost Exception =" + e);
			MLog.i(TAG, "httpPost Exception =" + e.getMessage());
			if(callBack != null){
				callBack.onHttpCallBack(httpBean, HTTP_FAIL, e.getStackTrace());
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (bo != null) {
					bo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (request != null) {
				request.abort();
			}
		}
		return null;
	}

	/**
	 * The Map and String overloads differ only in compile-time type; all of them store postContent
	 * as an Object, and the worker picks the encoding at run time.
	 */
	public static byte[] httpPost(Context context, String url, Object postContent, HttpCallBack callBack,
                                  List<HeaderInfo> headerList) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		httpBean.callBack = callBack;
		httpBean.headerList = headerList;
		return httpPost(httpBean);
	}

	public static byte[] httpPost(Context context, String url, Object postContent, HttpCallBack callBack) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		httpBean.callBack = callBack;
		return httpPost(httpBean);
	}

	public static byte[] httpPost(Context context, String url, Map<String, String> postContent) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		return httpPost(httpBean);
	}

	public static byte[] httpPost(Context context, String url, Map<String, String> postContent, HttpCallBack callBack) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		httpBean.callBack = callBack;
		return httpPost(httpBean);
	}

	public static byte[] httpPost(Context context, String url, String postContent) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		return httpPost(httpBean);
	}

	public static byte[] httpPost(Context context, String url, String postContent, HttpCallBack callBack) {
		HttpBean httpBean = new HttpBean();
		httpBean.context = context;
		httpBean.url = url;
		httpBean.postContent = postContent;
		httpBean.callBack = callBack;
		return httpPost(httpBean);
	}

	/**
	 * Each client consults this handler on an IOException during execute. executionCount counts
	 * attempts made so far, so one execute call makes at most three attempts. The order of checks
	 * matters: NoHttpResponseException is repeated for any method, a failed TLS handshake never
	 * is, and anything else is repeated only for requests without an entity, such as GET. For
	 * example, a GET that times out twice is sent a third time, and then the IOException surfaces.
	 */
	private static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler(){
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			if(executionCount >= 3){
				return false;
			}
			if (exception instanceof NoHttpResponseException) {
				return true;
			}
			if (exception instanceof SSLHandshakeException) {
				return false;
			}
			HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
			boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
			if (idempotent) {
				return true;
			}
			return false;
		}
	};
	/**
	 * exceptionCount is both the retry counter and the exit flag, since a success sets it to 4 to
	 * leave the loop. Four NoHttpResponseExceptions on the given client, with the first three
	 * logged with their repeat number, lead to one last attempt on a freshly built client. That
	 * attempt's exception, like any other IOException, propagates. With the handler's three
	 * attempts per execute, one call can send the request up to fifteen times.
	 */
	private static HttpResponse filterExecuteGet(HttpClient httpClient, HttpGet get, Context context) throws IOException {
		HttpResponse response = null;
		int exceptionCount = 0;
		while(exceptionCount < 4){
			try {
				response = httpClient.execute(get);
				exceptionCount = 4;
			} catch (NoHttpResponseException e) {
				exceptionCount++;
				if(exceptionCount < 4){
					MLog.i(TAG, "重复第" + exceptionCount + "次请求！");
				}
				if(exceptionCount == 4){
					// The fresh client comes with its own connection manager, so this attempt
					// reuses no pooled connection from the earlier ones.
					response = getHttpClient(context).execute(get);
				}
			}
		}
		return response;
	}

	/**
	 * Same loop as filterExecuteGet, applied to a POST; the entity is resent on each attempt,
	 * which works for the byte-array and form entities built in httpPost because both are
	 * repeatable.
	 */
	private static HttpResponse filterExecutePost(HttpClient httpClient, HttpPost post, Context context) throws IOException {
		HttpResponse response = null;
		int exceptionCount = 0;
		while(exceptionCount < 4){
			try {
				response = httpClient.execute(post);
				exceptionCount = 4;
			} catch (NoHttpResponseException e) {
				exceptionCount++;
				if(exceptionCount < 4){
					MLog.i(TAG, "重复第" + exceptionCount + "次请求！");
				}
				if(exceptionCount == 4){
					response = getHttpClient(context).execute(post);
				}
			}
		}
		return response;
	}


	/**
	 * Socket factory for the https scheme; it creates TLS sockets from its own SSLContext,
	 * initialised with the platform's default trust managers, instead of the keystore passed to
	 * the superclass.
	 */
	static class SSLSocketFactoryEx extends SSLSocketFactory {
		private SSLContext sslContext;

		/**
		 * The keystore only satisfies the superclass constructor; certificate trust for the
		 * sockets created here comes from sslContext.
		 */
		public SSLSocketFactoryEx(KeyStore truststore) throws Exception {
			super(truststore);
			try {
				sslContext = SSLContext.getInstance("TLS");
				// Use the platform's default trusted certificates
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Layers TLS over an already connected socket, as when tunnelling through a proxy, then
		 * checks host against the certificate with the inherited verifier, which throws on a
		 * mismatch.
		 */
		public Socket createSocket(Socket sock, String host, int port,
				boolean autoClose) throws IOException {
			Socket sslSocket = sslContext.getSocketFactory().createSocket(sock, host,
					port, autoClose);
			getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
			return sslSocket;
		}

		/**
		 * Returns an unconnected socket, which the superclass then connects in connectSocket.
		 */
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
	/**
	 * Builds a new parameter set, connection manager and client on every call; synchronized only
	 * serialises construction, since no client is shared between calls.
	 */
	private static synchronized HttpClient getHttpClient(Context context) {
		HttpParams params = new BasicHttpParams();

		// When the Wi-Fi radio is off, the system's default proxy, if any, becomes the default
		// route proxy; with Wi-Fi on, requests go direct. Reading the Wi-Fi state needs the
		// ACCESS_WIFI_STATE permission.
		boolean wifiEnabled = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
		if(!wifiEnabled){
			String proxyHost = android.net.Proxy.getDefaultHost();
			if(proxyHost != null){
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, android.net.Proxy.getDefaultPort()));
			}
		}
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, CHARSET);
		// Makes requests that carry a body send Expect: 100-continue and wait for the server's
		// reply before sending the entity.
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams.setUserAgent(params, "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
		// 30000 ms each for waiting on a pooled connection, for connecting and for each socket
		// read; a stalled read throws SocketTimeoutException after 30 seconds.
		ConnManagerParams.setTimeout(params, 30000);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		// Allows 30 connections per route and 200 in total.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(30));
		ConnManagerParams.setMaxTotalConnections(params, 200);
		HttpProtocolParams.setUseExpectContinue(params, true);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// If the TLS factory cannot be built, no https scheme is registered, so https URLs then
		// fail at execute and land in the callers' catch blocks.
		try{
			KeyStore trustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());

			SSLSocketFactoryEx socketFactory = new SSLSocketFactoryEx(
					trustStore);
			schReg.register(new Scheme("https", socketFactory, 443));
		}catch(Exception e){
			e.printStackTrace();
		}

		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient(conMgr, params);
		// Installs the shared static retry handler, so every client applies the same three-attempt
		// rule.
		defaultHttpClient.setHttpRequestRetryHandler(requestRetryHandler );
		return defaultHttpClient;
	}


}
