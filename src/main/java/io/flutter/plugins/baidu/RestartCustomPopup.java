/*
 * A centered popup built from popup_restart whose listener is fixed at construction. The click
 * handlers are attached in onCreate, so they exist only once the popup library has created the
 * view.
 */
package io.flutter.plugins.baidu;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;
import com.velvanex.android.R;

/**
 * Confirms restarting the cloud phone: "重启" closes the popup and calls onRestart, "取消" only
 * closes it.
 */
public class RestartCustomPopup extends CenterPopupView {

    public interface OnRestartClickListener {
        void onRestart();
    }

    private final OnRestartClickListener mListener;

    public RestartCustomPopup(@NonNull Context context, OnRestartClickListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_restart;
    }

    /**
     * Confirm dismisses before calling onRestart, so the popup is already closing when the restart
     * work starts. A null listener makes confirm behave like cancel.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        findViewById(R.id.tvRestartCancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tvRestartConfirm).setOnClickListener(v -> {
            dismiss();
            if (mListener != null) mListener.onRestart();
        });
    }
}
