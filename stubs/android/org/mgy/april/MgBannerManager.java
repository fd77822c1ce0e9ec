/*
 * Stand-in for the ad SDK's MgBannerManager (the ad service is not served here): a load delivers a
 * plain banner view on the main thread; onMgBannerDestroy takes it away.
 */
package org.mgy.april;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.mgy.april.interfaces.OnBannerAdListener;

public class MgBannerManager {

    private static final MgBannerManager INSTANCE = new MgBannerManager();
    private TextView banner;

    public static MgBannerManager getInstance() {
        return INSTANCE;
    }

    public void loadBanner(Activity activity, String adUnitId, OnBannerAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isFinishing() || adUnitId == null || adUnitId.isEmpty()) {
                listener.onError("no banner for " + adUnitId);
                return;
            }
            banner = new TextView(activity);
            banner.setText("横幅广告 " + adUnitId);
            banner.setBackgroundColor(Color.LTGRAY);
            banner.setOnClickListener(v -> listener.onClick());
            listener.onReceived(banner);
            listener.onShow(0);
        });
    }

    public void onMgBannerDestroy() {
        if (banner != null && banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        banner = null;
    }
}
