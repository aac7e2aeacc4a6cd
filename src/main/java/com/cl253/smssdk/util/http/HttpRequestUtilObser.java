/*
 * Runs blocking HTTP GET and POST requests through Apache HttpClient and reports each request's
 * progress as events to an HttpObservable. Each entry point takes a bean from HttpState, or builds
 * one in an overload, and sets its headers. It then executes through filterExecuteGet or
 * filterExecutePost, on a client freshly built by getHttpClient. Progress goes out as HTTP_BEGIN,
 * then HTTP_LENGTH, one HTTP_UPDATE per chunk, and finally HTTP_END or HTTP_CANCLE, while a
 * rejected status or an exception yields HTTP_FAIL. The bean's isRunning flag is read between
 * chunks, so clearing it stops the transfer, and ranged downloads write into a file instead of
 * memory.
 */
package com.cl253.smssdk.util.http;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.cl253.smssdk.util.MLog;
import com.cl253.smssdk.util.http.HttpState.HeaderInfo;
import com.cl253.smssdk.util.http.HttpState.HttpBaseBean;
import com.cl253.smssdk.util.http.HttpState.HttpBean;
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
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Http请求Util类
 */
public class HttpRequestUtilObser {
	private final String TAG = HttpRequestUtilObser.class.getSimpleName();
	/**
	 * Lazily created on the first getInstance call; the constructor is public, so callers may also
	 * create their own instances.
	 */
	private static HttpRequestUtilObser mHttpRequet = null;
	private final String CHARSET = HTTP.UTF_8;
	/**
	 * Size of each read from the response stream, so every HTTP_UPDATE reports at most 1024 bytes.
	 */
	private final int BUFFER_SIZE = 1024;

	private HttpObservable mObservable = null;

	public static HttpRequestUtilObser getInstance() {
		if (mHttpRequet == null) {
			mHttpRequet = new HttpRequestUtilObser();
		}
		return mHttpRequet;
	}

	public HttpRequestUtilObser() {
		mObservable = HttpObservable.getInstance();
	}

	/**
	 * Downloads the whole body of a GET into memory and returns it only when the status is 200 and
	 * the transfer was not cancelled; otherwise it returns null after sending FAIL or CANCLE. The
	 * HttpGet is built outside the try, so a malformed URL throws to the caller with no event
	 * sent.
	 */
	public byte[] httpGet(HttpBean httpGetInfoBean) {
		final Context ctx = httpGetInfoBean.context;
		final String url = httpGetInfoBean.url;
		final List<HeaderInfo> list = httpGetInfoBean.headerList;

		MLog.i(TAG, "httpGet url =" + url);

		HttpGet httpGet = new HttpGet(url);

		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				httpGet.setHeader(list.get(i).getName(), list.get(i).getValue());
			}
		}

		InputStream inputStream = null;
		ByteArrayOutputStream os = null;
		byte[] b = null;

		notifyHttpChange(HTTP_BEGIN, null, httpGetInfoBean);

		try {
			HttpResponse localHttpResponse = filterExecuteGet(getHttpClient(ctx), httpGet, ctx);
			int httpCode = localHttpResponse.getStatusLine().getStatusCode();

			MLog.i(TAG, "httpGet httpCode =" + httpCode);

			if (httpCode == HttpStatus.SC_OK) {

				inputStream = localHttpResponse.getEntity().getContent();

				// The length is passed on as the entity gives it, which is negative when the
				// server sends none, for example with chunked encoding.
				notifyHttpChange(HTTP_LENGTH, localHttpResponse.getEntity()
						.getContentLength(), httpGetInfoBean);

				if (inputStream != null) {
					os = new ByteArrayOutputStream();

					int len = -1;
					byte[] data = new byte[BUFFER_SIZE];

					// isRunning is checked before each read, so once it is cleared at most the
					// chunk already being read is still written and reported.
					while (httpGetInfoBean.isRunning
							&& (len = inputStream.read(data)) != -1) {
						os.write(data, 0, len);
						notifyHttpChange(HTTP_UPDATE, len, httpGetInfoBean);
					}

					// A cleared flag means the buffered body is partial, so it is dropped and
					// CANCLE is sent in place of END with the bytes.
					if (httpGetInfoBean.isRunning) {
						b = os.toByteArray();
						notifyHttpChange(HTTP_END, b, httpGetInfoBean);
					} else {
						notifyHttpChange(HTTP_CANCLE, null, httpGetInfoBean);
					}
				}
			} else {
				// Any status but 200 counts as failure, with the integer code as the event payload
				// and a null return.
				notifyHttpChange(HTTP_FAIL, httpCode, httpGetInfoBean);

				return b;
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.i(TAG, "httpGet Exception =" + e);
			MLog.i(TAG, "httpGet Exception =" + e.getMessage());
			notifyHttpChange(HTTP_FAIL, e.getMessage(), httpGetInfoBean);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Aborting releases the connection even when the body was not read to its end, as
			// after a cancel or a failure.
			if (httpGet != null) {
				httpGet.abort();
			}
		}

		return b;
	}

	public byte[] httpGet(final Context ctx, final String url) {
		HttpBean httpGetInfoBean = new HttpBean();
		httpGetInfoBean.context = ctx;
		httpGetInfoBean.url = url;
		return httpGet(httpGetInfoBean);
	}

	public byte[] httpGet(final Context ctx, final String url,
			final List<HeaderInfo> list) {
		HttpBean httpGetInfoBean = new HttpBean();
		httpGetInfoBean.context = ctx;
		httpGetInfoBean.url = url;
		httpGetInfoBean.headerList = list;
		return httpGet(httpGetInfoBean);
	}

	/**
	 * Fetches the byte range start..end of a URL into filePath at offset start, so several ranges
	 * of one file can be downloaded into the same file. Nothing is returned; the outcome is known
	 * only from the END, CANCLE or FAIL event.
	 */
	public void httpGetFTP(HttpFTPBean httpFtpGetInfo) {
		final Context ctx = httpFtpGetInfo.context;
		final String url = httpFtpGetInfo.url;
		final List<HeaderInfo> list = httpFtpGetInfo.headerList;
		long start = httpFtpGetInfo.start;
		long end = httpFtpGetInfo.end;
		String filePath = httpFtpGetInfo.filePath;

		// Keeps the path up to and including the last slash, e.g. "/sdcard/a/b.apk" gives
		// "/sdcard/a/", so missing parent folders are created before the file is opened.
		String fPath = filePath.substring(0,
				filePath.lastIndexOf("/") + 1).trim();

		File dstFolder = new File(fPath);

		if (!dstFolder.exists()) {
			dstFolder.mkdirs();
		}

		File dstFile = new File(filePath);

		MLog.i(TAG, "httpGetFTP url =" + url);

		HttpGet httpGet = new HttpGet(url);

		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				httpGet.setHeader(list.get(i).getName(), list.get(i).getValue());
			}
		}

		// Both bounds are inclusive in an HTTP Range header: start 0 and end 1023 ask for 1024
		// bytes.
		httpGet.setHeader("Range", "bytes=" + start + "-" + end);
		MLog.i(TAG, "httpGetFTP Range" + " start=" + start + "  end = " + end);

		InputStream inputStream = null;
		RandomAccessFile raf = null;

		notifyHttpChange(HTTP_BEGIN, null, httpFtpGetInfo);

		try {
			// Mode "rw" creates the file when missing and does not truncate it, so bytes written
			// by other ranges are kept.
			raf = new RandomAccessFile(dstFile, "rw");
			raf.seek(start);

			HttpResponse localHttpResponse = filterExecuteGet(getHttpClient(ctx), httpGet, ctx);
			int httpCode = localHttpResponse.getStatusLine().getStatusCode();

            MLog.i(TAG, "httpGetFTP httpCode =" + httpCode);

			// A 200 reply is also accepted; it carries the whole file, which is written from
			// offset 0.
			if (httpCode == HttpStatus.SC_OK || httpCode == HttpStatus.SC_PARTIAL_CONTENT) {
				if (httpCode == HttpStatus.SC_OK) {
					raf.seek(0);
				}

				inputStream = localHttpResponse.getEntity().getContent();

				notifyHttpChange(HTTP_LENGTH, localHttpResponse.getEntity()
						.getContentLength(), httpFtpGetInfo);

				if (inputStream != null) {

					int len = -1;
					byte[] data = new byte[BUFFER_SIZE];

					while (httpFtpGetInfo.isRunning
							&& (len = inputStream.read(data)) != -1) {

						raf.write(data, 0, len);
						notifyHttpChange(HTTP_UPDATE, len, httpFtpGetInfo);

					}
					
					if (httpFtpGetInfo.isRunning) {

						// The payload is null because the data is already on disk.
						notifyHttpChange(HTTP_END, null, httpFtpGetInfo);
					} else {
						notifyHttpChange(HTTP_CANCLE, null, httpFtpGetInfo);
					}
				}
			} else {
				notifyHttpChange(HTTP_FAIL, httpCode, httpFtpGetInfo);
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
			MLog.i(TAG, "httpGetFTP Exception =" + e);
			MLog.i(TAG, "httpGetFTP Exception =" + e.getMessage());
			notifyHttpChange(HTTP_FAIL, e.getMessage(), httpFtpGetInfo);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}

				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (httpGet != null) {
				httpGet.abort();
			}
		}

	}

	public void httpGetFTP(Context ctx, String url, long start, long end, String filePath) {
		HttpFTPBean httpFtpGetInfo = new HttpFTPBean();
		httpFtpGetInfo.context = ctx;
		httpFtpGetInfo.url = url;
		httpFtpGetInfo.start = start;
		httpFtpGetInfo.end = end;
		httpFtpGetInfo.filePath = filePath;
		httpGetFTP(httpFtpGetInfo);
	}

	public void httpGetFTP(Context ctx, String url,
			List<HeaderInfo> list, long start, long end, String filePath) {
		HttpFTPBean httpFtpGetInfo = new HttpFTPBean();
		httpFtpGetInfo.context = ctx;
		httpFtpGetInfo.url = url;
		httpFtpGetInfo.start = start;
		httpFtpGetInfo.end = end;
		httpFtpGetInfo.headerList = list;
		httpFtpGetInfo.filePath = filePath;
		httpGetFTP(httpFtpGetInfo);
	}

	/**
	 * Issues a full GET only to read the Content-Length header of a 200 reply; the body is never
	 * read and the abort in finally drops the connection.
	 */
	public long getUrlContentLength(Context ctx, String url, List<HeaderInfo> list) {
		MLog.i(TAG, "getUrlContentLength url =" + url);

		HttpGet httpGet = new HttpGet(url);

		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				httpGet.setHeader(list.get(i).getName(), list.get(i).getValue());
			}
		}

		try {
			HttpResponse localHttpResponse = filterExecuteGet(getHttpClient(ctx), httpGet, ctx);
			int httpCode = localHttpResponse.getStatusLine().getStatusCode();

			if (httpCode == HttpStatus.SC_OK) {
				return localHttpResponse.getEntity().getContentLength();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpGet != null) {
				httpGet.abort();
			}
		}

		// Reached on any status other than 200 or on an exception, so 0 also stands for failure; a
		// reply without a length gives a negative value instead.
		return 0;
	}

	/**
	 * 
	 * @param httpPostInfoBean
	 *            postContent: String or Map<String, String>
	 * @return the response body, or null on failure or cancel
	 */
	public byte[] httpPost(HttpBean httpPostInfoBean) {
		final Context ctx = httpPostInfoBean.context;
		final String url = httpPostInfoBean.url;
		final Object post = httpPostInfoBean.postContent;
		final List<HeaderInfo> list = httpPostInfoBean.headerList;

		MLog.i(TAG, "httpPost Map<String, String> url =" + url);

		byte[] b = null;

		HttpPost httpost = null;

		ByteArrayOutputStream os = null;
		InputStream inputStream = null;

		// The body is built before HTTP_BEGIN is sent, so a bad URL or a failing entity lands in
		// the catch and yields FAIL without any BEGIN.
		try {
			httpost = new HttpPost(url);

			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					httpost.setHeader(list.get(i).getName(), list.get(i)
							.getValue());
				}
			}

			if (post != null) {
				if (post instanceof Map) {
					// Unchecked cast: a value that is not a String throws ClassCastException when
					// read below, which ends as a FAIL event.
					Map<String, String> map = (Map<String, String>) post;

					List<NameValuePair> params = new ArrayList<NameValuePair>();

					// 迭代键值
					Iterator<String> it = map.keySet().iterator();

					while (it.hasNext()) {

						String key = it.next();
						MLog.e(TAG, "----->" + key + ": " + map.get(key));
						params.add(new BasicNameValuePair(key, map.get(key)));
					}

					// Pairs follow the map's iteration order and are URL-encoded as UTF-8, e.g.
					// {a=1, b=x y} becomes a=1&b=x+y.
					httpost.setEntity(new UrlEncodedFormEntity(params, CHARSET));
				} else if (post instanceof String) {
					String str = (String) post;
					// getBytes() uses the platform default charset and no content type is set
					// here; a postContent of any other type sends no body at all.
					httpost.setEntity(new ByteArrayEntity(str.getBytes()));
				}
			}

			notifyHttpChange(HTTP_BEGIN, null, httpPostInfoBean);

			HttpResponse localHttpResponse = filterExecutePost(getHttpClient(ctx), httpost, ctx);
            int httpCode = localHttpResponse.getStatusLine().getStatusCode();

            MLog.i(TAG, "httpPost httpCode =" + httpCode);

			if (httpCode == HttpStatus.SC_OK) {

				inputStream = localHttpResponse.getEntity().getContent();

				notifyHttpChange(HTTP_LENGTH, localHttpResponse.getEntity()
						.getContentLength(), httpPostInfoBean);

				if (inputStream != null) {
					os = new ByteArrayOutputStream();

					int len = -1;
					byte[] data = new byte[BUFFER_SIZE];

					while (httpPostInfoBean.isRunning
							&& (len = inputStream.read(data)) != -1) {
						os.write(data, 0, len);
						notifyHttpChange(HTTP_UPDATE, len, httpPostInfoBean);
					}

					if (httpPostInfoBean.isRunning) {
						b = os.toByteArray();
						notifyHttpChange(HTTP_END, b, httpPostInfoBean);
					} else {
						notifyHttpChange(HTTP_CANCLE, null, httpPostInfoBean);
					}
				}
			} else {
				// As in httpGet, every status but 200 is a failure and returns null.
				notifyHttpChange(HTTP_FAIL, httpCode, httpPostInfoBean);

				return b;
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.i(TAG, "httpPost Exception =" + e);
			MLog.i(TAG, "httpPost Exception =" + e.getMessage());

			notifyHttpChange(HTTP_FAIL, e.getMessage(), httpPostInfoBean);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (httpost != null) {
				httpost.abort();
			}
		}

		return b;
	}

	public byte[] httpPost(Context ctx, String url, Object post, List<HeaderInfo> list) {
		HttpBean httpPostInfoBean = new HttpBean();
		httpPostInfoBean.context = ctx;
		httpPostInfoBean.url = url;
		httpPostInfoBean.postContent = post;
		httpPostInfoBean.headerList = list;
		return httpPost(httpPostInfoBean);
	}

	public byte[] httpPost(Context ctx, String url, Object post) {
		HttpBean httpPostInfoBean = new HttpBean();
		httpPostInfoBean.context = ctx;
		httpPostInfoBean.url = url;
		httpPostInfoBean.postContent = post;

		return httpPost(httpPostInfoBean);
	}

	public byte[] httpPost(Context ctx, String url, Map<String, String> post) {
		HttpBean httpPostInfoBean = new HttpBean();
		httpPostInfoBean.context = ctx;
		httpPostInfoBean.url = url;
		httpPostInfoBean.postContent = post;

		return httpPost(httpPostInfoBean);
	}

	public byte[] httpPost(Context ctx, String url, String post) {
		HttpBean httpPostInfoBean = new HttpBean();
		httpPostInfoBean.context = ctx;
		httpPostInfoBean.url = url;
		httpPostInfoBean.postContent = post;

		return httpPost(httpPostInfoBean);
	}

	/**
	 * Decides, inside the HttpClient, whether an IOException is retried: executionCount starts at
	 * 1, so attempts 1 and 2 may retry and the third failure stops.
	 */
	private HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {

		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			// 设置恢复策略，在发生异常时候将自动重试N次
			if (executionCount >= 3) {
				// 如果超过最大重试次数,那么就不要继续了
				return false;
			}
			if (exception instanceof NoHttpResponseException) {
				// 如果服务器丢掉了连接,那么就重试
				return true;
			}
			if (exception instanceof SSLHandshakeException) {
				// 不要重试SSL握手异常
				return false;
			}
			HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
			// Requests carrying an entity, such as POST, are not retried for other IO errors,
			// because resending could repeat a side effect; GET is retried.
			boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
			if (idempotent) {
				// 如果请求被认为是幂等的,那么就重试
				return true;
			}
			return false;
		}
	};

	/**
	 * @description 处理本地无法响应类的异常，重复访问 n=4（n-1次）
	 * @param httpclient
	 * @param httpGet
	 * @param context
	 * @return
	 * @throws IOException
	 */
	private HttpResponse filterExecuteGet(HttpClient httpclient,
			HttpGet httpGet, Context context) throws IOException {

		// Adds an outer retry for NoHttpResponseException on top of the client's handler. Trace:
		// failures 1 to 3 raise n to 3 and call the same client again. The fourth failure sets n
		// to 4 and makes one last call on a fresh client. That call's exceptions propagate to the
		// caller, and a success sets n to 4 to leave the loop.
		int n = 0;
		HttpResponse res = null;

		while (n < 4) {
			try {
				res = httpclient.execute(httpGet);
				n = 4;
			} catch (NoHttpResponseException e) {
				n++;
				if (n < 4) {
					MLog.i(TAG, "重复第" + n + "次请求！");
				}
				if (n == 4) {
					// A new client gets a new connection manager, so this last try does not reuse
					// any pooled connection of the first client.
					res = getHttpClient(context).execute(
							httpGet);
				}
			}

		}

		return res;
	}

	/**
	 * Same outer retry as filterExecuteGet for POST, which the handler alone would not resend
	 * after an exception other than NoHttpResponseException.
	 */
	private HttpResponse filterExecutePost(HttpClient httpClient,
			HttpPost httpost, Context context) throws IOException {

		int n = 0;
		HttpResponse res = null;

		while (n < 4) {
			try {
				res = httpClient.execute(httpost);
				n = 4;
			} catch (NoHttpResponseException e) {
				n++;
				if (n < 4) {
					MLog.i(TAG, "重复第" + n + "次请求！");
				}
				if (n == 4) {
					res = getHttpClient(context).execute(
							httpost);
				}
			}
		}

		return res;
	}

	/**
	 * Socket factory for the https scheme that takes its sockets from its own TLS SSLContext
	 * instead of the one the parent class builds from the trust store.
	 */
	private class SSLSocketFactoryEx extends SSLSocketFactory {

		private SSLContext sslContext;

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			try {
				sslContext = SSLContext.getInstance("TLS");
				// null trust managers: the platform's default trust managers verify the server chain
				sslContext.init(null, null, new SecureRandom());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Layers TLS over an already connected socket, then checks the host name against the
		 * server certificate with the parent's verifier, which throws on a mismatch so the socket
		 * is not returned.
		 */
		public Socket createSocket(Socket socket, String host, int port, boolean autoclose) throws IOException, UnknownHostException {
			Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port,autoclose);
			getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Unconnected socket for direct connections; the parent class connects it and then
			// verifies the host.
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Builds a new client on every call, with its own connection manager and parameters, so
	 * nothing is pooled between requests. Synchronized, so only one thread builds a client at a
	 * time.
	 */
	private synchronized HttpClient getHttpClient(Context ctx) {
		HttpParams params = new BasicHttpParams();

		// 设置一些基本参数

		WifiManager mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		
		// The system proxy is used only while Wi-Fi is switched off and a default proxy host is
		// set.
		if (!mWifiManager.isWifiEnabled()) {
			final String proxyHost = android.net.Proxy.getDefaultHost();
			if (proxyHost != null) {
				final int proxyPort = android.net.Proxy.getDefaultPort();
				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams.setUserAgent(
				params,
				"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) "
						+ "AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

		// 超时设置
		/* 从连接池中取连接的超时时间 */
		ConnManagerParams.setTimeout(params, 30000);
		/* 连接超时 */
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		/* 请求超时 */
		HttpConnectionParams.setSoTimeout(params, 30 * 1000); 

		// 设置最大连接数
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
		// Limits of 30 connections per route and 200 in total apply per client, and each request
		// gets its own client.
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

		/* 连接池最大连接数 */
		ConnManagerParams.setMaxTotalConnections(params, 200);
		HttpProtocolParams.setUseExpectContinue(params, true);

		// 设置我们的HttpClient支持HTTP和HTTPS两种模式
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		// If the socket factory cannot be created the https scheme is not registered, so only http
		// URLs can then be executed.
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
			schReg.register(new Scheme("https", sf, 443));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 使用线程安全的连接管理来创建HttpClient
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

		DefaultHttpClient httpClient = new DefaultHttpClient(conMgr, params);
		
		// Attaches the retry policy above; filterExecuteGet and filterExecutePost add their own
		// loop around it.
		httpClient.setHttpRequestRetryHandler(requestRetryHandler);
		
		return httpClient;
	}

	/**
	 * Event payload sent to the observable. The type of obj depends on the state. BEGIN and CANCLE
	 * carry null, LENGTH a Long and UPDATE an Integer chunk size. END carries the byte[] body, or
	 * null for file downloads, and FAIL an Integer status or the exception message.
	 */
	public static class HttpInfoBean {
		public HttpBaseBean httpBaseBean;
		public int httpState;
		public Object obj;
	}

	/**
	 * Wraps one event with the request bean it belongs to and hands it to the observable fetched
	 * in the constructor; being public, it can also be called from outside this class.
	 */
	public void notifyHttpChange(int state, Object obj, HttpBaseBean httpBaseBean) {

		HttpInfoBean httpInfoBean = new HttpInfoBean();
		httpInfoBean.httpBaseBean = httpBaseBean;
		httpInfoBean.httpState = state;
		httpInfoBean.obj = obj;

		mObservable.notifyOnChange(httpInfoBean);
	}
}
