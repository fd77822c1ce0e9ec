package org.zendeza.render;

import android.util.Log;
import android.view.SurfaceHolder;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decouples a renderer from its surface: registered as the holder's callback, it makes the renderer
 * a sink of the provider's current video track while the surface exists (directly, or through an
 * async sink that hands frames over on its own thread), and takes it off when the surface is
 * destroyed, so the track outlives the surface.
 */
public class RenderSurfaceController implements SurfaceHolder.Callback {

    /** Gives the video track to show; it may change (or be null) over the renderer's life. */
    public interface VideoTrackProvider {
        VideoTrack getVideoTrack();
    }

    private static final String TAG = "RenderSurfaceController";
    private final SurfaceViewRenderer mRenderer;
    private final VideoTrackProvider mProvider;
    private final EglBase.Context mSharedContext;
    private final VideoSink mSink;
    private ExecutorService mExecutor;
    private VideoTrack mAttachedTrack;

    public RenderSurfaceController(SurfaceViewRenderer renderer, VideoTrackProvider provider,
                                   EglBase.Context sharedContext, boolean useAsyncVideoSink) {
        mRenderer = renderer;
        mProvider = provider;
        mSharedContext = sharedContext;
        if (useAsyncVideoSink) {
            mExecutor = Executors.newSingleThreadExecutor();
            mSink = frame -> {
                frame.retain();
                mExecutor.execute(() -> {
                    try {
                        mRenderer.onFrame(frame);
                    } finally {
                        frame.release();
                    }
                });
            };
        } else {
            mSink = mRenderer;
        }
    }

    public EglBase.Context getSharedContext() {
        return mSharedContext;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        VideoTrack track = mProvider != null ? mProvider.getVideoTrack() : null;
        if (track != null && track != mAttachedTrack) {
            detach();
            track.addSink(mSink);
            mAttachedTrack = track;
            Log.e(TAG, "surfaceCreated: sink attached");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        detach();
        Log.e(TAG, "surfaceDestroyed: sink detached, track kept");
    }

    private void detach() {
        if (mAttachedTrack != null) {
            try {
                mAttachedTrack.removeSink(mSink);
            } catch (Exception e) {
                Log.e(TAG, "removeSink: " + e.getMessage());
            }
            mAttachedTrack = null;
        }
    }
}
