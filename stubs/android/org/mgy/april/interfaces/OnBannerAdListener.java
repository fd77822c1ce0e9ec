/* Stand-in for the ad SDK's banner listener (the ad service is not served here). */
package org.mgy.april.interfaces;

import android.view.View;

public interface OnBannerAdListener {
    void onReceived(View view);

    void onError(String error);

    void onShow(int ecpm);

    void onClose();

    void onClick();

    void onLeftApplication();
}
