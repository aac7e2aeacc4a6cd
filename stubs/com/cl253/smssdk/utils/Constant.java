/*
 * Stand-in for the downloadable plug-in, which is outside this project: its version constant, read
 * by UpdateHelper.getSdkVersion through ProxyLoader.classLoader.
 */
package com.cl253.smssdk.utils;

public class Constant {

    public static String SDK_VERSION = "1.0.0";
}
