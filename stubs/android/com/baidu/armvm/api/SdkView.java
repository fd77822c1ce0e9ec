/*
 * Stand-in for the baiduAPaas SDK's com.baidu.armvm.api.SdkView: the view the stream is drawn into;
 * here a plain frame that knows the BgsSdk session it was handed to.
 */
package com.baidu.armvm.api;

import android.content.Context;
import android.widget.FrameLayout;

import com.mci.commonplaysdk.BgsSdk;

public class SdkView extends FrameLayout {
    private BgsSdk mSdk;

    public SdkView(Context context) {
        super(context);
    }

    public void attach(BgsSdk sdk) {
        mSdk = sdk;
    }

    public BgsSdk getSdk() {
        return mSdk;
    }
}
