/* Stand-in for the ad SDK's reward-video listener and its ad (the ad service is not served here). */
package org.mgy.april.interfaces;

public interface OnRewardVideoListener {
    void onLoad(MgRewardVideo ad);

    void onError(String error);

    void onClose();

    void onShow();

    void onClick();

    void onReward(int ecpm);

    void onPlayFinished();

    void onVideoCheckReward(String reward);

    class MgRewardVideo {
        private final String adUnitId;

        public MgRewardVideo(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public boolean isAdReady() {
            return adUnitId != null && !adUnitId.isEmpty();
        }
    }
}
