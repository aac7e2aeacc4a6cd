/*
 * Callback reporting a code request's outcome: the phone on success, or a code and message on
 * failure.
 */
package com.cl253.smssdk.listener;

public interface IGetVerificationCodeCallBack {

    void onResultSuccess(String phone);

    void onResultFail(int code, String msg);

}
