package io.flutter.plugins.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.velvanex.android.R;

/**
 * The floating button over the video. A tap slides the drawer (the player's device list and menu)
 * in from the left and then passes the tap to the listener given with setOnclick; it also shows
 * the latest ping.
 */
public class ProFloatMenuView extends FrameLayout {

    private View mDrawerLayout;
    private View.OnClickListener mOnClickListener;
    private ObjectAnimator mAnimator;
    private final TextView mTvFloatPing;

    public ProFloatMenuView(Context context) {
        this(context, null);
    }

    public ProFloatMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_float_menu, this, true);
        mTvFloatPing = findViewById(R.id.tvFloatPing);
        setOnClickListener(v -> {
            openDrawerLayout();
            if (mOnClickListener != null) mOnClickListener.onClick(v);
        });
    }

    public void setDrawerLayout(View drawerLayout) {
        mDrawerLayout = drawerLayout;
    }

    public void setOnclick(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void onPingChanged(int ping) {
        mTvFloatPing.setText(ping + "ms");
    }

    /** Open while the drawer is at least half on screen. */
    public boolean isDrawerLayoutIsOpen() {
        return mDrawerLayout != null && mDrawerLayout.getTranslationX() > -ScreenUtils.getScreenWidth() / 2f;
    }

    public void closeDrawerLayout() {
        slideDrawer(-ScreenUtils.getScreenWidth());
    }

    private void openDrawerLayout() {
        slideDrawer(0);
    }

    private void slideDrawer(float translationX) {
        if (mDrawerLayout == null) {
            return;
        }
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ObjectAnimator.ofFloat(mDrawerLayout, "translationX", translationX);
        mAnimator.setDuration(300);
        mAnimator.start();
    }

    /** Ends any slide in progress and puts the drawer away (the screen is closing). */
    public void dismissMenuDialog() {
        if (mAnimator != null) mAnimator.cancel();
        if (mDrawerLayout != null) mDrawerLayout.setTranslationX(-ScreenUtils.getScreenWidth());
    }
}
