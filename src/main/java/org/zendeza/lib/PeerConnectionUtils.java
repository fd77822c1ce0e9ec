/*
 * Holds WebRTC objects shared by the whole process, plus the local capture state of each instance.
 * getEglContext lazily creates one EGL base. Its context is shared by the factory's encoder and
 * decoder factories and by the capture thread's texture helper. getmPeerConnectionFactory
 * initialises WebRTC and builds the factory on its first call only. Both methods are synchronized
 * on the class, so concurrent first calls still create just one of each. createVideoTrack chooses
 * a camera and keeps its capturer, so switchCam, startCapture and stopCapture can act on it later.
 * Until a camera has been found, those three methods do nothing.
 */
package org.zendeza.lib;

import android.content.Context;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * WebRTC set-up shared by the ggyun connection: one EGL context for decoding and rendering, one
 * factory (WebRTC is initialised once per process), and the local camera/microphone tracks.
 */
public class PeerConnectionUtils {

    private static final String TAG = "PeerConnectionUtils";
    private static final int CAPTURE_WIDTH = 1280;
    private static final int CAPTURE_HEIGHT = 720;
    private static final int CAPTURE_FPS = 30;

    private static EglBase sEglBase;
    private static PeerConnectionFactory sFactory;

    private CameraVideoCapturer mCapturer;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private VideoSource mVideoSource;
    private AudioSource mAudioSource;

    public static synchronized EglBase.Context getEglContext() {
        if (sEglBase == null) {
            sEglBase = EglBase.create();
        }
        return sEglBase.getEglBaseContext();
    }

    public static synchronized PeerConnectionFactory getmPeerConnectionFactory(Context context) {
        if (sFactory == null) {
            // Only the first caller's application context is used for initialisation; contexts
            // passed on later calls are ignored.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(context.getApplicationContext())
                    .createInitializationOptions());
            EglBase.Context eglContext = getEglContext();
            sFactory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext))
                    .createPeerConnectionFactory();
        }
        return sFactory;
    }

    /**
     * Opens the front or back camera (the first one of that facing) and starts capturing into a
     * new video track.
     */
    public VideoTrack createVideoTrack(Context context, String id, boolean isFront) {
        // Camera2 is used where the device supports it, otherwise Camera1, with capture to texture
        // enabled.
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
                ? new Camera2Enumerator(context) : new Camera1Enumerator(true);
        for (String name : enumerator.getDeviceNames()) {
            // The first device name whose facing matches wins. If none matches, mCapturer stays as
            // it was, so on a fresh instance the method logs and returns null.
            if (enumerator.isFrontFacing(name) == isFront) {
                mCapturer = enumerator.createCapturer(name, null);
                break;
            }
        }
        if (mCapturer == null) {
            Log.e(TAG, "no " + (isFront ? "front" : "back") + " camera");
            return null;
        }
        PeerConnectionFactory factory = getmPeerConnectionFactory(context);
        // Frames are captured on a thread named CaptureThread into textures that share the global
        // EGL context.
        mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", getEglContext());
        mVideoSource = factory.createVideoSource(mCapturer.isScreencast());
        mCapturer.initialize(mSurfaceTextureHelper, context.getApplicationContext(), mVideoSource.getCapturerObserver());
        // Capture starts at 1280×720 and 30 fps, before the track is created. Stopping and later
        // restarting capture reuses these same numbers.
        startCapture();
        return factory.createVideoTrack(id, mVideoSource);
    }

    public AudioTrack createAudioTrack(Context context, String id) {
        PeerConnectionFactory factory = getmPeerConnectionFactory(context);
        // Empty constraints give the audio source WebRTC's defaults.
        mAudioSource = factory.createAudioSource(new MediaConstraints());
        return factory.createAudioTrack(id, mAudioSource);
    }

    public void switchCam(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (mCapturer != null) {
            mCapturer.switchCamera(handler);
        }
    }

    public void startCapture() {
        if (mCapturer != null) {
            mCapturer.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS);
        }
    }

    public void stopCapture() {
        if (mCapturer != null) {
            try {
                // stopCapture waits for the capturer to stop. If the wait is interrupted, the
                // interruption is only logged.
                mCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, "stopCapture " + e.getMessage());
            }
        }
    }
}
