/*
 * Stand-in for the txyun SDK's com.tencent.tcr.sdk.api.view.TcrRenderView: the view a session's
 * stream is drawn into; here a plain frame that keeps its rotation and release state.
 */
package com.tencent.tcr.sdk.api.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.tencent.tcr.sdk.api.TcrSession;

public class TcrRenderView extends FrameLayout {
    public enum TcrRenderViewType { SURFACE, TEXTURE }

    public enum VideoRotation { ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270 }

    private final TcrSession mSession;
    private VideoRotation mRotation = VideoRotation.ROTATION_0;
    private boolean mReleased;

    public TcrRenderView(Context context, TcrSession session, TcrRenderViewType type) {
        super(context);
        mSession = session;
    }

    public void setVideoRotation(VideoRotation rotation) {
        mRotation = rotation;
    }

    public void showStream(boolean on) {
        setBackgroundColor(on ? Color.DKGRAY : Color.BLACK);
    }

    public void release() {
        mReleased = true;
        showStream(false);
    }

    public TcrSession getSession() { return mSession; }

    public VideoRotation getVideoRotation() { return mRotation; }

    public boolean isReleased() { return mReleased; }
}
