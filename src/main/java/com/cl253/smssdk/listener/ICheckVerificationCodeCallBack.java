/*
 * Callback reporting whether a submitted verification code was accepted or rejected.
 */
package com.cl253.smssdk.listener;

public interface ICheckVerificationCodeCallBack {

    void onVerificationCodeCorrect();

    void onVerificationCodeError(int code, String msg);

}
