/*
 * Static helpers for the plugin update flow. They read the SDK version and call
 * FunctionA/FunctionB by reflection through ProxyLoader.classLoader, hash files with MD5, and
 * unzip a package that UpdateManager has marked ready. The preference keys P2 (file name) and p3
 * (ready flag) are shared with UpdateManager, which sets p3 to true only after a download's MD5
 * matches. installPendingPlugin clears both only once extraction succeeds.
 */
package com.cl253.smssdk.report;

import android.annotation.SuppressLint;
import android.content.Context;

import com.cl253.smssdk.lib.util.PrefsHelper;
import com.cl253.smssdk.lib.util.ProxyLoader;
import com.cl253.smssdk.lib.util.ZipUtils;
import com.cl253.smssdk.proxy.ISmsSdkProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class UpdateHelper {

	@SuppressLint("NewApi")
	public static String getSdkVersion() {

		// An empty result means the class or field could not be read, and UpdateManager then skips
		// the update request.
		String ret = "";
		try {
			// SDK_VERSION is read from the class supplied by ProxyLoader's loader, so the version
			// is that of the dynamically loaded code; get ignores its argument for a static field.
			Class<?> classType = ProxyLoader.classLoader.loadClass("com.cl253.smssdk.utils.Constant");
			ret = (String) classType.getField("SDK_VERSION").get(classType);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return ret;

	}
	
	
	/**
	 * Uppercase digits, so MD5 comparisons elsewhere use equalsIgnoreCase.
	 */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
		   '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

		private static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
		  // High nibble first; masking with 0xf0 before the unsigned shift keeps negative bytes in
		  // range 0 to 15, e.g. byte -1 (0xFF) gives "F" then "F".
		  sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
		  sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
		}

		/**
		 * Returns the 32-character uppercase hex MD5 of the file's contents, read in 1 KB chunks,
		 * or null on any exception such as a missing file.
		 */
		public static String fileMd5(String path) {
		byte[] buffer = new byte[1024];
		int len;
		try {
		  InputStream in = new FileInputStream(path);
		  MessageDigest digest = MessageDigest.getInstance("MD5");
		  while ((len = in.read(buffer)) > 0) {
		    digest.update(buffer, 0, len);
		  }
		  in.close();
		  return toHexString(digest.digest());
		} catch (Exception e) {
		  System.out.println("error");
		  return null;
		}
	}
  
	
	/**
	 * 解压已下载的插件包
	 */
	public static void installPendingPlugin(Context context) {
		// Acts only when P2 names a file and p3 is true; p3 defaults to true when unset, so a
		// nonempty P2 alone is enough.
		PrefsHelper prefs = PrefsHelper.getInstance(context);
		String filename = prefs.getString("P2","");
		boolean ispendingInstallPlugin =  prefs.getBoolean("p3",true);
        if(ispendingInstallPlugin && filename != null && (filename.length() != 0)){
    		String filepath = context.getFilesDir().getAbsolutePath() + File.separator + filename;
    		File file = new  File(filepath);
    		if(file.exists()){
    			try {
    				// getDir("lib") gives the app-private directory, created if absent, that
    				// receives the extracted entries.
    				ZipUtils.unzip(filepath, context.getDir("lib", Context.MODE_PRIVATE)
    			   			.getAbsolutePath());
    				// Flags are cleared and the archive deleted only after unzip returns; if it
    				// throws, P2, p3 and the file stay, so the next call tries again.
    				prefs.putBoolean("p3", false);
    				prefs.putString("P2","");
    				file.delete();
    			}  catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
	}

	@SuppressLint("NewApi")
	public static String callProxyFunctionA(Context context , String requestjson) {
		
		// Null or empty input returns an empty string without loading the proxy class.
		if(requestjson == null || requestjson.length() == 0 || "".equals(requestjson)){
			return "";
		}

		String data = "";
		try {
			// A new SMSSDKProxy is created on each call through its no-argument constructor; load
			// or instantiation failures are logged and leave data empty.
			Class<?> classType = ProxyLoader.classLoader.loadClass("com.cl253.smssdk.proxy.SMSSDKProxy");

			ISmsSdkProxy proxy = (ISmsSdkProxy) classType.newInstance();
			
			// Unchecked exceptions thrown by FunctionA are not caught here and reach the caller.
			data = proxy.FunctionA(context, requestjson);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return data;

	}

	@SuppressLint("NewApi")
	public static String callProxyFunctionB(Context context , String responsejson) {
		
		// Mirrors callProxyFunctionA with FunctionB; UpdateManager parses the result as JSON, so
		// an empty return makes that parse throw and the update stop.
		if(responsejson == null || responsejson.length() == 0 || "".equals(responsejson)){
			return "";
		}

		String data = "";
		try {
			Class<?> classType = ProxyLoader.classLoader.loadClass("com.cl253.smssdk.proxy.SMSSDKProxy");

			ISmsSdkProxy proxy = (ISmsSdkProxy) classType.newInstance();
			
			data = proxy.FunctionB(context, responsejson);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return data;

	}
}
