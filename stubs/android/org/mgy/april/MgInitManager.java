/*
 * Stand-in for the ad SDK's MgInitManager (the ad service is not served here): initSDK takes the
 * key, marks the SDK initialised (YdConfig.isInit) and answers on the main thread.
 */
package org.mgy.april;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yd.saas.ydsdk.manager.YdConfig;

import org.mgy.april.interfaces.OnSdkInitListener;

public class MgInitManager {

    private static final MgInitManager INSTANCE = new MgInitManager();

    public static MgInitManager getInstance() {
        return INSTANCE;
    }

    public void initSDK(Context context, String appKey, OnSdkInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null || appKey == null || appKey.trim().isEmpty()) {
                listener.onError("appKey is empty");
                return;
            }
            YdConfig.setInit(true);
            listener.onSuccess();
        });
    }
}
