/* Stand-in for the ad SDK's init listener (the ad service is not served here). */
package org.mgy.april.interfaces;

public interface OnSdkInitListener {
    void onSuccess();

    void onError(String error);
}
