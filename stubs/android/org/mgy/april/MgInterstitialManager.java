/*
 * Stand-in for the ad SDK's MgInterstitialManager (the ad service is not served here): a load
 * delivers a ready ad; mgInterstitialShow shows it and closes it on the main thread;
 * onMgInterstitialDestroy ends what is showing.
 */
package org.mgy.april;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.mgy.april.interfaces.OnInterstitialAdListener;

public class MgInterstitialManager {

    private static final MgInterstitialManager INSTANCE = new MgInterstitialManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnInterstitialAdListener listener;

    public static MgInterstitialManager getInstance() {
        return INSTANCE;
    }

    public void loadInterstitial(Activity activity, String adUnitId, OnInterstitialAdListener listener) {
        handler.post(() -> {
            if (activity.isFinishing() || adUnitId == null || adUnitId.isEmpty()) {
                listener.onError("no interstitial for " + adUnitId);
                return;
            }
            this.listener = listener;
            listener.onLoad(new OnInterstitialAdListener.MgInterstitialAd(adUnitId));
        });
    }

    public void mgInterstitialShow() {
        OnInterstitialAdListener shown = listener;
        if (shown == null) {
            return;
        }
        handler.post(() -> {
            if (listener != shown) {
                return;
            }
            shown.onShow();
            shown.onPlayFinished();
        });
        handler.postDelayed(() -> {
            if (listener != shown) {
                return;
            }
            listener = null;
            shown.onClose();
        }, 1000);
    }

    public void onMgInterstitialDestroy() {
        listener = null;
    }
}
