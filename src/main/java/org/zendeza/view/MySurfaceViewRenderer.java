/*
 * Displays remote WebRTC video and forwards the user's touches back to the sender as injected
 * touch events. Each frame's rotated size is stored as the target resolution and decides whether
 * the host activity is locked to landscape or portrait. The layout pass stores the view's own
 * size, and sendTouchMessage scales touch points from that size to the target resolution before
 * encoding them with ControlMessage and sending them on the data channel. Decoding and rendering
 * of the first frame are each reported once through SpanReporter. The view's context must be an
 * Activity, because both frame callbacks cast it.
 */
package org.zendeza.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.InputStream;
import java.nio.ByteBuffer;

import org.zendeza.ApiCallback;
import org.zendeza.control.ControlMessage;
import org.zendeza.lib.RoomClient;
import org.zendeza.render.RenderSurfaceController;
import org.zendeza.utils.SpanReporter;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

public class MySurfaceViewRenderer extends SurfaceViewRenderer {
    Activity mActivity;

    private RenderSurfaceController renderSurfaceController;

    private final String TAG = "MySurfaceViewRenderer";

    /**
     * The target resolution starts at 720x1280 and is replaced by the rotated size of each
     * incoming frame, so touches sent before the first frame are scaled to these defaults.
     */
    private float targetWidth = 720;
    private float targetHeight = 1280;
    /**
     * Zero until the first onLayout, which sets the view's real pixel size.
     */
    private float currentWidth = 0;
    private float currentHeight = 0;
    ApiCallback<String> apiCallback;
    RoomClient mRoomClient;
    DataChannel dataChannel;
    /**
     * Volatile so that setting this in onFrame is seen by whichever thread delivers later frames;
     * it makes the first-decoded stage report once per view instance.
     */
    private volatile boolean firstFrameDecodedReported;

    /**
     * The inflation constructor sets no callback, room client or data channel, so touches are not
     * sent until setDataChannel is called.
     */
    public MySurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySurfaceViewRenderer(Context context, ApiCallback<String> apiCallback) {
        super(context);
        this.apiCallback = apiCallback;
    }

    public MySurfaceViewRenderer(Context context, RoomClient mRoomClient, DataChannel dataChannel) {
        super(context);
        this.mRoomClient = mRoomClient;
        this.dataChannel = dataChannel;
    }

    public void enableSurfaceDecoupling(RenderSurfaceController.VideoTrackProvider videoTrackProvider,
                                        EglBase.Context sharedContext) {
        // Uses a synchronous video sink by default.
        enableSurfaceDecoupling(videoTrackProvider, sharedContext, false);
    }

    public void enableSurfaceDecoupling(RenderSurfaceController.VideoTrackProvider videoTrackProvider,
                                        EglBase.Context sharedContext,
                                        boolean useAsyncVideoSink) {
        // Only the first call creates the controller, so later arguments are ignored. Registering
        // it as a holder callback gives it the surface lifecycle events, independently of this
        // class's own surfaceChanged override.
        if (renderSurfaceController == null) {
            renderSurfaceController = new RenderSurfaceController(this, videoTrackProvider, sharedContext, useAsyncVideoSink);
            getHolder().addCallback(renderSurfaceController);
        }
    }

    public RenderSurfaceController getRenderSurfaceController() {
        // Null until enableSurfaceDecoupling has been called.
        return renderSurfaceController;
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        if (!firstFrameDecodedReported) {
            firstFrameDecodedReported = true;
            SpanReporter.setSourceComponent("SIGNAL");
            SpanReporter.reportStage("VIDEO_FIRST_FRAME_DECODED",
                true, null);
        }
        // The base renderer draws the frame before the orientation check runs.
        super.onFrame(videoFrame);


        // Rotated sizes already account for frame rotation, so a 720x1280 buffer with a 90-degree
        // rotation reads as 1280x720.
        targetWidth = videoFrame.getRotatedWidth();
        targetHeight = videoFrame.getRotatedHeight();
        // Frames arrive before onFirstFrameRendered, so the activity is taken from the view's
        // context here too.
        mActivity = (Activity) this.getContext();
        // The orientation is set only when it differs from the requested one, so a request is not
        // repeated on every frame. A 1920x1080 frame selects landscape, while 1080x1920 and square
        // frames select portrait.
        int requestedOrientation = mActivity.getRequestedOrientation();
        if (targetHeight < targetWidth) {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    public void setDataChannel(DataChannel dataChannel) {
        this.dataChannel = dataChannel;
    }

    public void setCurrentWidth(int currentWidth) {
        this.currentWidth = currentWidth;
    }

    public void setCurrentHeight(float currentHeight) {
        this.currentHeight = currentHeight;
    }

    @Override
    public void onFirstFrameRendered() {
        // Refreshes the cached activity from the view's context.
        mActivity = (Activity) this.getContext();

        //当显示第一帧的时候上报
        SpanReporter.setSourceComponent("SIGNAL");
        SpanReporter.reportStage("VIDEO_RENDER_FIRST_FRAME", true, null);
        // The room-client constructor and XML inflation give no callback.
        if (apiCallback != null) {
            // Passes this fixed status string and code to the callback supplied by the second
            // constructor.
            apiCallback.onAPICallback("SUCCESS", 10001);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Surface size changes are intentionally ignored.
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // These pixel sizes are the denominators used to scale touch coordinates in
        // sendTouchMessage.
        currentWidth = right - left;
        currentHeight = bottom - top;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any exception while reading the event is logged, and the event is still consumed.
        try {
            int touchCount = event.getPointerCount();
            int actionMasked = event.getActionMasked();
            int actionIndex = event.getActionIndex();

            String selectedType = "MOVE";

            // A DOWN or UP event sends only the pointer at the action index, while a MOVE event
            // sends every active pointer, since one move event carries positions for all of them.
            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    selectedType = "DOWN";
                    sendTouchMessage(selectedType, event, event.getPointerId(actionIndex),
                            event.getX(actionIndex), event.getY(actionIndex), touchCount);
                    break;

                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < touchCount; i++) {
                        int pointerId = event.getPointerId(i);
                        float xi = event.getX(i);
                        float yi = event.getY(i);
                        sendTouchMessage(selectedType, event, pointerId, xi, yi, touchCount);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    selectedType = "UP";
                    sendTouchMessage(selectedType, event, event.getPointerId(actionIndex),
                            event.getX(actionIndex), event.getY(actionIndex), touchCount);
                    break;

                // A cancel is only logged, and no message is sent for it.
                case MotionEvent.ACTION_CANCEL:
                    Log.e("TouchEvent", "ACTION_CANCEL");
                    break;
            }

        } catch (Exception e) {
            Log.e("TouchEvent", "Error: " + e.getMessage(), e);
        }

        // Returning true consumes every event, so the view keeps receiving the rest of each
        // gesture.
        return true;
    }

    private void sendTouchMessage(String selectedType, MotionEvent event, int pointerId,
                                  float xi, float yi, int touchCount) {
        try {
            // Scale touch coordinates to match video resolution
            float actualX = (xi / currentWidth) * targetWidth;
            float actualY = (yi / currentHeight) * targetHeight;

            // Converts the pointer id back to its index in this event to read that pointer's
            // pressure.
            float pressure = event.getPressure(event.findPointerIndex(pointerId));
            int button = event.getActionButton();

            int action = 0;
            // Maps the type string back to a MotionEvent action. onTouchEvent passes only DOWN,
            // MOVE or UP, so the default branch is not reached from it.
            switch (selectedType) {
                case "DOWN":
                    action = MotionEvent.ACTION_DOWN;
                    break;
                case "MOVE":
                    action = MotionEvent.ACTION_MOVE;
                    break;
                case "UP":
                    action = MotionEvent.ACTION_UP;
                    break;
                default:
                    action = MotionEvent.ACTION_CANCEL;
            }

            // Scaled coordinates are truncated to ints, and the target resolution is sent with
            // them.
            InputStream inputStream = ControlMessage.createInjectTouchEvent(
                    action, pointerId, (int)actualX, (int)actualY,
                    (int)targetWidth, (int)targetHeight, pressure, button, touchCount).toInputStream();

            if (inputStream != null) {
                // The buffer is sized from available(), and the whole encoded message is read into
                // it in one call.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);

                ByteBuffer data = ByteBuffer.wrap(buffer);
                // Without a data channel the message is encoded but dropped, while the log line
                // below still records it.
                if (dataChannel != null) {
                    // false sends it as a non-binary message.
                    DataChannel.Buffer buf = new DataChannel.Buffer(data, false);
                    dataChannel.send(buf);
                }
                inputStream.close();
            }

            Log.d("vvv", "Send " + selectedType + " -> id=" + pointerId
                    + ", x=" + (int)actualX + ", y=" + (int)actualY + ", count=" + touchCount);

        } catch (Exception e) {
            Log.e("TouchEvent", "sendTouchMessage error: " + e.getMessage());
        }
    }
}
