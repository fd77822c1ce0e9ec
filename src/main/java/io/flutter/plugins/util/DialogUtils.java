package io.flutter.plugins.util;

import android.app.Activity;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.PositionPopupView;
import com.velvanex.android.R;

/**
 * Popups shared by the screens.
 */
public class DialogUtils {

    /**
     * Shows, at the top of the screen, why a permission is asked for while the system asks it:
     * type 6 the camera, 5 the microphone. The caller dismisses the returned popup once answered.
     */
    public static BasePopupView showPermissionPopDialog(Activity activity, int type) {
        String title = type == 6 ? "相机权限使用说明" : "麦克风权限使用说明";
        String content = type == 6 ? "用于云手机中的拍照、扫码、视频通话等功能" : "用于云手机中的语音输入、语音通话等功能";
        return new XPopup.Builder(activity).asCustom(new PermissionPopup(activity, title, content)).show();
    }

    static class PermissionPopup extends PositionPopupView {
        private final String title;
        private final String content;

        PermissionPopup(Activity activity, String title, String content) {
            super(activity);
            this.title = title;
            this.content = content;
        }

        @Override
        protected int getImplLayoutId() {
            return R.layout.popup_permission;
        }

        @Override
        protected void onCreate() {
            ((TextView) findViewById(R.id.tvPermissionTitle)).setText(title);
            ((TextView) findViewById(R.id.tvPermissionContent)).setText(content);
        }
    }
}
