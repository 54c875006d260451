package com.rd.recorder.api;

/**
 * 音频滤镜类型, handed to the native side by its ordinal
 */
public enum AudioFilter {
    NONE,
    ECHO,
    REVERB,
    ROBOT
}
