/*
 * Stand-in for the txyun SDK's com.tencent.tcr.sdk.api.TcrSdk: init once per app; the access token
 * set before a session is made; sessions are only created after init (null otherwise), render views
 * only for a session.
 */
package com.tencent.tcr.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tcr.sdk.api.view.TcrRenderView;

public class TcrSdk {
    private static final TcrSdk INSTANCE = new TcrSdk();
    private Context mContext;
    private String mAccessInfo;
    private String mToken;

    public static TcrSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context, AsyncCallback<Void> callback) {
        mContext = context.getApplicationContext();
        Log.e("TcrSdk", "init");
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public boolean isInited() {
        return mContext != null;
    }

    public void setAccessToken(String accessInfo, String token) {
        mAccessInfo = accessInfo;
        mToken = token;
        Log.e("TcrSdk", "setAccessToken " + (TextUtils.isEmpty(token) ? "empty" : "set"));
    }

    public TcrSession createTcrSession(TcrSessionConfig config) {
        if (mContext == null) {
            Log.e("TcrSdk", "createTcrSession: TcrSdk not initialised");
            return null;
        }
        return new TcrSession(config, mAccessInfo, mToken);
    }

    public TcrRenderView createTcrRenderView(Activity activity, TcrSession session, TcrRenderView.TcrRenderViewType type) {
        if (session == null) {
            return null;
        }
        TcrRenderView view = new TcrRenderView(activity, session, type);
        session.setRenderView(view);
        return view;
    }
}
