/*
 * Adapts the baiduAPaas SDK's two connection callbacks to the player's ApiCallback. The activity
 * is read only to log whether it is finishing when the disconnect arrives.
 */
package org.zendeza;

import android.app.Activity;
import android.util.Log;

import com.mci.commonplaysdk.PlaySdkCallback;

/**
 * The baiduAPaas SDK's callback (initPhone's "sdkCallback"): connected becomes 10001 and
 * disconnected 10002 on the player's ApiCallback.
 */
public class MyPlaySdkCallback implements PlaySdkCallback {

    private static final String TAG = "MyPlaySdkCallback";
    private final Activity mActivity;
    private final ApiCallback<String> mCallback;

    public MyPlaySdkCallback(Activity activity, ApiCallback<String> callback) {
        this.mActivity = activity;
        this.mCallback = callback;
    }

    @Override
    public void onConnectSuccess() {
        Log.e(TAG, "onConnectSuccess");
        mCallback.onAPICallback("SUCCESS", 10001);
    }

    /**
     * Every disconnect reports 10002 whatever errorCode is; the SDK's code and message go only to
     * the log.
     */
    @Override
    public void onDisconnected(int errorCode, String msg) {
        Log.e(TAG, "onDisconnected " + errorCode + " " + msg + " finishing=" + mActivity.isFinishing());
        mCallback.onAPICallback("DISCONNECTED", 10002);
    }
}
