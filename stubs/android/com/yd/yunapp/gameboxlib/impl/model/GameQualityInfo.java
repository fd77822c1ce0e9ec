/*
 * Stand-in for the baiduyun cloud-phone SDK's (com.yd.yunapp.gameboxlib) GameQualityInfo: the
 * stream size and bit rate asked for by DeviceControl.setVideoLevel.
 */
package com.yd.yunapp.gameboxlib.impl.model;

public class GameQualityInfo {
    private int bitRate;
    private int width;
    private int height;

    public void setBitRate(int bitRate) { this.bitRate = bitRate; }

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    public int getBitRate() { return bitRate; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override
    public String toString() {
        return width + "x" + height + "@" + bitRate;
    }
}
