/*
 * Stand-in for the txyun SDK's com.tencent.tcr.sdk.api.data.ScreenConfig: the phone's screen size
 * and rotation ("0_degree", "90_degree", ...), sent with SCREEN_CONFIG_CHANGE.
 */
package com.tencent.tcr.sdk.api.data;

public class ScreenConfig {
    public int screenWidth;
    public int screenHeight;
    public String degree;

    public ScreenConfig(int screenWidth, int screenHeight, String degree) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.degree = degree;
    }

    @Override
    public String toString() {
        return screenWidth + "x" + screenHeight + " " + degree;
    }
}
