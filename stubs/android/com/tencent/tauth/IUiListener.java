/* Stand-in for the QQ sign-in SDK's listener (the service is not served here). */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
