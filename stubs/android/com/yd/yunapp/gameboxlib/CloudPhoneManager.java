/*
 * Stand-in for the baiduyun cloud-phone SDK's (com.yd.yunapp.gameboxlib) CloudPhoneManager: grants
 * a device for a marketing token. A non-empty token gets a DeviceControl (code 1000); an empty one
 * is refused with 196612 (no device). The answer is posted to the main thread, as the SDK answers
 * after a network round trip.
 */
package com.yd.yunapp.gameboxlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class CloudPhoneManager {
    public static final int CODE_GRANTED = 1000;
    public static final int CODE_NO_DEVICE = 196612;

    private static CloudPhoneManager sInstance;
    private final Context mContext;
    private String mAppId;

    private CloudPhoneManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CloudPhoneManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CloudPhoneManager(context);
        }
        return sInstance;
    }

    public void init(String appId, String secret) {
        mAppId = appId;
        Log.e("gameboxlib", "init appId=" + appId + " secret " + (TextUtils.isEmpty(secret) ? "empty" : "set"));
    }

    public String getAppId() {
        return mAppId;
    }

    public void applyMarketingDeviceWithToken(String token, APICallback<DeviceControl> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(token)) {
                Log.e("gameboxlib", "applyMarketingDeviceWithToken refused: empty token");
                callback.onAPICallback(null, CODE_NO_DEVICE);
            } else {
                callback.onAPICallback(new DeviceControl(token), CODE_GRANTED);
            }
        });
    }
}
