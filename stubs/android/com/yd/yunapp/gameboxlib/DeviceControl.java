/*
 * Stand-in for the baiduyun cloud-phone SDK's (com.yd.yunapp.gameboxlib) DeviceControl: one granted
 * device. startGame puts a plain view (tagged with this device) into the container and answers
 * 1001; keys, game-pad keys, quality, clipboard, sensor input, camera/mic, pause/resume and stop
 * are applied to this device's state (readable by getters) and logged.
 */
package com.yd.yunapp.gameboxlib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mci.base.bean.AVEncodeParamsBean;
import com.yd.yunapp.gameboxlib.impl.model.GameQualityInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceControl {
    public static final int CODE_STARTED = 1001;
    public static final int CODE_STOPPED = 196613;

    public interface SensorSamplerListener {
        void onSensorSamper(int sensorType, int state);
    }

    public interface PlayListener {
        void onPingUpdate(int ping);

        void onPingUpdate(int ping, int extra);

        void onScreenCapture(byte[] image);

        void onScreenChange(int mode);

        void onControlVideo(int type, int value);

        void onDecodeVideoType(int type);

        void onTouchEventData(int action, int count, int[] ids, int[] points, float[] pressures, int width, int height);

        boolean onNoOpsTimeout(int type, long time);

        void onVideoSizeChanged(int width, int height);

        void onTelphoneCall(String number);

        void onPlayInfo(String info);

        void onOutputBright(float bright);

        void onCopyToRemoteRes(int result);

        void onCopyFromRemote(String text);

        void onRequestPermission(String permission);
    }

    private static final String TAG = "gameboxlib";
    private final String mToken;
    private final List<String> mKeys = new ArrayList<>();
    private final List<String> mSensorInputs = new ArrayList<>();
    private AVEncodeParamsBean mEncodeParams;
    private SensorSamplerListener mSensorSamplerListener;
    private PlayListener mPlayListener;
    private APICallback<String> mGameCallback;
    private GamePadKey mLastGamePadKey;
    private GameQualityInfo mQuality;
    private String mClipboard;
    private boolean mStarted, mPaused, mStopped, mCameraOpen, mMicOpen;

    DeviceControl(String token) {
        mToken = token;
    }

    public void setAVEncodeParams(AVEncodeParamsBean params) {
        mEncodeParams = params;
    }

    public void registerSensorSamplerListener(SensorSamplerListener listener) {
        mSensorSamplerListener = listener;
    }

    public void setPlayListener(PlayListener listener) {
        mPlayListener = listener;
    }

    public void startGame(Activity activity, int containerId, APICallback<String> callback) {
        mGameCallback = callback;
        ViewGroup container = activity.findViewById(containerId);
        View screen = new View(activity);
        screen.setBackgroundColor(Color.DKGRAY);
        screen.setTag(this);
        container.addView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mStarted = true;
        Log.e(TAG, "startGame token=" + mToken.length() + " chars, encode=" + mEncodeParams);
        // This stub always answers CODE_STARTED one main-loop turn later and puts only a gray
        // placeholder view in the container, while the real SDK streams the remote device into it.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAPICallback("started", CODE_STARTED));
    }

    public void pause() {
        mPaused = true;
        Log.e(TAG, "pause");
    }

    public void resume() {
        mPaused = false;
        Log.e(TAG, "resume");
    }

    public void setVideoLevel(GameQualityInfo info) {
        mQuality = info;
        Log.e(TAG, "setVideoLevel " + info);
    }

    public void setGamePadKey(GamePadKey key) {
        mLastGamePadKey = key;
        Log.e(TAG, "setGamePadKey " + key);
    }

    public void sendKeyEvent(int keyCode) {
        mKeys.add(String.valueOf(keyCode));
        Log.e(TAG, "sendKeyEvent " + keyCode);
    }

    public void sendKeyEvent(int action, int keyCode) {
        mKeys.add(action + ":" + keyCode);
        Log.e(TAG, "sendKeyEvent " + action + ":" + keyCode);
    }

    public void copyToRemote(byte[] data) {
        mClipboard = new String(data, StandardCharsets.UTF_8);
        Log.e(TAG, "copyToRemote " + data.length + " bytes");
        if (mPlayListener != null) {
            // The copy result is always 0 and is reported at once here, with nothing sent to a
            // device.
            mPlayListener.onCopyToRemoteRes(0);
        }
    }

    public void sendSensorInputData(int sensorType, int dataType, float... values) {
        mSensorInputs.add(sensorType + ":" + dataType + ":" + Arrays.toString(values));
        Log.e(TAG, "sendSensorInputData " + mSensorInputs.get(mSensorInputs.size() - 1));
    }

    public void sendSensorInputData(int sensorType, int dataType, byte[] values) {
        mSensorInputs.add(sensorType + ":" + dataType + ":" + values.length + " bytes");
        Log.e(TAG, "sendSensorInputData " + mSensorInputs.get(mSensorInputs.size() - 1));
    }

    public void openCamera() {
        mCameraOpen = true;
        Log.e(TAG, "openCamera");
    }

    public void openMic() {
        mMicOpen = true;
        Log.e(TAG, "openMic");
    }

    public void stopGame() {
        mStopped = true;
        mStarted = false;
        Log.e(TAG, "stopGame");
    }

    public String getToken() { return mToken; }

    public GamePadKey getLastGamePadKey() { return mLastGamePadKey; }

    public List<String> getKeys() { return mKeys; }

    public GameQualityInfo getQuality() { return mQuality; }

    public String getClipboard() { return mClipboard; }

    public List<String> getSensorInputs() { return mSensorInputs; }

    public SensorSamplerListener getSensorSamplerListener() { return mSensorSamplerListener; }

    public boolean isStarted() { return mStarted; }

    public boolean isPaused() { return mPaused; }

    public boolean isStopped() { return mStopped; }

    public boolean isCameraOpen() { return mCameraOpen; }

    public boolean isMicOpen() { return mMicOpen; }
}
