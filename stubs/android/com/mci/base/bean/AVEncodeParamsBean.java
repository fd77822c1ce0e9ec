/*
 * Stand-in for the vendor SDKs' shared com.mci.base.bean.AVEncodeParamsBean: the encode settings
 * for the phone's camera/mic upload, here with their defaults.
 */
package com.mci.base.bean;

public class AVEncodeParamsBean {
    private int width = 720;
    private int height = 1280;
    private int bitrate = 2048;
    private int fps = 30;

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getBitrate() { return bitrate; }

    public int getFps() { return fps; }

    @Override
    public String toString() {
        return width + "x" + height + "@" + bitrate + "kbps/" + fps + "fps";
    }
}
