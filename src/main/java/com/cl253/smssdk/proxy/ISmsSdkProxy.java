/*
 * Contract for the SDK implementation that UpdateHelper creates by reflection from a class loaded
 * through ProxyLoader's class loader. It covers setup with app credentials, requesting a
 * verification code (with or without extra userInfo JSON), checking a code, and two
 * String-to-String functions.
 */
package com.cl253.smssdk.proxy;

import android.content.Context;

import com.cl253.smssdk.listener.ICheckVerificationCodeCallBack;
import com.cl253.smssdk.listener.IGetVerificationCodeCallBack;

import org.json.JSONObject;

public interface ISmsSdkProxy {

    public void init(Context mContext, String APPID, String APPKEY);

    public void getVerificationCode(Context mContext, String zone, String phone, JSONObject userInfo , IGetVerificationCodeCallBack iGetVerificationCodeCallBack);
    public void getVerificationCode(Context mContext, String zone, String phone, IGetVerificationCodeCallBack iGetVerificationCodeCallBack);

    public void checkVerificationCode(Context mContext, String code, ICheckVerificationCodeCallBack iCheckVerificationCodeCallBack);
    
    
    /**
     * UpdateHelper passes outgoing request JSON text through FunctionA before posting, and
     * incoming response data through FunctionB before parsing it as JSON.
     */
    public String FunctionA(Context context , String data);
    public String FunctionB(Context context , String data);
    
}
