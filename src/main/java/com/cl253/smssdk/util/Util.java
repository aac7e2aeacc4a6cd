/*
 * Static helpers in one class: URL-encoding a path's last segment, merging public fields by
 * reflection, probing the USB connection through sysfs files, broadcasting a launcher shortcut,
 * converting numbers, serializing objects to bytes and back, hex-formatting bytes, probing for an
 * su binary, opening settings, starting a RequestAsyncTask and reading manifest meta-data. No
 * mutable state is shared; checkConnUsb falls back to checkUsbType when its own file cannot be
 * read.
 */
package com.cl253.smssdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;

import com.cl253.smssdk.util.task.RequestAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;

public final class Util {

	private static final String TAG = Util.class.getSimpleName();
	public static final int USB_CONNETCT = 1;
	public static final int USB_DIS_CONNETCT = 2;
	/**
	 * Read by checkConnUsb on API 14 and up; the two paths below are joined by checkUsbType into
	 * each power-supply entry's online file.
	 */
	private final static String highVerCheckUsb = "/sys/class/android_usb/android0/state";
	private final static String lowVerCheckUsb = "/sys/class/power_supply/";
	private final static String lowVerUsbState = "/online";

	
	/**
	 * With no slash, lastIndexOf gives -1, so head is empty and the whole string is encoded; form
	 * encoding turns "dir/a b" into "dir/a+b".
	 */
	public static String convertUrlEncode(String str) {
		if (str == null) {
			return null;
		}
		// Only the text after the last "/" is URL-encoded. The part up to and including that
		// slash is joined back unchanged.
		int lastSlash = str.lastIndexOf("/");
		
		String lastSegment = str.substring(lastSlash+1);
		if (lastSegment == null) {
			return null;
		}
		String head =str.substring(0, lastSlash + 1);
		return head+URLEncoder.encode(lastSegment);
	}
	
	
	
	public static void copyFieldsByReflection(Object target, Object source) {

		// Copies only between objects of the same runtime class. For each public field, a non-null
		// value from source fills target's field only when target's is null or "". For example,
		// {a=null, b="x"} takes {a="1", b="2"} and becomes {a="1", b="x"}.
		if (!target.getClass().equals(source.getClass())) {
			return;
		}
		Field[] fs = target.getClass().getFields();
		Object value;
		// getFields covers public fields only, inherited ones included; an exception on any field
		// is printed and ends the loop, leaving earlier fields already copied.
		try {
			for (Field f : fs) {				
				value = f.get(source);
				if (value == null) {
					continue;
				} else if (f.get(target) == null || f.get(target).equals("")) {
					f.set(target, value);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On API 14 and up, "CONFIGURED" or "CONNECTED" in the state file means connected and any
	 * other text means not connected; an unreadable file, or an older API, leaves the decision to
	 * the power-supply scan.
	 */
	public static int checkConnUsb() {
		char[] buf = new char[1024];
		String status = "";
		if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
			try {
				File file = new File(highVerCheckUsb);

				FileReader reader = new FileReader(file);

				int len = reader.read(buf);
				reader.close();
				status = new String(buf, 0, len).trim();
				if ("CONFIGURED".equals(status) || "CONNECTED".equals(status)) {
					return USB_CONNETCT;
				} else {
					return USB_DIS_CONNETCT;
				}
			} catch (IOException e) {
				return checkUsbType(buf, status);
			}
		} else {
			return checkUsbType(buf, status);
		}
	}

	/**
	 * buf and status are scratch space handed over by checkConnUsb. A missing or unlistable
	 * directory counts as not connected.
	 */
	private static int checkUsbType(char[] buf, String status) {
		File powerSupplyDir = new File(lowVerCheckUsb);
		File[] files = powerSupplyDir.listFiles();
		if (files == null) {
			return USB_DIS_CONNETCT;
		}

		for (int i = 0; i < files.length; i++) {
			String path = files[i].toString();
			// Matches "usb" anywhere in the full path, so "/sys/class/power_supply/usb" qualifies;
			// the first such entry whose online file holds 1 returns connected.
			int pos = path.indexOf("usb");

			if (pos != -1) {
				try {
					String usbPath = path + lowVerUsbState;
					File usbFile = new File(usbPath);

					if (usbFile.exists()) {
						FileReader reader = new FileReader(usbFile);
						int len1 = reader.read(buf);
						reader.close();
						status = new String(buf, 0, len1).trim();
						int usbEvent = Integer.parseInt(status);
						if (usbEvent == 1) {
							return USB_CONNETCT;
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return USB_DIS_CONNETCT;
	}

	/**
	 * Sends the launcher install-shortcut broadcast; the shortcut's own intent starts
	 * targetActivityClzz, with name as label and drawableId as icon.
	 */
	public static void createShortCut(Context context, String name, int drawableId, Class<?> targetActivityClzz) {
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 是否允许快捷方式可重复创建，true表示可重复
		shortcutIntent.putExtra("duplicate", false);

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(context, drawableId);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		/**
		 * 动作为要跳转到相应的Activity
		 */
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(context, targetActivityClzz));
		/**
		 * 发送标识安装快速启动应用程序的快捷方式
		 */
		context.sendBroadcast(shortcutIntent);
	}

	/**
	 * Converts through the decimal string, so 5L gives 5, while a value outside the int range
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public static int LongToInteger(long number) {
		return Integer.parseInt(number + "");
	}

	public static long IntegerToLong(int number) {
		return Long.parseLong(number + "");
	}

	/**
	 * Uses Java serialization; returns null when writing throws an IOException, for example when
	 * obj is not Serializable. Bytes are taken after flush so buffered data is included.
	 */
	public static byte[] ObjToByteA(Object obj) {

		byte[] by = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oo = new ObjectOutputStream(bao);
			oo.writeObject(obj);
			oo.flush();
			by = bao.toByteArray();
			oo.close();
			bao.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return by;
	}

	/**
	 * Inverse of ObjToByteA; returns null when the bytes cannot be read or name a class that is
	 * not present.
	 */
	public static Object ByteAToObj(byte[] objAry) {
		Object obj = null;
		try {
			ByteArrayInputStream bai = new ByteArrayInputStream(objAry);
			ObjectInputStream oi = new ObjectInputStream(bai);
			obj = oi.readObject();
			oi.close();
			bai.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static String bytes2HexString(byte[] b) {
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xFF keeps negative bytes in 0..255, so (byte) 0xFF gives "ff", not
			// "ffffffff"; single digits get a leading zero, so {0x0A, 0xFF} yields "0AFF".
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}

	/**
	 * 判断手机是否有root权限 PS：有些手机显示没有权限，但是应用获取到 判断手机是否存在su不错了 ，权限总能给出来
	 */
	public static boolean isRootCheckExistSu() {
		try {
			// Returns true at the first listed directory holding a file named su; any exception
			// while probing yields false.
			String[] paths = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
			for (int i = 0; i < paths.length; i++) {
				File suFile = new File(paths[i] + "su");
				if (suFile != null && suFile.exists()) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens the system Settings screen; any exception from startActivity is logged with MLog.i
	 * instead of being thrown.
	 */
	public static void SettingsActivity(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_SETTINGS);
			context.startActivity(intent);
		} catch (Exception e) {
			MLog.i(TAG, e.getMessage());
		}
	}
	
	/**
	 * 使asynctask并发执行
	 */
	@SuppressLint("InlinedApi")
	public static void executeTask(RequestAsyncTask task, Object... args) {
		// Below API 11 the plain execute call is used instead.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		} else {
			task.execute(args);
		}
	}

	/**
	 * Returns the string form of key's value from the application's manifest meta-data, or
	 * "unKnow" when the key is absent or the lookup throws; the result is logged every time.
	 */
	public static String getAndroidMeta(Context cxt, String key) {

		String meta_value = "unKnow";

		Object value = null;

		try {
			PackageManager pm = cxt.getPackageManager();

			ApplicationInfo app = pm.getApplicationInfo(cxt.getPackageName(), PackageManager.GET_META_DATA);
			value = app.metaData.get(key);

		} catch (Exception ex) {
			ex.printStackTrace();
			MLog.e("getAndroidMeta", ex.getMessage());
		}

		if (value != null) {
			meta_value = value.toString();
		} else {
			MLog.e(TAG, "Could not read meta-data from AndroidManifest.xml");
		}

		MLog.e(TAG, "meta_value =" + meta_value);
		return meta_value;
	}

}
