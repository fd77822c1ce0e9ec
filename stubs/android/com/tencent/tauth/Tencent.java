/*
 * Stand-in for the QQ sign-in SDK's entry (the service is not served here): sign-in goes through
 * the QQ app; this stand-in refuses it, saying whether QQ is even installed.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class Tencent {

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context.getApplicationContext());
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        if (!installed) {
            listener.onError(new UiError(-6, "未安装QQ", "appId=" + appId + " scope=" + scope));
        } else {
            listener.onError(new UiError(-1, "QQ授权被拒绝", "appId=" + appId + " scope=" + scope));
        }
        return -1;
    }
}
