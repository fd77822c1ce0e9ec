/*
 * Stand-in for XPopup's BasePopupView (the XPopup library is not served here): a popup is a real
 * view laid over the activity's content (android.R.id.content) with a dimmed background; show()
 * adds it (inflating getImplLayoutId() and calling onCreate() the first time), dismiss() removes
 * it, and a tap on the dimmed area outside the popup's content dismisses it.
 */
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {

    private boolean created;
    private boolean showing;
    protected View popupContent;

    public BasePopupView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#80000000"));
        setClickable(true);
        setOnClickListener(v -> dismiss());
    }

    /** The popup's own layout; 0 when the subclass builds its content in code. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** Called once, after the content is in place. */
    protected void onCreate() {
    }

    /** Where the content sits over the activity. */
    protected int getPopupGravity() {
        return Gravity.CENTER;
    }

    /** Builds the content when there is no layout id. */
    protected View createContent() {
        return null;
    }

    public BasePopupView show() {
        if (showing) {
            return this;
        }
        if (!created) {
            popupContent = getImplLayoutId() != 0
                    ? LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false)
                    : createContent();
            if (popupContent != null) {
                popupContent.setClickable(true);
                ViewGroup.LayoutParams lp = popupContent.getLayoutParams();
                LayoutParams params = new LayoutParams(lp != null ? lp.width : LayoutParams.WRAP_CONTENT,
                        lp != null ? lp.height : LayoutParams.WRAP_CONTENT, getPopupGravity());
                if (lp instanceof MarginLayoutParams) {
                    params.setMargins(((MarginLayoutParams) lp).leftMargin, ((MarginLayoutParams) lp).topMargin,
                            ((MarginLayoutParams) lp).rightMargin, ((MarginLayoutParams) lp).bottomMargin);
                }
                placeContent(params);
                addView(popupContent, params);
            }
            created = true;
            onCreate();
        }
        Activity activity = findActivity(getContext());
        if (activity == null) {
            return this;
        }
        ViewGroup root = activity.findViewById(android.R.id.content);
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setZ(20000);
        showing = true;
        return this;
    }

    /** Lets a subclass move the content before it is added (an attach list sits by its view). */
    protected void placeContent(LayoutParams params) {
    }

    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        showing = false;
    }

    public boolean isShow() {
        return showing;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
