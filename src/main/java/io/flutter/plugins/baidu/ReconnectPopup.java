package io.flutter.plugins.baidu;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;
import com.velvanex.android.R;

/**
 * Asks whether to reconnect the cloud phone after the stream was stopped in the background:
 * "重新连接" calls onSure, "退出" calls onCancel; both close the popup.
 */
public class ReconnectPopup extends CenterPopupView {

    private SureListener mSureListener;

    public ReconnectPopup(@NonNull Context context) {
        super(context);
    }

    public ReconnectPopup setSureListener(SureListener listener) {
        mSureListener = listener;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_reconnect;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findViewById(R.id.tvReconnectSure).setOnClickListener(v -> {
            dismiss();
            if (mSureListener != null) mSureListener.onSure();
        });
        findViewById(R.id.tvReconnectCancel).setOnClickListener(v -> {
            dismiss();
            if (mSureListener != null) mSureListener.onCancel();
        });
    }
}
