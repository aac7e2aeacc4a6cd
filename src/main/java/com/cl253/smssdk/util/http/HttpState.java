/*
 * Holds the shared definitions for HTTP requests: integer event codes, a header name/value pair, a
 * callback interface and the request beans that callers fill in and pass to HttpRequestUtilObser.
 * HttpBaseBean carries the common request fields and the cancel flag, and its two subclasses add a
 * POST body or a byte range with a target file.
 */
package com.cl253.smssdk.util.http;

import android.content.Context;

import java.util.List;

public class HttpState {

	/**
	 * Event codes run consecutively from 4097 to 4102 and are matched by value in events.
	 */
	public static final int HTTP_BEGIN = 4097;
	public static final int HTTP_LENGTH = 4098;
	public static final int HTTP_UPDATE = 4099;
	public static final int HTTP_END = 4100;
	public static final int HTTP_FAIL = 4101;
	public static final int HTTP_CANCLE = 4102;

	public static class HeaderInfo {
		private String name;
		private String value;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	public interface HttpCallBack {
		void onHttpCallBack(HttpBaseBean httpBaseBean, int httpState, Object obj);
	}

	/**
	 * Same fields as the HttpInfoBean nested in HttpRequestUtilObser, which is the type its
	 * notifyHttpChange sends.
	 */
	public static class HttpInfoBean {
		public HttpBaseBean httpBaseBean;
		public int httpState;
		public Object obj;
	}

	public static abstract class HttpBaseBean {
		public Context context;
		public String url;
		public List<HeaderInfo> headerList;
		/**
		 * Starts true; clearing it makes a running transfer stop before its next read and report
		 * CANCLE.
		 */
		public boolean isRunning;
		public HttpCallBack callBack;
		public Object key;

		public HttpBaseBean() {
			isRunning = true;
		}
	}

	public static class HttpBean extends HttpBaseBean {
		public Object postContent;
	}

	public static class HttpFTPBean extends HttpBaseBean {
		/**
		 * Both bounds are inclusive and go into the Range header; start is also the file offset
		 * where writing begins.
		 */
		public long start;
		public long end;
		public String filePath;
	}

}
