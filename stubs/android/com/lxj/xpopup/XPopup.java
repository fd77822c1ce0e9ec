/*
 * Stand-in for XPopup's entry point (the XPopup library is not served here): XPopup.Builder makes
 * the popups the app shows: its own (asCustom), a confirm box (asConfirm) and a list attached to
 * the watched view (asAttachList).
 */
package com.lxj.xpopup;

import android.content.Context;
import android.view.View;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.AttachListPopupView;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class XPopup {

    public static class Builder {
        private final Context context;
        private View atView;

        public Builder(Context context) {
            this.context = context;
        }

        /** The view an attach list opens beside. */
        public Builder watchView(View view) {
            this.atView = view;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            return popupView;
        }

        public ConfirmPopupView asConfirm(CharSequence title, CharSequence content, OnConfirmListener confirmListener) {
            return new ConfirmPopupView(context, title, content, confirmListener);
        }

        public AttachListPopupView asAttachList(String[] data, int[] iconIds, OnSelectListener selectListener) {
            return new AttachListPopupView(context, atView, data, iconIds, selectListener);
        }
    }
}
