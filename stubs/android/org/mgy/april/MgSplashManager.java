/*
 * Stand-in for the ad SDK's MgSplashManager (the ad service is not served here): a load delivers a
 * ready splash on the main thread; onMgSplashDestroy takes away what is showing.
 */
package org.mgy.april;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.mgy.april.interfaces.OnSplashAdListener;

public class MgSplashManager {

    private static final MgSplashManager INSTANCE = new MgSplashManager();
    private OnSplashAdListener.MgSplash splash;

    public static MgSplashManager getInstance() {
        return INSTANCE;
    }

    public void loadSplash(Activity activity, String adUnitId, int timeoutMs, OnSplashAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isFinishing() || adUnitId == null || adUnitId.isEmpty() || timeoutMs <= 0) {
                listener.onError("no splash for " + adUnitId);
                return;
            }
            splash = new OnSplashAdListener.MgSplash(adUnitId, listener);
            listener.onLoad(splash);
        });
    }

    public void onMgSplashDestroy() {
        if (splash != null) {
            splash.destroy();
            splash = null;
        }
    }
}
