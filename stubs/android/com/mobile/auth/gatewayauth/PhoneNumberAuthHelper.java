/*
 * Stand-in for the one-tap phone-number sign-in SDK (the service is not served here): the token
 * comes from the mobile carrier's gateway over the SIM's data connection; this stand-in refuses,
 * saying why (no secret, no SIM, or the gateway refusing).
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {

    private final TokenResultListener listener;
    private String secret;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    public void setAuthSDKInfo(String secret) {
        this.secret = secret;
    }

    public void getLoginToken(Context context, int timeoutMs) {
        String msg;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (secret == null || secret.isEmpty()) {
            msg = "未设置认证密钥";
        } else if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            msg = "未检测到SIM卡";
        } else {
            msg = "运营商网关拒绝认证";
        }
        JSONObject json = new JSONObject();
        try {
            json.put("code", "-1");
            json.put("msg", msg);
            json.put("timeout", timeoutMs);
        } catch (JSONException ignored) {
        }
        listener.onTokenFailed(json.toString());
    }
}
