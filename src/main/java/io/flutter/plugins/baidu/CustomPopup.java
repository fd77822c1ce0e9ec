package io.flutter.plugins.baidu;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.SPUtils;
import com.lxj.xpopup.core.CenterPopupView;
import com.velvanex.android.R;

/**
 * The exit confirmation. "退出" stores the "不再提醒" choice as remind_flag (so the next exit closes
 * at once) and closes the player; "取消" only closes the popup.
 */
public class CustomPopup extends CenterPopupView {

    public CustomPopup(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_exit;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        CheckBox cbNoRemind = findViewById(R.id.cbNoRemind);
        findViewById(R.id.tvExitCancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tvExitConfirm).setOnClickListener(v -> {
            SPUtils.getInstance().put("remind_flag", cbNoRemind.isChecked());
            dismiss();
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        });
    }
}
