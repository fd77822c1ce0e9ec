/*
 * Stand-in for XPopup's PositionPopupView (the XPopup library is not served here): a popup whose
 * content sits at the top of the screen, over the content below it.
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;

public abstract class PositionPopupView extends BasePopupView {

    public PositionPopupView(Context context) {
        super(context);
    }

    @Override
    protected int getPopupGravity() {
        return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }
}
