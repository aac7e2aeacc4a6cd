package com.cl253.smssdk.lib.util;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

import dalvik.system.DexClassLoader;

/**
 * The loader that the plug-in's classes are reached through.
 */
public class ProxyLoader {

    /**
     * The library's own loader until load is called.
     */
    public static ClassLoader classLoader = ProxyLoader.class.getClassLoader();

    /**
     * Replaces classLoader with one over the plug-in files unzipped into the app's "lib" folder;
     * what they don't hold still comes from the library's own loader.
     */
    public static void load(Context context) {
        File dir = context.getDir("lib", Context.MODE_PRIVATE);
        File[] files = dir.listFiles();
        StringBuilder dexPath = new StringBuilder();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    // Android 14 loads no code from a writable file.
                    file.setReadOnly();
                    if (dexPath.length() > 0) {
                        dexPath.append(File.pathSeparator);
                    }
                    dexPath.append(file.getAbsolutePath());
                }
            }
        }
        classLoader = new DexClassLoader(dexPath.toString(), null, dir.getAbsolutePath(),
                ProxyLoader.class.getClassLoader());
    }
}
