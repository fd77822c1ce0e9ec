/*
 * Stand-in for XPopup's AttachListPopupView (the XPopup library is not served here): a list of
 * texts shown beside the watched view; tapping one calls the OnSelectListener with its position
 * and text and closes the list.
 */
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class AttachListPopupView extends BasePopupView {

    private final String[] data;
    private final int[] iconIds;
    private final OnSelectListener selectListener;
    private final View atView;

    public AttachListPopupView(Context context, View atView, String[] data, int[] iconIds, OnSelectListener listener) {
        super(context);
        this.atView = atView;
        this.data = data;
        this.iconIds = iconIds;
        this.selectListener = listener;
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected int getPopupGravity() {
        return Gravity.TOP | Gravity.START;
    }

    /**
     * This stub always places the list just below the watched view's left edge, or at the top-left
     * corner when there is no watched view; XPopup's own attach list also checks the room left on
     * screen and may open above the view.
     */
    @Override
    protected void placeContent(LayoutParams params) {
        if (atView != null) {
            int[] at = new int[2];
            atView.getLocationInWindow(at);
            params.leftMargin = at[0];
            params.topMargin = at[1] + atView.getHeight();
        }
    }

    @Override
    protected View createContent() {
        Context context = getContext();
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < data.length; i++) {
            TextView item = new TextView(context);
            item.setText(data[i]);
            item.setPadding(pad, pad, pad, pad);
            if (iconIds != null && i < iconIds.length) {
                item.setCompoundDrawablesWithIntrinsicBounds(iconIds[i], 0, 0, 0);
            }
            final int position = i;
            item.setOnClickListener(v -> {
                dismiss();
                if (selectListener != null) selectListener.onSelect(position, data[position]);
            });
            list.addView(item);
        }
        return list;
    }
}
