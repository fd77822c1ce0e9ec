/*
 * Stand-in for the baiduAPaas SDK's (com.mci.commonplaysdk) play callback, handed to BgsSdk.initPhone
 * as "sdkCallback": the stream connected or ended.
 */
package com.mci.commonplaysdk;

public interface PlaySdkCallback {
    void onConnectSuccess();

    void onDisconnected(int errorCode, String msg);
}
