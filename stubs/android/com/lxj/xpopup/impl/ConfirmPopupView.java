/*
 * Stand-in for XPopup's ConfirmPopupView (the XPopup library is not served here): a centred box
 * with a title, a message and cancel / confirm buttons; confirm calls the OnConfirmListener, both
 * close the popup.
 */
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends CenterPopupView {

    private final CharSequence title;
    private final CharSequence content;
    private final OnConfirmListener confirmListener;
    private CharSequence cancelText = "取消";
    private CharSequence confirmText = "确定";
    public TextView tvTitle, tvContent, tvCancel, tvConfirm;

    public ConfirmPopupView(Context context, CharSequence title, CharSequence content, OnConfirmListener listener) {
        super(context);
        this.title = title;
        this.content = content;
        this.confirmListener = listener;
    }

    public ConfirmPopupView setCancelText(CharSequence text) {
        cancelText = text;
        if (tvCancel != null) tvCancel.setText(text);
        return this;
    }

    public ConfirmPopupView setConfirmText(CharSequence text) {
        confirmText = text;
        if (tvConfirm != null) tvConfirm.setText(text);
        return this;
    }

    /**
     * The stub builds the box in code as a white box with a fixed width of 280 dp; XPopup's own
     * confirm popup inflates its layout from a resource instead.
     */
    @Override
    protected View createContent() {
        Context context = getContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(pad, pad, pad, pad);
        box.setLayoutParams(new LayoutParams((int) (280 * context.getResources().getDisplayMetrics().density), LayoutParams.WRAP_CONTENT));
        tvTitle = new TextView(context);
        tvTitle.setText(title);
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        tvContent = new TextView(context);
        tvContent.setText(content);
        tvContent.setGravity(Gravity.CENTER);
        LinearLayout buttons = new LinearLayout(context);
        tvCancel = new TextView(context);
        tvCancel.setText(cancelText);
        tvCancel.setGravity(Gravity.CENTER);
        tvCancel.setPadding(pad, pad, pad, 0);
        tvCancel.setOnClickListener(v -> dismiss());
        tvConfirm = new TextView(context);
        tvConfirm.setText(confirmText);
        tvConfirm.setGravity(Gravity.CENTER);
        tvConfirm.setPadding(pad, pad, pad, 0);
        tvConfirm.setTextColor(Color.parseColor("#3370FF"));
        tvConfirm.setOnClickListener(v -> {
            dismiss();
            if (confirmListener != null) confirmListener.onConfirm();
        });
        buttons.addView(tvCancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(tvConfirm, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        box.addView(tvTitle);
        box.addView(tvContent);
        box.addView(buttons);
        return box;
    }
}
