/* Stand-in for the ad SDK's interstitial listener and its ad (the ad service is not served here). */
package org.mgy.april.interfaces;

public interface OnInterstitialAdListener {
    void onLoad(MgInterstitialAd ad);

    void onError(String error);

    void onClose();

    void onShow();

    void onClick();

    void onPlayFinished();

    void onLeftApplication();

    class MgInterstitialAd {
        private final String adUnitId;

        public MgInterstitialAd(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public boolean isAdReady() {
            return adUnitId != null && !adUnitId.isEmpty();
        }
    }
}
