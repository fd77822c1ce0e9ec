/*
 * Every callback writes one error-level log line under the CustomSdpObserver tag and does nothing
 * else. A failure that a subclass does not override therefore shows up only in the log.
 */
package org.zendeza;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * An SdpObserver whose callbacks only log; callers override the ones they need.
 */
public class CustomSdpObserver implements SdpObserver {

    private static final String TAG = "CustomSdpObserver";

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // Logs only the description's type, e.g. OFFER, not its SDP text; a null description logs
        // null.
        Log.e(TAG, "onCreateSuccess " + (sessionDescription != null ? sessionDescription.type : null));
    }

    @Override
    public void onSetSuccess() {
        Log.e(TAG, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e(TAG, "onCreateFailure " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.e(TAG, "onSetFailure " + error);
    }
}
