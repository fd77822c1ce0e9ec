package org.zendeza;

import android.content.Context;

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
    }

    public DeviceControl getDeviceControl(String deviceInfo, String supplierKey) {
        return new DeviceControlImpl(mAppContext, supplierKey, deviceInfo);
    }
}
