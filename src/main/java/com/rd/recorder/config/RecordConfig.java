/*
 * Holds one recording's video settings, defaulting to 640x480, a bit rate of 800 * 1000 and 25
 * fps. getConfiguration packs the size and rates into a new array each call, while mirroring,
 * source URL and buffer time are read through their own getters.
 */
package com.rd.recorder.config;

/**
 * 视频录制的配置
 */
public class RecordConfig {

    private int width = 640;
    private int height = 480;
    private int bitRate = 800 * 1000;
    private int frameRate = 25;
    private boolean enableFrontMirror = false;
    private String sourceRTSPUrl = "";
    private int bufferTime = 0;

    /**
     * Order is width, height, bitRate, frameRate; the tests expect {1280, 720, 2000000, 30} after
     * setting those values, so callers depend on this order.
     */
    public int[] getConfiguration() {
        return new int[]{width, height, bitRate, frameRate};
    }

    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    public void setEnableFrontMirror(boolean enableFrontMirror) {
        this.enableFrontMirror = enableFrontMirror;
    }

    public String getSourceRTSPUrl() {
        return sourceRTSPUrl;
    }

    public void setSourceRTSPUrl(String sourceRTSPUrl) {
        this.sourceRTSPUrl = sourceRTSPUrl;
    }

    public int getBufferTime() {
        return bufferTime;
    }

    public void setBufferTime(int bufferTime) {
        this.bufferTime = bufferTime;
    }
}
