/*
 * Connects to one remote phone and drives its video, input, clipboard, files, camera and
 * microphone over one of several backends chosen by mType. startCloudPhone hands "baiduyun",
 * "txyun" and "baiduAPaas" to their SDK objects. Any other type gets a WebRTC peer connection,
 * signaled through CloudPhoneSocket, and the later methods treat "ggyun" as that WebRTC type. On
 * that path the socket's STUN message builds the PeerConnection, the remote offer is answered and
 * candidates are exchanged both ways, and the data channel the phone opens carries control bytes
 * in both directions. ICE state changes feed a three-phase recovery timer on a main-looper Handler
 * that ends in recovery or in a DISCONNECTED or FAILED callback. A separate camera-preview path
 * converts and rotates NV21 frames and encodes them to H.264 for an EncoderListener.
 */
package org.zendeza;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.baidu.armvm.api.SdkView;
import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.mci.base.bean.AVEncodeParamsBean;
import com.mci.commonplaysdk.BgsSdk;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.data.ScreenConfig;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.yd.yunapp.gameboxlib.APICallback;
import com.yd.yunapp.gameboxlib.GamePadKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zendeza.control.ControlMessage;
import org.zendeza.event.ControlEvent;
import org.zendeza.lib.PeerConnectionUtils;
import org.zendeza.utils.SpanReporter;
import org.zendeza.view.MySurfaceViewRenderer;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class DeviceControlImpl extends DeviceControl implements Camera.PreviewCallback {


    /**
     * Only stores the context, the backend type and the device info; nothing connects until
     * startCloudPhone runs, and the device info is only logged.
     */
    public DeviceControlImpl(Context mContext, String type, String mDeviceInfo) {
        Log.e("YYY", "DeviceControlImpl->" + mDeviceInfo);
        this.mAppContext = mContext;
        this.mType = type;
        this.mDeviceInfo = mDeviceInfo;
    }

    private static final boolean ICE_FORCE_RELAY =
            false;
    /**
     * Handed to RTCConfiguration.iceCandidatePoolSize in joinImpl for every PeerConnection built
     * there.
     */
    private static final int ICE_CANDIDATE_POOL_SIZE = 1;
    /**
     * Phase 1 wait: how long a DISCONNECTED ICE state is given to recover by itself before
     * iceRecoveryRunnable calls restartIce.
     */
    private static final long ICE_GRACE_PERIOD_MS = 5_000L;
    /**
     * Phase 2 wait: time allowed after restartIce before the runnable falls back to a full
     * signaling reconnect.
     */
    private static final long ICE_RESTART_TIMEOUT_MS = 10_000L;
    /**
     * Phase 3 wait: time allowed after the signaling reconnect before the loss is reported; with
     * no recovery, a disconnect is reported 5 + 10 + 15 = 30 s after it began.
     */
    private static final long ICE_RECONNECT_TIMEOUT_MS = 15_000L;

    /**
     * Set only from the channel the phone opens in onDataChannel; the key, clipboard and file
     * senders skip sending while it is null, and close disposes it.
     */
    DataChannel mDataChannel;
    String _url;
    String _token;
    /**
     * The local answer made in initPeerConnectionAnswer; onMessageOnline sends it again, and it is
     * cleared when the peer connection is closed for a reconnect.
     */
    SessionDescription mySessionDescription;

    /**
     * Type string from the signaling STUN message, stored in joinImpl and read only by
     * getPhoneType; signaling disconnect, stopGame and an ICE DISCONNECTED report clear it.
     */
    private String phoneType;
    /**
     * Receives every status report as a message plus code: 10001 connected, 10002 DISCONNECTED,
     * 10003 FAILED, 10004 signaling lost, 10011 KICK_STREAMING and 10022 Session_Not_Found, plus
     * screen-mode changes.
     */
    private ApiCallback<String> mCallBack;
    private String mInstanceId;
    private Context mAppContext;

    private String mDeviceInfo;
    private String mType;

    /**
     * Device handle for the "baiduyun" path, set only when applyMarketingDeviceWithToken answers
     * with code 1000; the fallback branches of several control methods forward to it when it is
     * non-null.
     */
    private com.yd.yunapp.gameboxlib.DeviceControl bDeviceControl;
    /**
     * Signaling client obtained in init from url, token and instance id; it carries SDP, ICE
     * candidates and control requests for the WebRTC path.
     */
    CloudPhoneSocket cloudPhoneSocket;
    /**
     * Bound to the main looper, so the ICE recovery phases and the delayed camera close always run
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PeerConnectionUtils mPeerConnectionUtils;
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection mPeerConnection;
    private VideoTrack videoTrack;
    DeviceControl.SensorSamplerListener sensorSamplerListener;
    /**
     * Cleared by startCloudPhone and set by close; volatile because the WebRTC observer callbacks
     * read it on the library's own threads to stop work after teardown.
     */
    private volatile boolean mClosed;

    /**
     * Created a second after the "txyun" session connects, on ports 23331 and 23332, with one
     * shared observer that only logs.
     */
    private CustomDataChannel mCustomDataChannel_23331;
    private CustomDataChannel mCustomDataChannel_23332;

    /**
     * Reason recorded when recovery starts, either "DISCONNECTED" or "FAILED";
     * reportIceDisconnected passes it to reportIceFailure to choose between the 10002 and 10003
     * callbacks.
     */
    private String iceFinalState = "DISCONNECTED";

    /**
     * True from startIceRecovery until recovery succeeds or is reported; both the runnable and
     * reportIceFailure check it, so stale posts and repeated reports do nothing.
     */
    private boolean iceRecovering = false;

    /**
     * 0 when idle, otherwise the phase that iceRecoveryRunnable will run the next time it fires.
     */
    private int iceRecoveryPhase = 0;

    // Phase 1: grace period -> restartIce; phase 2: signaling reconnect; phase 3: report failure
    private final Runnable iceRecoveryRunnable = new Runnable() {
        @Override
        public void run() {
            // A run already queued before close, or before a successful reconnect reset recovery,
            // returns here without acting.
            if (mClosed || !iceRecovering) return;

            if (iceRecoveryPhase == 1) {
                iceRecoveryPhase = 2;
                SpanReporter.setSourceComponent("ICE");
                SpanReporter.reportStage(ICE_RESTART, true, null);
                LogUtils.e(TAG, "ICE 宽限期结束，触发 restartIce");
                if (mPeerConnection != null) {
                    try {
                        mPeerConnection.restartIce();
                    } catch (Exception e) {
                        LogUtils.e(TAG, "restartIce failed: " + e.getMessage());
                    }
                }
                // Re-posts itself so phase 2 runs 10 s later, unless CONNECTED or COMPLETED
                // arrives first and resetIceRecovery removes the post.
                handler.postDelayed(this, ICE_RESTART_TIMEOUT_MS);
            } else if (iceRecoveryPhase == 2) {

                // The phase becomes 3 before the close below, so the CLOSED state that close can
                // raise in onIceConnectionChange fails its phase check there and does not report
                // early; the 15 s wait still applies.
                iceRecoveryPhase = 3;
                SpanReporter.setSourceComponent("ICE");
                SpanReporter.reportStage("ANDROID_ICE_RECONNECT", true, null);
                LogUtils.e(TAG, "ICE restart 超时，执行信令重连");
                // The old connection, its answer and its candidates are discarded before connect,
                // so joinImpl can build a fresh PeerConnection when signaling answers again.
                closePeerConnectionForReconnect();
                if (cloudPhoneSocket != null) {
                    cloudPhoneSocket.connect();
                }
                handler.postDelayed(this, ICE_RECONNECT_TIMEOUT_MS);
            } else if (iceRecoveryPhase == 3) {
                // Last phase: the loss is reported once through reportIceDisconnected, which also
                // resets recovery.
                reportIceDisconnected();
            }
        }
    };

    private MediaCodec mediaCodec;
    private ScreenConfig mScreenConfig;
    /**
     * The WebRTC video view: created by initPeerC, receives the remote video track in onAddTrack
     * and the data channel in onDataChannel, and is released by close.
     */
    private MySurfaceViewRenderer surfaceViewRenderer;
    private EncoderListener encoderListener;
    private final String TAG = "DeviceControlImpl";
    /**
     * True while the local camera is capturing; confirmCloseRunnable clears it, and the camera
     * commands set it again.
     */
    private boolean isCapturing = false;
    /**
     * The camera side currently published; a switch updates it only in the switch-done callback.
     */
    private boolean isFrontCamera = false;
    private BgsSdk bgsSdk;
    /**
     * Set by a camera 0 command and cleared by any 1 or 2 that follows within a second;
     * confirmCloseRunnable stops capture only if it is still set.
     */
    private boolean pendingClose = false;

    private SdkView mSdkView;
    /**
     * Every local candidate gathered so far, kept so onMessageOnline can send the whole list again
     * and so gathering COMPLETE can count candidates by type.
     */
    private List<IceCandidate> listicecandidates = new ArrayList<>();
    Camera mCamera;
    /**
     * The two quarter turns map to their opposites: "90_degree" renders at ROTATION_270 and
     * "270_degree" at ROTATION_90, while 0 and 180 map directly. An unknown string is logged and
     * leaves the rotation as it was; the width and height check only logs the orientation.
     */
    private void updateRotation() {

        int width = mScreenConfig.screenWidth;
        int height = mScreenConfig.screenHeight;

        if (height > width) {
            Log.e("ZZZ","竖屏竖屏竖屏竖屏竖屏");
        } else {
            Log.e("ZZZ","横屏横屏横屏横屏横屏横屏");
        }

        String degreeStr = mScreenConfig.degree;

        switch (degreeStr) {
            case "90_degree":
                mRenderView.setVideoRotation(TcrRenderView.VideoRotation.ROTATION_270);
                break;
            case "180_degree":
                mRenderView.setVideoRotation(TcrRenderView.VideoRotation.ROTATION_180);
                break;
            case "270_degree":
                mRenderView.setVideoRotation(TcrRenderView.VideoRotation.ROTATION_90);
                break;
            case "0_degree":
                mRenderView.setVideoRotation(TcrRenderView.VideoRotation.ROTATION_0);
                break;
            default:
                Log.w(TAG, "updateRotation() unknown degree=" + mScreenConfig.degree);
                break;
        }
    }

    /**
     * Drives the "txyun" session: once inited it asks for access to mInstanceId, once connected it
     * reports 10001 and opens the custom channels a second later, and each screen-config change
     * updates the render view's rotation.
     */
    private final TcrSession.Observer mSessionObserver = new TcrSession.Observer() {
        @Override
        public void onEvent(TcrSession.Event event, Object data) {
            switch (event) {
                // A false return from access is only logged; no callback reports it.
                case STATE_INITED:
                    boolean ret = mTcrSession.access(
                            ArrayUtils.asArrayList(mInstanceId), false);
                    if (!ret) {
                        Log.e("ZZZ", "连接云手机失败，请重试");
                    }
                    break;
                case STATE_CONNECTED:
                    Log.e("ZZZ","云手机连接成功");
                        // Posted 1000 ms later on the render view's queue instead of opening the
                        // channels inside the connect event.
                        mRenderView.postDelayed(() -> {
                            createCustomDataChannel();
                        }, 1000);

                    mCallBack.onAPICallback("云手机连接成功",10001);
                    break;
                case STATE_RECONNECTING:
                    Log.e("ZZZ","重连中");
                    break;
                case STATE_CLOSED:
                    Log.e("ZZZ","会话关闭");
                    break;
                case SCREEN_CONFIG_CHANGE:
                    // Kept in mScreenConfig because updateRotation reads its size and degree from
                    // that field rather than from this event.
                    mScreenConfig = (ScreenConfig) data;
                    updateRotation();
                    break;
                case INPUT_STATE_CHANGE:
                    break;
                default: {
                    Log.v(TAG, "onEvent() " + event.name() + " msg: " + data.toString());

                }
            }
        }
    };
    private static final String ICE_RESTART = "ANDROID_ICE_RESTART";


    /**
     * Both channels share one observer, so the port argument is the only way its callbacks can
     * tell them apart.
     */
    private void createCustomDataChannel() {
        CustomDataChannel.Observer  cdcObserver = new CustomDataChannel.Observer() {
            @Override
            public void onConnected(int port) {
                Log.i("ZZZ", "CustomDataChannel onConnected: " + port);
            }

            @Override
            public void onError(int port, int errorCode, String errorMsg) {
                Log.e("ZZZ", "CustomDataChannel onError: port=" + port +
                        ", code=" + errorCode + ", msg=" + errorMsg);
            }

            @Override
            public void onMessage(int port, ByteBuffer data) {
                Log.d(TAG, "CustomDataChannel onMessage: port=" + port);
            }
        };
        mCustomDataChannel_23331 = mTcrSession.createCustomDataChannel(23331,"android_broadcast", cdcObserver);
        mCustomDataChannel_23332 =  mTcrSession.createCustomDataChannel(23332,"android", cdcObserver);
    }

    @Override
    public void reboot() {
        cloudPhoneSocket.reboot();
    }

    /**
     * On "ggyun" only the received video tracks are disabled; the connection and the audio keep
     * running, so resume simply enables the same tracks again.
     */
    @Override
    public void pause() {
        if ("ggyun".equals(mType)) {
            if (mPeerConnection != null) {
                List<RtpReceiver> receivers = mPeerConnection.getReceivers();
                for (RtpReceiver receiver : receivers) {
                    if (receiver.track() != null && receiver.track().kind().equals("video")) {
                        receiver.track().setEnabled(false);
                        Log.d(TAG, "video pause");
                    }
                }
            }
        }else if("baiduAPaas".equals(mType)){
            if(bgsSdk!=null){
                bgsSdk.pause();
            }
        }else{
            if(bDeviceControl!=null){
                bDeviceControl.pause();
            }
        }
    }

    @Override
    public void resume() {
        if ("ggyun".equals(mType)) {
            if (mPeerConnection != null) {
                List<RtpReceiver> receivers = mPeerConnection.getReceivers();
                for (RtpReceiver receiver : receivers) {
                    if (receiver.track() != null && receiver.track().kind().equals("video")) {
                        receiver.track().setEnabled(true);
                        Log.d(TAG, "video resume");
                    }
                }
            }
        }else if("baiduAPaas".equals(mType)){
            if(bgsSdk!=null){
                bgsSdk.resume();
            }
        }else{
            if(bDeviceControl!=null){
                bDeviceControl.resume();
            }
        }
    }

    /**
     * Maps the "huaweix2" type from signaling to "xyzjkz"; any other or cleared type gives back
     * the initial empty value.
     */
    @Override
    public String getPhoneType() {
        String type = "";
        if ("huaweix2".equals(phoneType)) {
            type = "xyzjkz";
        }
        return type;
    }

    // 0 = close (confirmed after a delay), 1 = back camera, 2 = front camera
    private void handleCameraCommand(int pData) {
        // Both 1 and 2 share this branch; newCamera is true only for 2, the front camera.
        switch (pData) {
            case 2:
            case 1:
                boolean newCamera = pData == 2;
                Log.e("YYY", newCamera ? "前置" : "后置");
                // A camera-on command cancels any close still pending from a preceding 0, which
                // turns a 0 followed by 1 or 2 into a switch instead of a stop.
                pendingClose = false;
                handler.removeCallbacks(confirmCloseRunnable);

                // First camera command of the session: pushRtc asks for the permission and adds
                // the send-only video track.
                if (!isRun) {
                    isRun = true;
                    isCapturing = true;
                    isFrontCamera = newCamera;
                    pushRtc(isFrontCamera);
                } else {
                    // Already capturing on the requested side, so nothing changes.
                    if (isCapturing && isFrontCamera == newCamera) {
                        Log.e("YYY", "已经是目标摄像头，不切换");
                        return;
                    }

                    // switchCam toggles between the two cameras, so it is only reached when the
                    // requested side differs from the current one.
                    if (isCapturing) {
                        Log.e("YYY", "切换摄像头");
                        mPeerConnectionUtils.switchCam(new CameraVideoCapturer.CameraSwitchHandler() {
                            @Override
                            public void onCameraSwitchDone(boolean isNowFrontCamera) {
                                isFrontCamera = isNowFrontCamera;
                                Log.e("YYY", "切换完成 isFrontCamera=" + isFrontCamera);
                            }

                            @Override
                            public void onCameraSwitchError(String s) {
                                Log.e("YYY", "switchCam error: " + s);
                            }
                        });
                    } else {
                        // Capture was stopped by confirmCloseRunnable but the track still exists,
                        // so capture restarts on it without a new transceiver.
                        Log.e("YYY", "重新开启摄像头");
                        mPeerConnectionUtils.startCapture();
                        isCapturing = true;
                        isFrontCamera = newCamera;
                    }
                }
                break;
            // Example: a 0 followed by a 2 within a second sets pendingClose, then the 2 clears it
            // and removes the post, so capture continues and only switches. A 0 on its own stops
            // capture after 1000 ms.
            case 0:
                Log.e("YYY", "收到0（可能是切换前序）");
                pendingClose = true;
                handler.removeCallbacks(confirmCloseRunnable);
                handler.postDelayed(confirmCloseRunnable, 1000);
                break;
            default:
                break;
        }
    }
    /**
     * Set by the first camera command that publishes a track; later commands restart or switch
     * capture instead of calling pushRtc again.
     */
    private boolean isRun = false;
    /**
     * Set as soon as pushAudio is called, even though the track is only created in the permission
     * callback.
     */
    private boolean isAudioRun = false;

    /**
     * A 1 while no track exists (the first, or after the permission was denied) publishes the
     * microphone through pushAudio, which waits for permission. Once the track exists, 1 and 0
     * only toggle it. Other values are ignored.
     */
    private void handleMicCommand(int pData) {
        switch (pData) {
            case 1:
                Log.e("YYY","麦克风控制 1");
                if(isAudioRun && mLocalAudioTrack != null){
                    mLocalAudioTrack.setEnabled(true);
                }else{
                    // The permission request is asynchronous, so mLocalAudioTrack may still be
                    // null here and stays null if the permission is denied.
                    pushAudio();
                    isAudioRun = true;
                }
                break;
            case 0:
                Log.e("YYY","麦克风控制 0");
                if(isAudioRun && mLocalAudioTrack != null){
                    mLocalAudioTrack.setEnabled(false);
                }
                break;
        }
    }

    // Binary search for the largest message the data channel accepts
    private void binaryTestMaxSize(int low, int high) {
        // Stops once the range has narrowed to adjacent values and reports low as the largest size
        // that went through.
        if (high - low <= 1) {
            Log.d(TAG, "最大支持的消息大小: " + low + " 字节");
            return;
        }
        // Example: starting from 16384 and 262144 the first probe is 139264; success continues in
        // the upper half, an exception in the lower.
        int mid = (low + high) / 2;
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[mid]);
            DataChannel.Buffer testBuffer = new DataChannel.Buffer(byteBuffer, false);
            mDataChannel.send(testBuffer);
            Log.d(TAG, mid + " 字节 - 成功");
            binaryTestMaxSize(mid, high);
        } catch (Exception e) {
            Log.d(TAG, mid + " 字节 - 失败");
            binaryTestMaxSize(low, mid);
        }
    }

    /**
     * Probes sizes one after another on a background thread, starting at 16384 bytes and growing
     * by 1024 every 100 ms until a send throws. Example: a throw at 20480 logs 19456 as the limit.
     */
    private void testMaxMessageSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int size = 16384;
                boolean sending = true;
                while (sending) {
                    try {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[size]);
                        DataChannel.Buffer testBuffer = new DataChannel.Buffer(byteBuffer, false);
                        mDataChannel.send(testBuffer);
                        Log.d(TAG, "成功发送 " + size + " 字节");
                        size += 1024;
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Log.d(TAG, "最大消息大小约为 " + (size - 1024) + " 字节");
                        sending = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Runs 1000 ms after a 0 camera command. If no 1 or 2 arrived in the meantime, capture stops
     * but the track and its transceiver stay, so a later 1 or 2 restarts capture with
     * startCapture.
     */
    private final Runnable confirmCloseRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingClose) {
                Log.e("YYY", "确认是真正关闭摄像头");
                pendingClose = false;
                isCapturing = false;
                mPeerConnectionUtils.stopCapture();
            }
        }
    };

    /**
     * Stores the activity, container, callback and credentials and marks the instance open, then
     * branches on mType; each SDK branch returns early, and only the remaining types reach init
     * and initPeerC.
     */
    @Override
    public void startCloudPhone(Activity activity, int containerId, ApiCallback<String> callback, String url,
            String token, String accessInfo, String instanceId, String uuid) {
        this.mActivity = activity;
        this.mContainerId = containerId;
        mCallBack = callback;
        _url = url;
        _token = token;
        mClosed = false;
        this.mInstanceId = instanceId;
        Log.e(TAG, "OTel finishStartCloudPhoneSpan");
        Log.e(TAG, "mType " + mType);
        Log.e(TAG, "accessInfo " + (TextUtils.isEmpty(accessInfo) ? "empty" : "set"));
        Log.e(TAG, "uuid " + uuid);
        SpanReporter.beginCloudPhoneConnect(token, uuid, mType);
        if (mType.equals("baiduyun")) {
            com.yd.yunapp.gameboxlib.CloudPhoneManager.getInstance(activity)
                    .applyMarketingDeviceWithToken(accessInfo, (device, code) -> {
                        // On code 1000 the returned device is kept, given default encode settings
                        // and sensor forwarding, then started in the container; 196612 and 196646
                        // report DISCONNECTED with 10002, and any other code produces no callback.
                        if (1000 == code) {
                            bDeviceControl = device;
                            bDeviceControl.setAVEncodeParams(new AVEncodeParamsBean());
                            bDeviceControl.registerSensorSamplerListener(new com.yd.yunapp.gameboxlib.DeviceControl.SensorSamplerListener() {
                                @Override
                                public void onSensorSamper(int sensorType, int state) {
                                    Log.e(TAG, "bd=onSensorSamper=" + sensorType + ";" + state);
                                    sensorSamplerListener.onSensorSamper(sensorType, state);
                                }
                            });
                            bDeviceControl.startGame(activity, containerId, new APICallback<String>() {
                                @Override
                                public void onAPICallback(String msg, int resultCode) {
                                    // Maps startGame results onto this class's codes: 1001 or 1002
                                    // become SUCCESS 10001, four listed codes become DISCONNECTED
                                    // 10002, 196614 is passed through with its own code, and
                                    // anything else is dropped.
                                    if (resultCode == 1001 || resultCode == 1002) {
                                        callback.onAPICallback("SUCCESS", 10001);
                                    } else if (resultCode == 196612 || resultCode == 196646
                                            || resultCode == 196613 || resultCode == 196621) {
                                        callback.onAPICallback("DISCONNECTED", 10002);
                                    } else if (resultCode == 196614) {
                                        callback.onAPICallback("DISCONNECTED", resultCode);
                                    }
                                }
                            });
                        } else if (code == 196612) {
                            callback.onAPICallback("DISCONNECTED", 10002);
                        } else if (code == 196646) {
                            callback.onAPICallback("DISCONNECTED", 10002);
                        }
                    });
            return;
        }
        // The render view needs the session, so initTcrSession runs first; initTcrRenderView
        // returns without a view when the session could not be created.
        if (mType.equals("txyun")) {
            TcrSdk.getInstance().setAccessToken(accessInfo, token);
            initTcrSession();
            initTcrRenderView();
            return;
        }
        // The SdkView is added to the container before initPhone, which receives it through
        // params, and startPhone is then called with the token.
        if (mType.equals("baiduAPaas")) {
            bgsSdk = new BgsSdk(this.mActivity);
            mSdkView = new SdkView(this.mActivity);
            FrameLayout.LayoutParams sdkViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            myPlaySdkCallback = new MyPlaySdkCallback(this.mActivity, callback);
            FrameLayout container = this.mActivity.findViewById(this.mContainerId);
            container.addView(mSdkView, sdkViewLayoutParams);
            // Fixed stream settings of 720x1280 at 30 fps with bitrate 8192; setVideoLevel can
            // later change them through setStreamConfig.
            HashMap<String, Object> params = new HashMap<>();
            params.put("sdkView", mSdkView);
            params.put("uuid", uuid);
            params.put("width", 720);
            params.put("height", 1280);
            params.put("bitrate", 8192);
            params.put("fps", 30);
            params.put("sdkCallback", myPlaySdkCallback);
            params.put("openApiHost", "https://platform.armvm.com");
            params.put("useSdkCollectVideo", true);
            params.put("useSdkCollectAudio", true);
            Log.e(TAG, "params" + params.toString());
            Log.e(TAG, "connectToken " + (TextUtils.isEmpty(token) ? "empty" : "set"));
            bgsSdk.initPhone(params);
            bgsSdk.startPhone(token);
            return;
        }
        // init opens signaling and initPeerC only builds the renderer; the PeerConnection itself
        // is created later in joinImpl, when the STUN info message arrives.
        init();
        initPeerC();
    }

    /**
     * Without both url and token nothing connects and no callback fires; stopGame clears both for
     * "ggyun", so this then logs and returns.
     */
    private void init() {
        if (_token == null || _url == null) {
            Log.e(TAG, "非法参数");
            return;
        }

        cloudPhoneSocket = CloudPhoneSocket.getInstance(_url, _token, mInstanceId);
        cloudPhoneSocket.setStatusCallback(new CloudPhoneSocket.StatusCallback() {

            // Sends the stored local description and the whole candidate list again; after a
            // reconnect close these are null and empty.
            @Override
            public void onMessageOnline() {
                Log.e(TAG, "cloudPhoneSocket   onMessageOnline");
                cloudPhoneSocket.sendToSdpOffer(mySessionDescription);
                cloudPhoneSocket.sendToIce(listicecandidates);

            }

            // mPeerConnection must already exist from joinImpl, so the STUN info message has to
            // arrive before the offer. The offer is set first, and only its success callback
            // creates the answer.
            @Override
            public void onMessageSdpOffer(String sdp) {
                Log.e(TAG, "MMM onMessageSdpOffer");
                SpanReporter.setSourceComponent("SDP");
                SpanReporter.reportStage("SDP_PARSE_SUCCESS", true, null);
                SessionDescription remoteOffer = new SessionDescription(SessionDescription.Type.OFFER, sdp);
                mPeerConnection.setRemoteDescription(new CustomSdpObserver() {

                    @Override
                    public void onSetSuccess() {
                        Log.e(TAG, "kkk onMessageSdpOffer onSetSuccess");
                        SpanReporter.setSourceComponent("SDP");
                        SpanReporter.reportStage("REMOTE_DESCRIPTION_SET", true, null);
                        initPeerConnectionAnswer();
                    }

                    @Override
                    public void onSetFailure(String error) {
                        SpanReporter.setSourceComponent("SDP");
                        SpanReporter.reportStage("REMOTE_DESCRIPTION_SET", false, error);
                        Log.e(TAG, "kkk onSetFailure:" + error);
                    }
                }, remoteOffer);
            }

            // Applies an answer to a local offer, such as the one sent from onRenegotiationNeeded;
            // only success is logged.
            @Override
            public void onMessageSdpAnswer(String sdp) {
                Log.e(TAG, "kkk   " + sdp);
                SessionDescription remoteOffer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                mPeerConnection.setRemoteDescription(new CustomSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        Log.e(TAG, "kkk onMessageSdpAnswer onSetSuccess");
                    }
                }, remoteOffer);

            }

            // Every STUN info message builds a new PeerConnection in joinImpl and records the
            // phone type.
            @Override
            public void onMessageStunInfo(String stunIp, String turnIp, String turnAccount, String turnPassword, String mType) {
                SpanReporter.setSourceComponent("SDP");
                SpanReporter.reportStage("RTC_STUN_INFO", true, "phoneType=" + mType);
                joinImpl(stunIp, turnIp, turnAccount, turnPassword, mType);
            }


            // Each candidate is applied at once and also cached in tempIces, replacing any earlier
            // batch, so the cache can be added again after the local answer is set.
            @Override
            public void onMessageIce(List<IceCandidate> ices) {
                SpanReporter.setSourceComponent("SDP");
                SpanReporter.reportStage("ANDROID_ICE_GATHERING_COMPLETE", true, "count=" + ices.size());
                tempIces.clear();
                for (int index = 0; index < ices.size(); index++) {
                    Log.e(TAG, "ices " + ices.get(index).toString());
                    mPeerConnection.addIceCandidate(ices.get(index));
                    tempIces.add(ices.get(index));
                }
            }

            // Signaling loss ends the connect span as failed and reports 10004; it does not start
            // ICE recovery.
            @Override
            public void onDisconnect() {
                phoneType = "";
                SpanReporter.setSourceComponent("SIGNAL");
                SpanReporter.endCloudPhoneConnect(false, "AGENT_DISCONNECTED");
                mCallBack.onAPICallback("SIGNALING_DISCONNECTED", 10004);
            }

            @Override
            public void onOut() {
                SpanReporter.setSourceComponent("SIGNAL");
                SpanReporter.endCloudPhoneConnect(false, "KICK_STREAMING");
                mCallBack.onAPICallback("KICK_STREAMING", 10011);
            }

            @Override
            public void onSessionNotFound() {

                mCallBack.onAPICallback("Session_Not_Found", 10022);
            }

            @Override
            public void onRoomMessage(Object... args) {
            }

        });
        Log.e("JJJ", "cloudPhoneSocket.connect()");
        cloudPhoneSocket.connect();
    }

    /**
     * The view is created for mTcrSession and added to the container; a missing session or a null
     * view leaves no view attached.
     */
    private void initTcrRenderView() {
        if (mTcrSession == null) {
            Log.e("ZZZ","创建渲染视图必须有关联的会话");
            return;
        }
        mRenderView = TcrSdk.getInstance().createTcrRenderView(mActivity, mTcrSession,
                TcrRenderView.TcrRenderViewType.SURFACE);
        if (mRenderView == null) {
            Log.e(TAG, "mRenderView = null");
            return;
        }
        FrameLayout contentGroup = mActivity.findViewById(mContainerId);
        contentGroup.addView(mRenderView);
    }

    private TcrSession mTcrSession;
    private TcrRenderView mRenderView;

    /**
     * A null session is only logged, and the key handlers and initTcrRenderView then return early.
     */
    private void initTcrSession() {
        TcrSessionConfig config = TcrSessionConfig.builder().observer(mSessionObserver).build();
        mTcrSession = TcrSdk.getInstance().createTcrSession(config);
        if (mTcrSession == null) {
            Log.e("ZZZ", "mTcrSession = null");
            Log.e("ZZZ","创建会话失败，请检查TcrSdk是否初始化成功");
        }
    }


    /**
     * The renderer is created once per instance: it returns if the activity is finishing, the
     * container is missing or a renderer already exists, and releaseSurfaceViewRenderer clears the
     * field so a later start can build a new one.
     */
    private void initPeerC() {
        mContentGroup = mActivity.findViewById(mContainerId);
        if (mActivity == null || mActivity.isFinishing() || mContentGroup == null || surfaceViewRenderer != null) {
            return;
        }

        SpanReporter.setSourceComponent("SDP");
        SpanReporter.reportStage("SDP_PARSE_SUCCESS", true, null);
        surfaceViewRenderer = new MySurfaceViewRenderer(this.mActivity, mCallBack);
        FrameLayout.LayoutParams surfaceViewRendererlayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceViewRenderer.setLayoutParams(surfaceViewRendererlayoutParams);
        mContentGroup.addView(surfaceViewRenderer);
        // Set up with the EGL context from PeerConnectionUtils and no renderer events before any
        // track is attached.
        surfaceViewRenderer.init(PeerConnectionUtils.getEglContext(), null);
    }


    /**
     * Last batch of remote candidates from onMessageIce, added again once setLocalDescription
     * succeeds.
     */
    List<IceCandidate> tempIces = new ArrayList<>();

    private ViewGroup mContentGroup;
    private Activity mActivity;
    private boolean is_writed = false;
    private int mContainerId;
    private MyPlaySdkCallback myPlaySdkCallback;
    /**
     * One observer is shared by every PeerConnection built in joinImpl. It feeds ICE states into
     * recovery, sends each local candidate over signaling, takes the data channel the phone opens
     * and attaches the received video track to the renderer.
     */
    PeerConnection.Observer observer = new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.e(TAG, "    onSignalingChange:" + signalingState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                LogUtils.e("kkk  onIceConnectionChange:" + iceConnectionState.name());
                String iceState = iceConnectionState.name();
                boolean iceOk = "CONNECTED".equals(iceState) || "COMPLETED".equals(iceState);
                SpanReporter.setSourceComponent("ICE");
                SpanReporter.reportStage("ANDROID_ICE_CONNECTED", iceOk, iceState);

                // CONNECTED or COMPLETED ends any recovery in progress and closes the connect span
                // as successful.
                if ("CONNECTED".equals(iceState) || "COMPLETED".equals(iceState)) {
                    if (iceRecovering) {
                        resetIceRecovery();
                        SpanReporter.setSourceComponent("ICE");
                        SpanReporter.reportStage("ANDROID_ICE_RECOVERED", true, iceState);
                    }
                    SpanReporter.endCloudPhoneConnect(true, iceState);
                } else if ("DISCONNECTED".equals(iceState)) {
                    if (!iceRecovering) {
                        startIceRecovery("DISCONNECTED");
                    }
                } else if ("FAILED".equals(iceState)) {
                    handleIceFailed();
                } else if ("CLOSED".equals(iceState)) {
                    if (mClosed) {
                        resetIceRecovery();
                    } else if (iceRecoveryPhase != 3 && iceRecovering) {
                        reportIceDisconnected();
                    }
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                Log.e(TAG, "kkk  onIceConnectionReceivingChange:" + b);
            }

            // Classifies every gathered candidate by its typ field; anything not srflx or relay,
            // including "unknown", counts as host. Example: two host and one srflx give host=2,
            // srflx=1, relay=0, and the stage counts as successful because at least one non-host
            // candidate exists.
            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.e(TAG, "kkk   onIceGatheringChange:" + iceGatheringState);
                if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                    int host = 0, srflx = 0, relay = 0;
                    for (IceCandidate c : listicecandidates) {
                        String t = getCandidateType(c.sdp);
                        if ("srflx".equals(t)) srflx++;
                        else if ("relay".equals(t)) relay++;
                        else host++;
                    }
                    LogUtils.e(TAG, "ICE gathering COMPLETE -> host=" + host + ", srflx=" + srflx + ", relay=" + relay);
                    SpanReporter.setSourceComponent("ICE");
                    SpanReporter.reportStage("ANDROID_ICE_GATHERING_COMPLETE", srflx > 0 || relay > 0,
                            "host=" + host + ", srflx=" + srflx + ", relay=" + relay);
                }
            }

            // Each candidate is sent on its own as soon as it appears, and also added to
            // listicecandidates for the full list sent again in onMessageOnline.
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                String candidateType = getCandidateType(iceCandidate.sdp);
                SpanReporter.setSourceComponent("ICE");
                SpanReporter.addEvent("ICE_CANDIDATE", iceCandidate.toString());
                listicecandidates.add(iceCandidate);
                Log.e(TAG, "kkk onIceCandidate:" + iceCandidate);
                Log.e(TAG, "kkk onIceCandidate type=" + candidateType + " count=" + listicecandidates.size());
                List<IceCandidate> iceCandidates = new ArrayList<>();
                iceCandidates.add(iceCandidate);
                cloudPhoneSocket.sendToIce(iceCandidates);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

                Log.e(TAG, "kkk onIceCandidatesRemoved");
            }

            // The stream from the remote side is added back onto the same connection.
            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.e(TAG, "kkk onAddStream :" + mediaStream.getId());
                mPeerConnection.addStream(mediaStream);
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                Log.e(TAG, "kkk onRemoveStream :" + mediaStream.getId());
            }

            // Ignored after close or when no renderer exists; otherwise the channel becomes
            // mDataChannel and the renderer gets it as well.
            @Override
            public void onDataChannel(DataChannel dataChannel) {
                MySurfaceViewRenderer renderer = surfaceViewRenderer;
                if (mClosed || renderer == null) {
                    return;
                }
                Log.e("YYY", "kkk onDataChannel :" + dataChannel.label());
                mDataChannel = dataChannel;
                renderer.setDataChannel(dataChannel);
                dataChannel.registerObserver(new DataChannel.Observer() {
                    @Override
                    public void onBufferedAmountChange(long l) {
                        Log.e(TAG, "kkk onDataChannel onBufferedAmountChange:" + l);
                    }

                    @Override
                    public void onStateChange() {
                        Log.e(TAG, "kkk onDataChannel onStateChange:");
                    }

                    @Override
                    public void onMessage(DataChannel.Buffer buffer) {
                        try {
                            // The remaining bytes are copied out so data[0] is the command and
                            // data[1] its argument; a message shorter than two bytes throws here
                            // and is dropped by the catch below.
                            byte[] data = new byte[buffer.data.remaining()];
                            buffer.data.get(data);
                            Log.e("YYY", "onMessage=" + data[0] + "->" + data[1]);
                            // First byte is the command type, the rest is its payload
                            switch (data[0]) {
                                case 50:
                                    handleCameraCommand(data[1]);
                                    break;
                                // The second byte is passed to mCallBack.onScreenChange as the
                                // screen mode.
                                case 51:
                                    int mode = data[1];
                                    mCallBack.onScreenChange(mode);
                                    break;
                                // The command byte is removed and the rest decoded as text;
                                // without a listener the text is discarded.
                                case 60:
                                    if (clipboardCallback != null) {
                                        byte[] raw = ArrayUtils.remove(data, 0);
                                        String p = ConvertUtils.bytes2String(raw);
                                        clipboardCallback.onClipboard(p);
                                    }
                                    break;
                                case 56:
                                    handleMicCommand(data[1]);
                                    break;
                            }

                        } catch (Exception e) {
                            Log.e("DeviceControlImpl", "------>" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Adding a transceiver in pushRtc or pushAudio leads here; the new offer is set
            // locally and sent over signaling, and its answer comes back through
            // onMessageSdpAnswer.
            @Override
            public void onRenegotiationNeeded() {
                Log.d(TAG, "Renegotiation needed - creating new offer");

                mPeerConnection.createOffer(new CustomSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        if (sessionDescription.type == SessionDescription.Type.OFFER) {
                            mPeerConnection.setLocalDescription(new CustomSdpObserver(), sessionDescription);
                            cloudPhoneSocket.sendToSdpOffer(sessionDescription);
                            Log.d(TAG, "New offer sent with updated tracks");
                        }
                    }

                    @Override
                    public void onCreateFailure(String error) {
                        Log.e(TAG, "Failed to create new offer: " + error);
                    }
                }, new MediaConstraints());


            }

            @Override
            public void onTrack(RtpTransceiver rtpTransceiver) {
                try {
                    if (mClosed) return;
                    Log.e(TAG, "onTrack:" + rtpTransceiver.getMediaType());
                } catch (Exception e) {
                    LogUtils.e(TAG, "onTrack ignored: " + e.getMessage());
                }
            }

            // Only a video track is kept, in videoTrack, so releaseSurfaceViewRenderer can remove
            // the renderer sink later; exceptions are logged and ignored.
            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                try {
                    if (mClosed) return;
                    MediaStreamTrack mediaStreamTrack = rtpReceiver.track();
                    if (mediaStreamTrack == null) return;
                    Log.e(TAG, "kkk onAddTrack:" + mediaStreamTrack + ";" + mediaStreams.length + ";" + mediaStreamTrack.id() + ";" + mediaStreamTrack.state());
                    if ("video".equals(mediaStreamTrack.kind())) {
                        videoTrack = (VideoTrack) rtpReceiver.track();
                        SpanReporter.setSourceComponent("SIGNAL");
                        SpanReporter.reportStage("RTP_RECEIVER_READY", true, "kind=" + mediaStreamTrack.kind());
                        if (surfaceViewRenderer != null) {
                            videoTrack.addSink(surfaceViewRenderer);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "onAddTrack ignored: " + e.getMessage());
                }
            }
        };

    /**
     * Builds the PeerConnection from the signaling STUN and TURN info, replacing the factory and
     * utilities each time, including after a signaling reconnect.
     */
    private void joinImpl(String stunIp, String turnIp, String account, String password, String type) {
        mPeerConnectionUtils = new PeerConnectionUtils();
        peerConnectionFactory = mPeerConnectionUtils.getmPeerConnectionFactory(this.mActivity);

        // A missing scheme is added: "host:3478" becomes "stun:host:3478", while a value that
        // already starts with "stun:" or "turn:" is kept as is.
        String stunUrl = stunIp.startsWith("stun:") ? stunIp : "stun:" + stunIp;
        String turnUrl = turnIp.startsWith("turn:") ? turnIp : "turn:" + turnIp;
        LogUtils.e(TAG, "ICE urls -> " + ArrayUtils.asArrayList(stunUrl, turnUrl));

        PeerConnection.IceServer iceServer = PeerConnection.IceServer
                .builder(ArrayUtils.asArrayList(stunUrl, turnUrl))
                .setUsername(account)
                .setPassword(password)
                .createIceServer();
        // Both URLs share one IceServer, so the TURN account and password are attached to the STUN
        // entry too.
        List<PeerConnection.IceServer> iceServers = ArrayUtils.asArrayList(iceServer);
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);

        rtcConfig.iceCandidatePoolSize = ICE_CANDIDATE_POOL_SIZE;

        // A null connection is only reported as a failed stage; the phone type is stored either
        // way.
        mPeerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, observer);
        SpanReporter.setSourceComponent("SDP");
        SpanReporter.reportStage("RTC_PEER_CONNECTION", mPeerConnection != null,
                mPeerConnection == null ? "createPeerConnection returned null" : "");
        this.phoneType = type;
    }

    /**
     * Creates the answer to the remote offer with audio and video receive enabled, stores it, sets
     * it locally and sends it over signaling.
     */
    private void initPeerConnectionAnswer() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        mPeerConnection.createAnswer(new CustomSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                SpanReporter.setSourceComponent("SDP");
                SpanReporter.reportStage("RTC_PEER_ANSWER", true, null);

                // Stored before the local set, so onMessageOnline can send it again even if
                // setLocalDescription has not finished.
                mySessionDescription = sdp;
                mPeerConnection.setLocalDescription(new CustomSdpObserver() {

                    @Override
                    public void onCreateFailure(String error) {

                        Log.e(TAG, "kkk   createAnswer onCreateFailure:" + error);
                    }

                    @Override
                    public void onSetSuccess() {
                        Log.e(TAG, "kkk   createAnswer  success");
                        // Candidates that arrived before the descriptions were in place are added
                        // again from the cache once the local answer is set.
                        if (!tempIces.isEmpty()) {
                            Log.e(TAG, "kkk   mPeerConnection  onSetSuccess 中addIceCandidate，使用缓存的ices");
                            for (int index = 0; index < tempIces.size(); index++) {
                                mPeerConnection.addIceCandidate(tempIces.get(index));
                            }
                        }
                    }

                    @Override
                    public void onCreateSuccess(SessionDescription description) {
                        Log.e(TAG, "kkk   createAnswer onCreateSuccess:" + description.description);
                    }

                    @Override
                    public void onSetFailure(String error) {
                        Log.e(TAG, "kkk   createAnswer onSetFailure:" + error);
                    }
                }, mySessionDescription);
                // Sent right after setLocalDescription is started, without waiting for its result.
                cloudPhoneSocket.sendToSdpAnswer(sdp);
                SpanReporter.addEvent("SDP_ANSWER", null);
            }
        }, constraints);
    }

    /**
     * On "ggyun" the order of the two values follows the renderer's shape. Example: (1280, 720, b)
     * on a portrait view sends 1280 then 720, and on a landscape view 720 then 1280.
     */
    @Override
    public void setVideoLevel(int height, int width, int bitrate) {

        if (mType.equals("ggyun")) {
            if (surfaceViewRenderer == null) {
                Log.e("DeviceControlImpl", "setVideoLevel ignored: surfaceViewRenderer is null");
                return;
            }
            int mWidth = surfaceViewRenderer.getWidth();
            int mHeight = surfaceViewRenderer.getHeight();
            if (mWidth < mHeight) {
                this.cloudPhoneSocket.sendVideoResolution(height, width, bitrate);
            } else {
                this.cloudPhoneSocket.sendVideoResolution(width, height, bitrate);
            }
        } else if (mType.equals("baiduyun")) {
            com.yd.yunapp.gameboxlib.impl.model.GameQualityInfo bdQualityInfo = new com.yd.yunapp.gameboxlib.impl.model.GameQualityInfo();
            bdQualityInfo.setBitRate(bitrate);
            bdQualityInfo.setWidth(width);
            bdQualityInfo.setHeight(height);
            bDeviceControl.setVideoLevel(bdQualityInfo);
        } else if (mType.equals("baiduAPaas")) {
            // The frame rate is fixed at 30 for this backend.
            bgsSdk.setStreamConfig(width,height,bitrate,30);

        }

    }

    // Keys 111/112/113 map to back, home and menu on each backend
    @Override
    public void setControlEvent(ControlEvent keyCode) {
        // On "ggyun" each key is injected as a down and then an up event over the data channel.
        if ("ggyun".equals(mType)) {
            switch (keyCode.getKey()) {
                case 111:
                    sendKeyCodeEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    sendKeyCodeEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                    break;
                case 112:
                    sendKeyCodeEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
                    sendKeyCodeEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
                    break;
                case 113:
                    sendKeyCodeEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH);
                    sendKeyCodeEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_APP_SWITCH);
                    break;
            }
        } else if ("baiduyun".equals(mType)) {
            switch (keyCode.getKey()) {
                case 111:
                    bDeviceControl.setGamePadKey(GamePadKey.GAMEPAD_BACK);
                    break;
                case 112:
                    bDeviceControl.setGamePadKey(GamePadKey.GAMEPAD_HOME);
                    break;
                case 113:
                    bDeviceControl.setGamePadKey(GamePadKey.GAMEPAD_MENU);
                    break;
            }
        } else if ("baiduAPaas".equals(mType)) {
            // "baiduAPaas" sends the raw codes 158, 172 and 139 for 111, 112 and 113, the same
            // codes the "txyun" key handlers press and release below.
            switch (keyCode.getKey()) {
                case 111:
                    bgsSdk.sendKeyEvent(-1,158);

                    break;
                case 112:
                    bgsSdk.sendKeyEvent(-1,172);
                    break;
                case 113:
                    bgsSdk.sendKeyEvent(-1,139);
                    break;
            }
        } else if ("txyun".equals(mType)) {
            switch (keyCode.getKey()) {
                case 111:
                    onBackKeyPressed();
                    break;
                case 112:
                    onHomeKeyPressed();
                    break;
                case 113:
                    onMenuKeyPressed();
                    break;
            }
        }
    }

    /**
     * Each of these three handlers sends one raw code as a press followed by a release, and does
     * nothing without a session.
     */
    private void onMenuKeyPressed() {
        if (mTcrSession == null) {
            Log.e(TAG, "mTcrSession = null");
            return;
        }
        mTcrSession.getKeyboard().onKeyboard(139, true);
        mTcrSession.getKeyboard().onKeyboard(139, false);
    }

    private void onBackKeyPressed() {
        if (mTcrSession == null) {
            Log.e(TAG, "mTcrSession = null");
            return;
        }
        mTcrSession.getKeyboard().onKeyboard(158, true);
        mTcrSession.getKeyboard().onKeyboard(158, false);
    }

    private void onHomeKeyPressed() {
        if (mTcrSession == null) {
            Log.e(TAG, "mTcrSession = null");
            return;
        }
        mTcrSession.getKeyboard().onKeyboard(172, true);
        mTcrSession.getKeyboard().onKeyboard(172, false);
    }

    /**
     * Builds an inject-keycode message, reads it whole into one array sized by available() and
     * sends it as a non-binary buffer; with no channel the message is built and discarded, and an
     * IOException is rethrown unchecked.
     */
    private void sendKeyCodeEvent(int action, int keyCode) {
        InputStream data = ControlMessage.createInjectKeycode(action, keyCode, 0, 0).toInputStream();

        if (data != null) {
            try {
                byte[] byteArray = new byte[data.available()];
                data.read(byteArray);
                ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
                if (mDataChannel != null) {
                    mDataChannel.send(new DataChannel.Buffer(byteBuffer, false));
                }
                data.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void enableAVTrans(boolean willAV) {
        if (cloudPhoneSocket != null) {
            cloudPhoneSocket.enableAVTrans(willAV);
        }
    }

    /**
     * Applies to the "ggyun" signaling socket only; the other types ignore the timeout.
     */
    @Override
    public void setTimeout(int timeout) {
        if ("ggyun".equals(mType)) {
            cloudPhoneSocket.setTimeout(timeout);
        }
    }

    /**
     * Has an effect only once the "baiduyun" device exists, so it must be called after
     * startCloudPhone has obtained it. Ten play events are forwarded unchanged, the others are
     * dropped, and onNoOpsTimeout answers false.
     */
    @Override
    public void setCloudPhoneListener(DeviceControl.CloudPhoneListener listener) {
        if (bDeviceControl != null) {
            bDeviceControl.setPlayListener(new com.yd.yunapp.gameboxlib.DeviceControl.PlayListener() {
                @Override
                public void onPingUpdate(int ping) {
                    listener.onPingUpdate(ping);
                }

                @Override
                public void onPingUpdate(int ping, int extra) {
                    listener.onPingUpdate(ping, extra);
                }

                @Override
                public void onScreenCapture(byte[] image) {
                }

                @Override
                public void onScreenChange(int mode) {
                    listener.onScreenChange(mode);
                }


                @Override
                public void onControlVideo(int type, int value) {
                }

                @Override
                public void onDecodeVideoType(int type) {
                }

                @Override
                public void onTouchEventData(int action, int count, int[] ids, int[] points, float[] pressures, int width, int height) {
                    listener.onTouchEventData(action, count, ids, points, pressures, width, height);
                }

                @Override
                public boolean onNoOpsTimeout(int type, long time) {
                    return false;
                }

                @Override
                public void onVideoSizeChanged(int width, int height) {
                    listener.onVideoSizeChanged(width, height);
                }

                @Override
                public void onTelphoneCall(String number) {
                }

                @Override
                public void onPlayInfo(String info) {
                    listener.onPlayInfo(info);
                }

                @Override
                public void onOutputBright(float bright) {
                    listener.onOutputBright(bright);
                }

                @Override
                public void onCopyToRemoteRes(int result) {
                    listener.onCopyToRemoteRes(result);
                }

                @Override
                public void onCopyFromRemote(String text) {
                    listener.onCopyFromRemote(text);
                }

                @Override
                public void onRequestPermission(String permission) {
                    listener.onRequestPermission(permission);
                }
            });
        }
    }

    /**
     * Receives clipboard text from the "ggyun" phone through data-channel command 60.
     */
    private DeviceControl.ClipboardCallback clipboardCallback;

    @Override
    public void setClipboardListener(DeviceControl.ClipboardCallback callback) {
        this.clipboardCallback = callback;
    }

    @Override
    public void sendSensorInputData(int sensorType, int dataType, float... values) {
        if (bDeviceControl != null) {
            bDeviceControl.sendSensorInputData(sensorType, dataType, values);
        }
    }

    @Override
    public void sendSensorInputData(int sensorType, int dataType, byte[] values) {
        bDeviceControl.sendSensorInputData(sensorType, dataType, values);
    }

    /**
     * Stored for the "baiduyun" path, whose device sampler callback forwards each sensor type and
     * state to it.
     */
    @Override
    public void registerSensorSamplerListener(DeviceControl.SensorSamplerListener listener) {
        this.sensorSamplerListener = listener;
    }

    /**
     * "ggyun" disconnects signaling, clears url and token and tears down through release; "txyun"
     * releases the session and view; the other types stop their SDK object.
     */
    @Override
    public void stopGame() {
        Log.e(TAG, "PDD      stopGame " + cloudPhoneSocket);
        phoneType = "";
        if ("ggyun".equals(mType)) {
            if (cloudPhoneSocket != null) {
                cloudPhoneSocket.disconnect();
            }
            _url = null;
            _token = null;
            Log.e(TAG, "PDD      disconnect ");
            release();
        } else if ("txyun".equals(mType)) {
            if (mTcrSession != null) {
                mTcrSession.release();
            }
            if (mRenderView != null) {
                mRenderView.release();
            }
        }
        else if("baiduAPaas".equals(mType)){
            if(bgsSdk!=null){
                bgsSdk.stopGame();
            }
        } else {
            if (bDeviceControl != null) {
                bDeviceControl.stopGame();
            }
        }
    }

    /**
     * Reconnects the existing socket only; it does not rebuild the PeerConnection.
     */
    @Override
    public void reConnectSServer() {
        Log.e("JJJ", "reConnectSServer");
        if (cloudPhoneSocket != null) {
            cloudPhoneSocket.connect();
        }
    }

    /**
     * The timer always restarts from scratch. FAILED jumps to phase 3 and posts it at once, which
     * reports right away; DISCONNECTED starts phase 1 after the 5 s grace period.
     */
    private void startIceRecovery(String reason) {
        iceRecovering = true;
        iceFinalState = reason;
        handler.removeCallbacks(iceRecoveryRunnable);

        if ("FAILED".equals(reason)) {
            iceRecoveryPhase = 3;
            handler.post(iceRecoveryRunnable);
        } else {
            iceRecoveryPhase = 1;
            SpanReporter.setSourceComponent("ICE");
            SpanReporter.reportStage("ANDROID_ICE_DISCONNECTED", false, "grace=" + ICE_GRACE_PERIOD_MS + "ms");
            handler.postDelayed(iceRecoveryRunnable, ICE_GRACE_PERIOD_MS);
        }
    }

    /**
     * In phase 1 or 2 the pending wait is cut short and the next phase runs at once: FAILED during
     * the grace period triggers restartIce now, and FAILED after restartIce triggers the signaling
     * reconnect now. In phase 3 it is reported directly as FAILED.
     */
    private void handleIceFailed() {
        if (mClosed) return;
        SpanReporter.setSourceComponent("ICE");
        SpanReporter.reportStage("ANDROID_ICE_FAILED", false, "phase=" + iceRecoveryPhase);
        if (iceRecoveryPhase == 0) {
            startIceRecovery("FAILED");
        } else if (iceRecoveryPhase == 1) {
            handler.removeCallbacks(iceRecoveryRunnable);
            handler.post(iceRecoveryRunnable);
        } else if (iceRecoveryPhase == 2) {
            handler.removeCallbacks(iceRecoveryRunnable);
            handler.post(iceRecoveryRunnable);
        } else if (iceRecoveryPhase == 3) {
            reportIceFailure("FAILED");
        }
    }

    private void reportIceDisconnected() {
        reportIceFailure(iceFinalState);
    }

    /**
     * Reports at most once per recovery, because the flags are reset before reporting. "FAILED"
     * gives 10003; any other reason gives DISCONNECTED 10002 and clears phoneType.
     */
    private void reportIceFailure(String reason) {
        if (mClosed || !iceRecovering) return;
        iceRecovering = false;
        iceRecoveryPhase = 0;
        handler.removeCallbacks(iceRecoveryRunnable);
        SpanReporter.setSourceComponent("ICE");
        if ("FAILED".equals(reason)) {
            SpanReporter.endCloudPhoneConnect(false, "ICE_FAILED");
            mCallBack.onAPICallback("FAILED", 10003);
        } else {
            SpanReporter.endCloudPhoneConnect(false, "ICE_DISCONNECTED");
            phoneType = "";
            mCallBack.onAPICallback("DISCONNECTED", 10002);
        }
    }

    /**
     * Used both when ICE recovers and on close, so no phase fires after either.
     */
    private void resetIceRecovery() {
        iceRecovering = false;
        iceRecoveryPhase = 0;
        handler.removeCallbacks(iceRecoveryRunnable);
    }

    /**
     * Unlike close, this leaves mClosed, the renderer and the data channel untouched so the
     * session can go on with a new PeerConnection.
     */
    private void closePeerConnectionForReconnect() {
        if (mPeerConnection != null) {
            try {
                mPeerConnection.close();
            } catch (Exception e) {
                LogUtils.e(TAG, "closePeerConnectionForReconnect: " + e.getMessage());
            }
            mPeerConnection = null;
            // The closed connection's description and candidates are not resent on reconnect.
            mySessionDescription = null;
            listicecandidates.clear();
        }
    }

    /**
     * Returns the word after "typ " in a candidate line. Example: "... typ srflx raddr ..." gives
     * "srflx", a line ending in "typ host" gives "host", and null or no "typ " gives "unknown".
     */
    private static String getCandidateType(String sdp) {
        if (sdp == null) return "unknown";
        int idx = sdp.indexOf("typ ");
        if (idx >= 0) {
            String sub = sdp.substring(idx + 4).trim();
            int space = sub.indexOf(' ');
            return space > 0 ? sub.substring(0, space) : sub;
        }
        return "unknown";
    }

    /**
     * Runs close at most once per start, since close sets mClosed.
     */
    private void release() {
        Log.e(TAG, "ooo      release  =" + mClosed);
        if(mClosed){
            return;
        }
        close();
    }

    /**
     * mClosed is set first so observer callbacks still in flight return early; recovery stops,
     * candidates are cleared, the connection is closed, the renderer released and the data channel
     * disposed.
     */
    public void close() {
        mClosed = true;
        resetIceRecovery();
        Log.e("ooo", "listicecandidates->" + listicecandidates);
        Log.e("ooo", "mPeerConnection->" + mPeerConnection);
        if (!listicecandidates.isEmpty()) {
            listicecandidates.clear();
        }
        if (mPeerConnection != null) {
            mPeerConnection.close();
        }
        releaseSurfaceViewRenderer();
        if (mDataChannel != null) {
            mDataChannel.dispose();
            mDataChannel = null;
        }
    }

    private void releaseSurfaceViewRenderer() {
        MySurfaceViewRenderer local = surfaceViewRenderer;
        // The field is cleared before release so concurrent callbacks such as onDataChannel see
        // null and stop.
        surfaceViewRenderer = null;
        if (local != null) {
            try {
                // The sink is removed before release so no further frames are delivered to the
                // released renderer.
                if (videoTrack != null) {
                    videoTrack.removeSink(local);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "releaseSurfaceViewRenderer removeSink: " + e.getMessage());
            }
            videoTrack = null;
            try {
                local.release();
            } catch (Exception e) {
                LogUtils.e(TAG, "releaseSurfaceViewRenderer release: " + e.getMessage());
            }

            // Removing a view must happen on the UI thread, so calls from other threads post the
            // removal to the activity; without an activity the view stays attached.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                detachRenderer(local);
            } else {
                Activity a = mActivity;

                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            detachRenderer(local);
                        }
                    });
                }
            }
        }
    }

    /**
     * Removes the renderer from whatever ViewGroup holds it; a renderer without a parent is left
     * alone.
     */
    private void detachRenderer(MySurfaceViewRenderer local) {
        try {
            if (local != null && local.getParent() instanceof ViewGroup) {
                ((ViewGroup) local.getParent()).removeView(local);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "detachRenderer: " + e.getMessage());
        }
    }



    /**
     * Only the volume keys are forwarded, and only on types other than "ggyun" with a device: up
     * as 115 and down as 114; any other key is ignored.
     */
    @Override
    public void sendKeyEvent(int keyCode) {
        if (!"ggyun".equals(mType) && bDeviceControl != null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                bDeviceControl.sendKeyEvent(115);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                bDeviceControl.sendKeyEvent(114);
            }
        }
    }

    @Override
    public void sendKeyEvent(int action, int keyCode) {

        // On "ggyun" the caller's action and key code are injected unchanged over the data
        // channel, and the method then falls through to the branches below.
        if ("ggyun".equals(mType)) {
            InputStream data = ControlMessage.createInjectKeycode(action, keyCode, 0, 0).toInputStream();
            try {
                if (data != null) {
                    byte[] byteArray = new byte[data.available()];
                    data.read(byteArray);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);

                    if (mDataChannel != null) {
                        mDataChannel.send(new DataChannel.Buffer(byteBuffer, false));
                    }
                    data.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if ("baiduAPaas".equals(mType)) {
            if (action == KeyEvent.KEYCODE_VOLUME_UP) {
                bgsSdk.sendKeyEvent(-1,115);
            } else if (action == KeyEvent.KEYCODE_VOLUME_DOWN) {
                bgsSdk.sendKeyEvent(-1,114);
            }
        }

        else if (bDeviceControl != null) {
            bDeviceControl.sendKeyEvent(1, action);
        }
    }

    /**
     * Requests the camera permission and, once it is granted, publishes video; a denial does
     * nothing. "ggyun" adds a send-only transceiver, which triggers onRenegotiationNeeded, while
     * the SDK types open camera and microphone together.
     */
    @Override
    public void pushRtc(boolean isFront) {
        PermissionUtils.permission("android.permission.CAMERA")
                .explain((activity, shouldRequest, callback) -> {
                    // The explanation step continues straight into the system request without
                    // showing anything.
                    callback.start(true);
                })
                .rationale((activity, shouldRequest) -> {

                })
                .callback((isAllGranted, granted, deniedForever, denied) -> {
                    if (isAllGranted) {
                        if ("ggyun".equals(mType)) {
                            mLocalVideoTrack = mPeerConnectionUtils.createVideoTrack(mAppContext, "local_video_track", isFront);
                            RtpTransceiver videoTransceiver = mPeerConnection.addTransceiver(mLocalVideoTrack,
                                    new RtpTransceiver.RtpTransceiverInit(
                                            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));

                            RtpSender sender = videoTransceiver.getSender();
                            RtpParameters parameters = sender.getParameters();

                            // Each encoding is held between 2048 and 2560 kbps (2,048,000 to
                            // 2,560,000 bps) at 30 fps with no downscaling; the limits only apply
                            // once setParameters is called.
                            parameters.encodings.forEach(encoding -> {
                                encoding.maxBitrateBps = 2560 * 1000;
                                encoding.minBitrateBps = 2048 * 1000;
                                encoding.scaleResolutionDownBy = 1.0;
                                encoding.maxFramerate = 30;
                            });
                            sender.setParameters(parameters);
                        } else if("baiduAPaas".equals(mType)){
                            if(bgsSdk!=null){
                                bgsSdk.openCamera();
                                bgsSdk.openMic();
                            }
                        } else {
                            bDeviceControl.openCamera();
                            bDeviceControl.openMic();
                        }
                    }
                })
                .request();
    }

    private AudioTrack mLocalAudioTrack;
    private VideoTrack mLocalVideoTrack;
    private void stopAudioByDisable() {
        if (mLocalAudioTrack != null) {
            Log.e("YYY", "关闭麦克风：setEnabled(false)");
            mLocalAudioTrack.setEnabled(false);
        }
    }

    /**
     * Only "ggyun" acts on the granted permission, creating a local audio track and adding it as a
     * send-only transceiver; the other types just request the permission.
     */
    @Override
    public void pushAudio() {
        PermissionUtils.permission("android.permission.RECORD_AUDIO")
                .explain((activity, shouldRequest, callback) -> {
                    callback.start(true);
                })
                .rationale((activity, shouldRequest) -> {
                })
                .callback((isAllGranted, granted, deniedForever, denied) -> {
                    if (isAllGranted) {
                        if ("ggyun".equals(mType)) {
                            mLocalAudioTrack = mPeerConnectionUtils.createAudioTrack(mAppContext, "local_audio_track");
                            mPeerConnection.addTransceiver(mLocalAudioTrack,
                                    new RtpTransceiver.RtpTransceiverInit(
                                            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));
                        }
                    }
                })
                .request();
    }

    /**
     * Empty or null text is ignored. "ggyun" sends a set-clipboard control message over the data
     * channel, and the SDK types copy the text as bytes.
     */
    @Override
    public void sendClipboard(String text) {
        if (!TextUtils.isEmpty(text)) {
            if ("ggyun".equals(mType)) {

                InputStream data = null;
                try {
                    data = ControlMessage.createSetClipboard(0, text, false).toInputStream();
                    if (data != null) {
                        byte[] byteArray = new byte[data.available()];
                        data.read(byteArray);
                        ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);

                        if (mDataChannel != null) {
                            mDataChannel.send(new DataChannel.Buffer(byteBuffer, false));
                        }
                        data.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

            } else if("baiduAPaas".equals(mType)){
                bgsSdk.copyToRemote(ConvertUtils.string2Bytes(text), true);
            } else if (bDeviceControl != null) {
                bDeviceControl.copyToRemote(ConvertUtils.string2Bytes(text));
            }
        }
    }

    /**
     * Sends a get-clipboard request regardless of mType; any exception, including one from
     * building the message, is swallowed.
     */
    @Override
    public void getClipboard() {
        try {
            InputStream data = ControlMessage.createGetClipboard(0).toInputStream();
            if (data != null) {
                byte[] byteArray = new byte[data.available()];
                data.read(byteArray);
                ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
                if (mDataChannel != null) {
                    mDataChannel.send(new DataChannel.Buffer(byteBuffer, false));
                }
                data.close();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Streams the file only while the channel is OPEN; otherwise nothing is sent and no message
     * appears. Example: a 40000-byte file named a.txt sends an 18-byte header (1+4+5+8), then
     * chunks of 16385, 16385 and 7233 bytes when each read fills the buffer.
     */
    @Override
    public void sendFile(Uri fileUri) {
        String fileName = getFileName(fileUri);
        Log.e("DeviceControlImpl", "fileName       " + fileName + ";" + mDataChannel + ";"
                + (mDataChannel != null ? mDataChannel.state() : null));
        if (mDataChannel != null && mDataChannel.state() == DataChannel.State.OPEN) {
            try (InputStream inputStream = mAppContext.getContentResolver().openInputStream(fileUri)) {
                if (inputStream == null) {
                    Toast.makeText(mAppContext, "无法读取文件", Toast.LENGTH_SHORT).show();
                    return;
                }


                byte[] fileNameBytes = fileName.getBytes(StandardCharsets.UTF_8);
                long fileSize = getFileSize(fileUri);
                Log.e("DeviceControlImpl", "fileSize       " + fileSize);
                // Header: type 0x11, name length, name bytes, file size
                ByteBuffer metaBuffer = ByteBuffer.allocate(1 + 4 + fileNameBytes.length + 8);
                metaBuffer.put((byte) 0x11);
                // Both the name length and the file size use the ByteBuffer default, big-endian
                // order.
                metaBuffer.putInt(fileNameBytes.length);
                metaBuffer.put(fileNameBytes);
                metaBuffer.putLong(fileSize);
                // flip sets the limit to the bytes written, so only the header is sent.
                metaBuffer.flip();
                DataChannel.Buffer textBuffer = new DataChannel.Buffer(metaBuffer, false);
                if (!mDataChannel.send(textBuffer)) {
                    throw new IOException("data channel refused the file header");
                }


                // Each chunk: type 0x12 followed by file data
                byte[] buffer = new byte[16 * 1024];
                int length;
                // read may return fewer bytes than the buffer holds, so each chunk is sized from
                // length, not from the buffer.
                while ((length = inputStream.read(buffer)) != -1) {
                    ByteBuffer fileDataBuffer = ByteBuffer.allocate(1 + length);
                    fileDataBuffer.put((byte) 0x12);
                    fileDataBuffer.put(buffer, 0, length);
                    fileDataBuffer.flip();

                    // Chunks are marked binary, while the header above is sent with the binary
                    // flag off.
                    DataChannel.Buffer fileBuffer = new DataChannel.Buffer(fileDataBuffer, true);
                    // A full send buffer refuses the chunk: the file is incomplete, so it fails.
                    if (!mDataChannel.send(fileBuffer)) {
                        throw new IOException("data channel refused a file chunk");
                    }
                }

                Toast.makeText(mAppContext, "文件发送完成", Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                Log.e("DeviceControlImpl", "发送文件失败", e);
                Toast.makeText(mAppContext, "发送文件失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns 0 when the provider gives no row or the query fails, including when the SIZE column
     * is missing and getLong gets index -1.
     */
    private long getFileSize(Uri uri) {
        try (Cursor cursor = mAppContext.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                return cursor.getLong(sizeIndex);
            }
        } catch (Exception e) {
            Log.e("DeviceControlImpl", "获取文件大小失败", e);
        }
        return 0;
    }


    /**
     * For content URIs the provider's display name is preferred; otherwise, or without one, the
     * last path segment is used. Example: a path /x/y/a.txt gives a.txt.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = mAppContext.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        result = cursor.getString(nameIndex);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    FileOutputStream outputStream;

    /**
     * Opens test11.h264 in the app's external data directory; if opening fails, outputStream stays
     * null.
     */
    private void createFile() {
        String path = PathUtils.getExternalAppDataPath();
        File file = new File(path, "test11.h264");
        try {
            outputStream = new FileOutputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The format is height wide and width tall to match the rotated frames encoderH264 queues, and
     * getCamera must already have set both. Example: a 1280x720 preview gives a 720x1280 format at
     * 4,608,000 bps, 30 fps and one keyframe per second.
     */
    private void initMediaCodec() {
        try {
            Log.e("DeviceControlImpl", "PDD        initMediaCodec      height= " + height + ";width:" + width);
            mediaCodec = MediaCodec.createEncoderByType("video/avc");
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", height, width);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } catch (Exception e) {
            Log.e("DeviceControlImpl", "PDD         init    " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void sendData() {
    }

    public interface EncoderListener {

        void h264(byte[] data);
    }

    /**
     * Rotates an NV12 frame 90 degrees clockwise into a new width*height*3/2 array. The Y plane is
     * read column by column from the bottom row up; for width 4 and height 2 the output starts
     * src[4], src[0], src[5], src[1].
     */
    private byte[] rotateNV290(byte[] src, int width, int height) {
        byte[] rotateYUV = new byte[width * height * 3 / 2];
        int uvHeight = height / 2;
        int wh = width * height;
        int k = 0;
        for (int i = 0; i < width; i++) {
            for (int j = height - 1; j >= 0; j--) {
                rotateYUV[k++] = src[j * width + i];
            }
        }


        // The interleaved UV plane is then filled backwards from the last byte, one pair at a
        // time.
        k = rotateYUV.length - 1;

        for (int m = width - 1; m > 0; m -= 2) {
            for (int n = 0; n < uvHeight; n++) {
                rotateYUV[k--] = src[wh + n * width + m];
                rotateYUV[k--] = src[wh + n * width + m - 1];
            }
        }
        return rotateYUV;
    }

    /**
     * Converts the NV21 frame to NV12, rotates it, and queues it with a microsecond timestamp,
     * waiting as long as needed for an input buffer. It then drains every output buffer that is
     * ready without waiting and passes each to encoderListener.
     */
    public void encoderH264(byte[] input) {
        try {

            input = NV21ToNV12(input, width, height);
            input = rotateNV290(input, width, height);
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(input);
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, System.nanoTime() / 1000, 0);
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                if (encoderListener != null) {
                    encoderListener.h264(outData);
                }
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEncoderListener(EncoderListener encoderListener) {
        this.encoderListener = encoderListener;
    }

    /**
     * Preview size chosen by getCamera; the conversion, rotation and encoder format all read
     * these.
     */
    int width;
    int height;

    /**
     * Opens camera 0, sets both preview and picture size to the size chosen by
     * getCameraPreviewSize, rotates the display 90 degrees and stores the size in width and height
     * for the encoder path.
     */
    private Camera getCamera() {
        Camera camera = null;
        try {
            camera = Camera.open(0);
        } catch (Exception e) {
        }
        Camera.Parameters parameter = camera.getParameters();
        Camera.Size size = getCameraPreviewSize(parameter);
        width = size.width;
        height = size.height;
        parameter.setPreviewSize(width, height);
        parameter.setPictureSize(width, height);
        camera.setDisplayOrientation(90);
        camera.setParameters(parameter);
        int previewFormat = camera.getParameters().getPreviewFormat();
        Log.e("DeviceControlImpl", " PDD    [getCamera]" + previewFormat);
        if (ImageFormat.NV21 == previewFormat) {
            Log.e("DeviceControlImpl", " PDD    [getCamera]NV21");
        }
        Log.e("DeviceControlImpl", " PDD    [getCamera]NV21:" + ImageFormat.NV21);
        Log.e("DeviceControlImpl", " PDD    [getCamera]YUY2:" + ImageFormat.YUY2);
        Log.e("DeviceControlImpl", " PDD    [getCamera]NV16:" + ImageFormat.NV16);
        Log.e("DeviceControlImpl", " PDD    [getCamera]JPEG:" + ImageFormat.JPEG);
        Log.e("DeviceControlImpl", " PDD    [getCamera]YUV_420_888:" + ImageFormat.YUV_420_888);
        Log.e("DeviceControlImpl", " PDD    [getCamera]YUV_422_888:" + ImageFormat.YUV_422_888);
        Log.e("DeviceControlImpl", " PDD    [getCamera]YUV_444_888:" + ImageFormat.YUV_444_888);
        return camera;
    }

    /**
     * A size replaces the current best only if it is at least as wide and strictly taller.
     * Example: 640x480, 1280x720, 1920x1080 in that order give 1920x1080.
     */
    private Camera.Size getCameraPreviewSize(Camera.Parameters parameter) {
        Camera.Size bestSize = null;
        for (Camera.Size s : parameter.getSupportedPreviewSizes()) {
            if (bestSize == null || s.width >= bestSize.width && s.height > bestSize.height) {
                bestSize = s;
            }
        }
        return bestSize;
    }

    /**
     * Each preview frame is encoded right away on the camera callback thread, and any exception is
     * logged so later frames keep coming.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        is_writed = true;
        try {
            encoderH264(data);

        } catch (Exception e) {
            Log.e("DeviceControlImpl", " PDD       Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Same clockwise rotation as rotateNV290 but written into a caller buffer, which needs
     * width*height*3/2 bytes; UV pairs are copied two columns at a time from the bottom row up.
     */
    public void rotation90(byte[] src, byte[] dst, int width, int height) {
        int ylen = width * height;
        int uvHeight = height / 2;
        int k = 0;
        for (int j = 0; j < width; j++) {
            for (int i = height - 1; i >= 0; i--) {
                dst[k++] = src[width * i + j];
            }
        }
        for (int j = 0; j < width; j += 2) {
            for (int i = uvHeight - 1; i >= 0; i--) {
                int index = width * i + ylen + j;
                dst[k] = src[index];
                dst[k + 1] = src[index + 1];
                k += 2;
            }
        }
    }

    /**
     * Copies the Y plane unchanged and swaps each chroma pair, since NV21 stores V before U and
     * NV12 stores U before V. Example: V0 U0 V1 U1 becomes U0 V0 U1 V1.
     */
    private byte[] NV21ToNV12(byte[] nv21, int width, int height) {
        byte[] nv12 = new byte[width * height * 3 / 2];
        int ySize = width * height;
        System.arraycopy(nv21, 0, nv12, 0, ySize);
        for (int i = 0; i < ySize / 2; i += 2) {
            nv12[ySize + i + 1] = nv21[ySize + i];
        }
        for (int i = 0; i < ySize / 2; i += 2) {
            nv12[ySize + i] = nv21[ySize + i + 1];
        }
        return nv12;
    }

    @Override
    public void copyToRemote(byte[] data) {
    }

    /**
     * Always reports not released, even after close.
     */
    @Override
    public boolean isReleased() {
        return false;
    }

    @Override
    public void pushNv12(int index) {
    }

}
