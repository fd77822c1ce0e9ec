package org.zendeza;

import android.content.Context;
import android.util.Log;

import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrSdk;

/**
 * The app's one entry to the cloud-phone backends: set up once consent is given, then hands out a
 * DeviceControl for a device by its supplier key (ggyun, txyun, baiduyun, baiduAPaas).
 */
public class CloudPhoneManager {

    private static volatile CloudPhoneManager sInstance;

    private final Context mAppContext;

    private CloudPhoneManager(Context context) {
        this.mAppContext = context.getApplicationContext();
    }

    public static CloudPhoneManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CloudPhoneManager.class) {
                if (sInstance == null) {
                    sInstance = new CloudPhoneManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Sets up the vendor SDKs that need it before a device connects.
     */
    public void init(String appId, String secret) {
        // baiduyun's manager takes the app's id and secret; txyun's sessions need TcrSdk initialised.
        com.yd.yunapp.gameboxlib.CloudPhoneManager.getInstance(mAppContext).init(appId, secret);
        TcrSdk.getInstance().init(mAppContext, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.e("CloudPhoneManager", "TcrSdk init success");
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.e("CloudPhoneManager", "TcrSdk init failed " + code + " " + msg);
            }
        });
    }

    public DeviceControl getDeviceControl(String deviceInfo, String supplierKey) {
        return new DeviceControlImpl(mAppContext, supplierKey, deviceInfo);
    }
}
