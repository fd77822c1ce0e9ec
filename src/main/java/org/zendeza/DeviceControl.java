/*
 * Declares the backend-neutral contract as abstract methods with no state or code of its own. The
 * caller starts a session with startCloudPhone, passing its activity, a container view id and an
 * ApiCallback. It then drives input, stream quality, clipboard, sensors, files and pause/resume
 * through the other methods. Events flow back through the listeners the caller registers:
 * CloudPhoneListener for stream state, ClipboardCallback for text copied on the cloud phone, and
 * SensorSamplerListener for sensor open and close requests.
 */
package org.zendeza;

import android.app.Activity;
import android.net.Uri;

import org.zendeza.event.ControlEvent;

/**
 * One cloud phone's control, whatever backend streams it: connect, keys, quality, clipboard,
 * sensors, files, pause/resume and stop. CloudPhoneManager creates the implementation.
 */
public abstract class DeviceControl {

    /** Stream events from the cloud phone, as the player screen takes them. */
    public interface CloudPhoneListener {
        void onPingUpdate(int ping);

        void onPingUpdate(int ping, int status);

        void onRequestPermission(String permission);

        void onPlayInfo(String info);

        void onTouchEventData(int action, int count, int[] ids, int[] points, float[] pressures, int width, int height);

        boolean onNoOpsTimeout(int type, long time);

        void onControlVideo(int type, int value);

        void onScreenCapture(byte[] image);

        void onCopyToRemoteRes(int result);

        void onVideoSizeChanged(int width, int height);

        void onScreenChange(int mode);

        void onCopyFromRemote(String text);

        void onOutputBright(float bright);
    }

    /** The cloud phone opens (1) or closes (0) one of its sensors. */
    public interface SensorSamplerListener {
        void onSensorSamper(int sensorType, int state);
    }

    /** Text copied on the cloud phone. */
    public interface ClipboardCallback {
        void onClipboard(String text);
    }

    /**
     * url, token, accessInfo, instanceId and uuid are all plain strings whatever the backend.
     * Connection results arrive on callback with the codes that ApiCallback lists.
     */
    public abstract void startCloudPhone(Activity activity, int containerId, ApiCallback<String> callback, String url,
            String token, String accessInfo, String instanceId, String uuid);

    public abstract void reboot();

    public abstract void pause();

    public abstract void resume();

    public abstract String getPhoneType();

    /**
     * Takes height before width, unlike sendVideoResolution on the signalling socket, which takes
     * width first.
     */
    public abstract void setVideoLevel(int height, int width, int bitrate);

    public abstract void setControlEvent(ControlEvent keyCode);

    public abstract void enableAVTrans(boolean willAV);

    public abstract void setTimeout(int timeout);

    public abstract void setCloudPhoneListener(CloudPhoneListener listener);

    public abstract void setClipboardListener(ClipboardCallback callback);

    public abstract void sendSensorInputData(int sensorType, int dataType, float... values);

    public abstract void sendSensorInputData(int sensorType, int dataType, byte[] values);

    public abstract void registerSensorSamplerListener(SensorSamplerListener listener);

    public abstract void stopGame();

    public abstract void reConnectSServer();

    public abstract void sendKeyEvent(int keyCode);

    /**
     * Unlike the one-argument form, this overload also takes an action alongside the key code.
     */
    public abstract void sendKeyEvent(int action, int keyCode);

    public abstract void pushRtc(boolean isFront);

    public abstract void pushAudio();

    public abstract void sendClipboard(String text);

    public abstract void getClipboard();

    public abstract void sendFile(Uri fileUri);

    public abstract void copyToRemote(byte[] data);

    public abstract boolean isReleased();

    public abstract void pushNv12(int index);
}
