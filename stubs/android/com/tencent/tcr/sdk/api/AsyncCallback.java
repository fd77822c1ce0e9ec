/*
 * Stand-in for the txyun SDK's (com.tencent.tcr.sdk.api) AsyncCallback: the outcome of TcrSdk.init.
 */
package com.tencent.tcr.sdk.api;

public interface AsyncCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String msg);
}
