/*
 * Stand-in for the txyun SDK's com.tencent.tcr.sdk.api.TcrSession: a created session reports
 * STATE_INITED; access(instanceIds) with an access token set reports STATE_CONNECTED and the phone's
 * SCREEN_CONFIG_CHANGE (false without a token); the keyboard and custom data channels take what they
 * are sent; release closes the channels and reports STATE_CLOSED. Events are posted to the main
 * thread, as the SDK delivers them.
 */
package com.tencent.tcr.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tcr.sdk.api.data.ScreenConfig;
import com.tencent.tcr.sdk.api.view.TcrRenderView;

import java.util.ArrayList;
import java.util.List;

public class TcrSession {
    public enum Event {
        STATE_INITED, STATE_CONNECTED, STATE_RECONNECTING, STATE_CLOSED, SCREEN_CONFIG_CHANGE,
        INPUT_STATE_CHANGE
    }

    public interface Observer {
        void onEvent(Event event, Object data);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Observer mObserver;
    private final String mAccessInfo;
    private final String mToken;
    private final Keyboard mKeyboard = new Keyboard();
    private final List<CustomDataChannel> mChannels = new ArrayList<>();
    private List<String> mInstanceIds;
    private TcrRenderView mRenderView;
    private boolean mConnected, mReleased;

    TcrSession(TcrSessionConfig config, String accessInfo, String token) {
        mObserver = config.observer;
        mAccessInfo = accessInfo;
        mToken = token;
        post(Event.STATE_INITED, null);
    }

    void setRenderView(TcrRenderView view) {
        mRenderView = view;
    }

    public boolean access(List<String> instanceIds, boolean isGroupControl) {
        if (mReleased || TextUtils.isEmpty(mToken) || TextUtils.isEmpty(mAccessInfo)) {
            Log.e("TcrSession", "access refused: no access token");
            return false;
        }
        mInstanceIds = new ArrayList<>(instanceIds);
        mHandler.post(() -> {
            if (mReleased) return;
            mConnected = true;
            if (mRenderView != null) mRenderView.showStream(true);
            mObserver.onEvent(Event.STATE_CONNECTED, null);
            // The screen config is fixed at 720x1280 with no rotation in this stub; the real SDK
            // reports the connected cloud phone's own screen.
            mObserver.onEvent(Event.SCREEN_CONFIG_CHANGE, new ScreenConfig(720, 1280, "0_degree"));
        });
        return true;
    }

    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    public CustomDataChannel createCustomDataChannel(int port, String type, CustomDataChannel.Observer observer) {
        CustomDataChannel channel = new CustomDataChannel(port, type);
        mChannels.add(channel);
        mHandler.post(() -> {
            if (mConnected && !mReleased) {
                observer.onConnected(port);
            } else {
                observer.onError(port, -1, "session not connected");
            }
        });
        return channel;
    }

    public void release() {
        if (mReleased) return;
        mReleased = true;
        mConnected = false;
        for (CustomDataChannel c : mChannels) c.close();
        post(Event.STATE_CLOSED, null);
    }

    private void post(Event event, Object data) {
        mHandler.post(() -> mObserver.onEvent(event, data));
    }

    public List<String> getInstanceIds() { return mInstanceIds; }

    public List<CustomDataChannel> getChannels() { return mChannels; }

    public boolean isConnected() { return mConnected; }

    public boolean isReleased() { return mReleased; }
}
