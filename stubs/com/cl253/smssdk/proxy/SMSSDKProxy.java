/*
 * Stand-in for the downloadable plug-in, which is outside this project. FunctionA / FunctionB are
 * the request and reply encoding that it shares with the update server (Base64 of the text). The
 * SMS calls are a plain stand-in: a code is made for the phone, printed as the SMS that would be
 * sent, and checked against the code last sent.
 */
package com.cl253.smssdk.proxy;

import android.content.Context;

import com.cl253.smssdk.listener.ICheckVerificationCodeCallBack;
import com.cl253.smssdk.listener.IGetVerificationCodeCallBack;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONObject;

public class SMSSDKProxy implements ISmsSdkProxy {

    /** The code in the SMS last sent, as the phone would show it. */
    public static String lastSentCode;

    @Override
    public void init(Context mContext, String APPID, String APPKEY) {
        System.out.println("SMSSDKProxy init for app " + APPID);
    }

    @Override
    public void getVerificationCode(Context mContext, String zone, String phone, JSONObject userInfo,
                                    IGetVerificationCodeCallBack iGetVerificationCodeCallBack) {
        if (phone == null || phone.length() == 0) {
            iGetVerificationCodeCallBack.onResultFail(1, "phone is empty");
            return;
        }
        lastSentCode = String.format("%06d", new SecureRandom().nextInt(1000000));
        System.out.println("SMS to +" + zone + " " + phone + ": your code is " + lastSentCode);
        iGetVerificationCodeCallBack.onResultSuccess(phone);
    }

    @Override
    public void getVerificationCode(Context mContext, String zone, String phone,
                                    IGetVerificationCodeCallBack iGetVerificationCodeCallBack) {
        getVerificationCode(mContext, zone, phone, null, iGetVerificationCodeCallBack);
    }

    @Override
    public void checkVerificationCode(Context mContext, String code,
                                      ICheckVerificationCodeCallBack iCheckVerificationCodeCallBack) {
        if (lastSentCode != null && lastSentCode.equals(code)) {
            iCheckVerificationCodeCallBack.onVerificationCodeCorrect();
        } else {
            iCheckVerificationCodeCallBack.onVerificationCodeError(2, "wrong code");
        }
    }

    @Override
    public String FunctionA(Context context, String data) {
        return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String FunctionB(Context context, String data) {
        return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
    }
}
