/*
 * Stand-in for the baiduAPaas SDK's com.mci.commonplaysdk.BgsSdk: initPhone takes the params map
 * (sdkView, sdkCallback, uuid, width, height, bitrate, fps, ...); startPhone(token) connects a
 * non-empty token (the SdkView shows the stream, the callback hears onConnectSuccess) and refuses an
 * empty one (onDisconnected 1001). stopGame ends the stream
 * without a callback. Keys, stream config, clipboard, camera/mic, pause/resume and stop
 * are applied to this session's state (readable by getters) and logged.
 */
package com.mci.commonplaysdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.armvm.api.SdkView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every call here stays in this process: startPhone connects any non-empty token on the main
 * thread without a server round trip, and keys, clipboard text, stream settings, camera and mic
 * are only stored in fields and logged, whereas the real SDK sends them to a remote cloud phone.
 */
public class BgsSdk {
    public static final int ERROR_TOKEN = 1001;

    private static final String TAG = "BgsSdk";
    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<String> mKeys = new ArrayList<>();
    private SdkView mSdkView;
    private PlaySdkCallback mCallback;
    private int mWidth, mHeight, mBitrate, mFps;
    private String mClipboard;
    private boolean mClipboardPaste;
    private boolean mConnected, mPaused, mStopped, mCameraOpen, mMicOpen;

    public BgsSdk(Activity activity) {
        mActivity = activity;
    }

    public void initPhone(Map<String, Object> params) {
        mSdkView = (SdkView) params.get("sdkView");
        mCallback = (PlaySdkCallback) params.get("sdkCallback");
        mWidth = (Integer) params.get("width");
        mHeight = (Integer) params.get("height");
        mBitrate = (Integer) params.get("bitrate");
        mFps = (Integer) params.get("fps");
        mSdkView.attach(this);
        Log.e(TAG, "initPhone uuid=" + params.get("uuid") + " " + mWidth + "x" + mHeight + "@" + mBitrate);
    }

    public void startPhone(String token) {
        mHandler.post(() -> {
            if (TextUtils.isEmpty(token) || mActivity.isFinishing()) {
                mCallback.onDisconnected(ERROR_TOKEN, "token invalid");
                return;
            }
            mConnected = true;
            mSdkView.setBackgroundColor(Color.DKGRAY);
            mCallback.onConnectSuccess();
        });
    }

    public void setStreamConfig(int width, int height, int bitrate, int fps) {
        mWidth = width;
        mHeight = height;
        mBitrate = bitrate;
        mFps = fps;
        Log.e(TAG, "setStreamConfig " + width + "x" + height + "@" + bitrate + "/" + fps);
    }

    public void sendKeyEvent(int action, int keyCode) {
        mKeys.add(action + ":" + keyCode);
        Log.e(TAG, "sendKeyEvent " + action + ":" + keyCode);
    }

    public void copyToRemote(byte[] data, boolean paste) {
        mClipboard = new String(data, StandardCharsets.UTF_8);
        mClipboardPaste = paste;
        Log.e(TAG, "copyToRemote " + data.length + " bytes, paste=" + paste);
    }

    public void openCamera() {
        mCameraOpen = true;
    }

    public void openMic() {
        mMicOpen = true;
    }

    public void pause() {
        mPaused = true;
        Log.e(TAG, "pause");
    }

    public void resume() {
        mPaused = false;
        Log.e(TAG, "resume");
    }

    public void stopGame() {
        // Stopping on purpose is not reported as a disconnect.
        mConnected = false;
        mStopped = true;
        Log.e(TAG, "stopGame");
    }

    public List<String> getKeys() { return mKeys; }

    public int getWidth() { return mWidth; }

    public int getHeight() { return mHeight; }

    public int getBitrate() { return mBitrate; }

    public int getFps() { return mFps; }

    public String getClipboard() { return mClipboard; }

    public boolean isClipboardPaste() { return mClipboardPaste; }

    public boolean isConnected() { return mConnected; }

    public boolean isPaused() { return mPaused; }

    public boolean isStopped() { return mStopped; }

    public boolean isCameraOpen() { return mCameraOpen; }

    public boolean isMicOpen() { return mMicOpen; }
}
