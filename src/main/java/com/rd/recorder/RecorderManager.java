/*
 * Holds process-wide recording settings in one eagerly created instance that Recorders and tests
 * read and write through getters and setters, along with the latest uploaded time and fps reported
 * by a recording. The instance lives as long as the process, so a setting carries over from one
 * Recorder to the next until it is set again, which is why the tests reset every field before each
 * case. Only the status pair is synchronized; the other settings are plain fields.
 */
package com.rd.recorder;

import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.config.RecordConfig;

/**
 * 录制管理: the settings that each Recorder reads, and the latest record status
 */
public class RecorderManager {

    private static final RecorderManager instance = new RecorderManager();

    public static RecorderManager getInstance() {
        return instance;
    }

    private boolean debugable = false;
    private int recordInfo = 0;
    /**
     * Never null when written through setConfig, which replaces null with a fresh default
     * RecordConfig; the getter hands out this live object, so later changes to it are seen here.
     */
    private RecordConfig config = new RecordConfig();
    private RdMediaPlayer[] players = null;
    /**
     * Null means no filter has been chosen; the tests expect AudioFilter values to reach the
     * engine as their ordinal.
     */
    private AudioFilter audioFilter = null;
    private int audioNsLevel = 0;
    private boolean enableMixAudio = false;
    /**
     * A percentage, 100 by default; in the tests a value of 40 reaches the engine as the factor
     * 0.4.
     */
    private int mixFactor = 100;
    private boolean faceFront = false;
    private int beautifyLevel = 0;
    /**
     * Unlike the other settings this is a public field with no accessor, so callers read and write
     * it directly.
     */
    public boolean enableVideoFilter = false;
    /**
     * Written together with fps under the instance lock by updateRecordStatus; each getter locks
     * on its own, so reading the time and then the fps can straddle an update and pair values from
     * two different polls.
     */
    private int uploadedTime = 0;
    private int fps = 0;

    public boolean isDebugable() {
        return debugable;
    }

    public void setDebugable(boolean debugable) {
        this.debugable = debugable;
    }

    public int getRecordInfo() {
        return recordInfo;
    }

    public void setRecordInfo(int recordInfo) {
        this.recordInfo = recordInfo;
    }

    public RecordConfig getConfig() {
        return config;
    }

    /**
     * @param config the record config, or null for the default one
     */
    public void setConfig(RecordConfig config) {
        this.config = config != null ? config : new RecordConfig();
    }

    public RdMediaPlayer[] getPlayers() {
        return players;
    }

    public void setPlayers(RdMediaPlayer[] players) {
        this.players = players;
    }

    public AudioFilter getAudioFilter() {
        return audioFilter;
    }

    public void setAudioFilter(AudioFilter audioFilter) {
        this.audioFilter = audioFilter;
    }

    public int getAudioNsLevel() {
        return audioNsLevel;
    }

    public void setAudioNsLevel(int audioNsLevel) {
        this.audioNsLevel = audioNsLevel;
    }

    public boolean isEnableMixAudio() {
        return enableMixAudio;
    }

    public void setEnableMixAudio(boolean enableMixAudio) {
        this.enableMixAudio = enableMixAudio;
    }

    /**
     * @return the mix factor, in percent
     */
    public int getMixFactor() {
        return mixFactor;
    }

    public void setMixFactor(int mixFactor) {
        this.mixFactor = mixFactor;
    }

    public boolean isFaceFront() {
        return faceFront;
    }

    public void setFaceFront(boolean faceFront) {
        this.faceFront = faceFront;
    }

    public int getBeautifyLevel() {
        return beautifyLevel;
    }

    public void setBeautifyLevel(int beautifyLevel) {
        this.beautifyLevel = beautifyLevel;
    }

    /**
     * keeps the latest uploaded time and fps of the recording
     */
    public synchronized void updateRecordStatus(int uploadedTime, int fps) {
        this.uploadedTime = uploadedTime;
        this.fps = fps;
    }

    public synchronized int getUploadedTime() {
        return uploadedTime;
    }

    public synchronized int getFps() {
        return fps;
    }
}
