package com.rd.recorder.config;

/**
 * 滤镜配置: the video filter's id and level
 */
public class FilterConfig {

    private final int id;
    private final int level;

    public FilterConfig(int id, int level) {
        this.id = id;
        this.level = level;
    }

    public int[] getParams() {
        return new int[]{id, level};
    }
}
