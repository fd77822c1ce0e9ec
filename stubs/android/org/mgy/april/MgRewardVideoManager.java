/*
 * Stand-in for the ad SDK's MgRewardVideoManager (the ad service is not served here): a load
 * delivers a ready video; mgRewardVideoShow plays it on the main thread, gives the reward, then
 * closes; onMgBannerDestroy (the name the app calls on this manager) ends what is showing.
 */
package org.mgy.april;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.mgy.april.interfaces.OnRewardVideoListener;

public class MgRewardVideoManager {

    private static final MgRewardVideoManager INSTANCE = new MgRewardVideoManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRewardVideoListener listener;
    private String adUnitId;

    public static MgRewardVideoManager getInstance() {
        return INSTANCE;
    }

    public void loadRewardVideo(Activity activity, String adUnitId, OnRewardVideoListener listener) {
        handler.post(() -> {
            if (activity.isFinishing() || adUnitId == null || adUnitId.isEmpty()) {
                listener.onError("no reward video for " + adUnitId);
                return;
            }
            this.listener = listener;
            this.adUnitId = adUnitId;
            listener.onLoad(new OnRewardVideoListener.MgRewardVideo(adUnitId));
        });
    }

    public void mgRewardVideoShow() {
        OnRewardVideoListener shown = listener;
        if (shown == null) {
            return;
        }
        String unit = adUnitId;
        handler.post(() -> {
            if (listener == shown) {
                shown.onShow();
            }
        });
        handler.postDelayed(() -> {
            if (listener != shown) {
                return;
            }
            shown.onPlayFinished();
            shown.onVideoCheckReward(unit);
            shown.onReward(0);
            listener = null;
            shown.onClose();
        }, 1000);
    }

    public void onMgBannerDestroy() {
        listener = null;
    }
}
