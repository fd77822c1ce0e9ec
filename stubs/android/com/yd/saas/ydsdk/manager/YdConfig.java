/*
 * Stand-in for the ad SDK's YdConfig (the ad service is not served here): tells whether
 * MgInitManager has initialised the SDK.
 */
package com.yd.saas.ydsdk.manager;

public class YdConfig {

    private static volatile boolean sInit;

    public static boolean isInit() {
        return sInit;
    }

    public static void setInit(boolean init) {
        sInit = init;
    }
}
