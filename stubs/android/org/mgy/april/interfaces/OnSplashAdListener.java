/*
 * Stand-in for the ad SDK's splash listener and its splash ad (the ad service is not served here).
 * A splash shows a plain view in the given container; tapping it skips the ad (onClose), destroy
 * takes it away.
 */
package org.mgy.april.interfaces;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public interface OnSplashAdListener {
    void onLoad(MgSplash splash);

    void onError(String error);

    void onShow();

    void onClick();

    void onClose();

    class MgSplash {
        private final OnSplashAdListener listener;
        private final String adUnitId;
        private View view;

        public MgSplash(String adUnitId, OnSplashAdListener listener) {
            this.adUnitId = adUnitId;
            this.listener = listener;
        }

        public boolean isAdReady() {
            return view == null && listener != null;
        }

        public void show(ViewGroup container) {
            TextView skip = new TextView(container.getContext());
            skip.setText("开屏广告 " + adUnitId + " 跳过");
            skip.setBackgroundColor(Color.WHITE);
            skip.setOnClickListener(v -> {
                destroy();
                listener.onClose();
            });
            view = skip;
            container.addView(skip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onShow();
        }

        public void destroy() {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }
}
