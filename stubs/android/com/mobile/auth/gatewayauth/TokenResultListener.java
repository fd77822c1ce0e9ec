/* Stand-in for the one-tap phone-number sign-in SDK's listener (the service is not served here). */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
