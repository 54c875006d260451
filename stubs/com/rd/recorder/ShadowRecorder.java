/*
 * Each recorder's shadow keeps the arguments of its calls in fields and answers from them.
 * applyFeature stores params by feature id: feature 11's size (width, height) sets the byte length
 * a preview frame must have, for example 640x480 gives 460800. Feature 12 succeeds only while
 * transmitting, 13 only after a frame, and 8 or 14 clear the counters. Starting clears and
 * timestamps the session, and both encode paths count frames for getRecordFps. The encryption
 * marks sit in one static set shared by every recorder in the process.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A plain stand-in for the native recording and streaming engine behind Recorder's native methods, as a
 * Robolectric shadow registered in robolectric.properties. It keeps what each call hands it, per recorder,
 * and answers from that state; it neither encodes nor streams.
 */
@Implements(Recorder.class)
public class ShadowRecorder {

    /* native error lines of this stand-in, for -(line << 16 | errno) */
    static final int LINE_START = 1;
    static final int LINE_ENCODE = 2;
    /* errno 2 and 3 are in Recorder's error table */
    static final int ERRNO_NO_CONTEXT = 2;
    static final int ERRNO_BAD_FRAME = 3;

    private static final Set<String> encryptedFiles = new HashSet<>();

    final Map<Integer, int[]> features = new HashMap<>();
    long eglHandle;
    boolean transmitting;
    boolean paused;
    int frames;
    long startTime;
    byte[] previewData;
    Object[] textureFrame;
    boolean mixAudio;
    double mixFactor;
    RdMediaPlayer[] boundPlayers;
    int audioFilter;
    int audioNsLevel;
    int audioDiscardTime;
    boolean audioMute;
    Bitmap osd;
    int osdMode;
    int osdCountDown;

    private static int nativeError(int line, int errno) {
        return -(line << 16 | errno);
    }

    private void resetState() {
        transmitting = false;
        paused = false;
        frames = 0;
        startTime = 0;
    }

    @Implementation
    protected int applyFeature(int featureId, int[] params) {
        features.put(featureId, params);
        switch (featureId) {
            case 12:
                return transmitting ? 0 : -1;
            case 13:
                return frames > 0 ? 0 : -1;
            case 8:
            case 14:
                resetState();
                return 0;
            default:
                return 0;
        }
    }

    @Implementation
    protected int initializeTransmit(long handle) {
        if (handle == 0) {
            return -1;
        }
        eglHandle = handle;
        return 0;
    }

    @Implementation
    protected int uninitializeTransmit() {
        eglHandle = 0;
        return 0;
    }

    @Implementation
    protected int startStreamTransmission(String value, int imageformat, long ageFilter, RdMediaPlayer[] player, int reimageformat) {
        if (imageformat == -1 && eglHandle == 0) {
            return nativeError(LINE_START, ERRNO_NO_CONTEXT);
        }
        resetState();
        transmitting = true;
        startTime = SystemClock.uptimeMillis();
        return 0;
    }

    @Implementation
    protected int stopStreamTransmission(RdMediaPlayer[] player) {
        if (!transmitting) {
            return -1;
        }
        transmitting = false;
        return 0;
    }

    @Implementation
    protected int pauseStreamTransmission(RdMediaPlayer[] player) {
        paused = transmitting;
        return transmitting ? 0 : -1;
    }

    @Implementation
    protected int continueStreamTransmission(RdMediaPlayer[] player) {
        paused = false;
        return transmitting ? 0 : -1;
    }

    @Implementation
    protected void setCameraPreviewData(byte[] data) {
        previewData = data;
    }

    @Implementation
    protected int videoEncodeAndTransmit() {
        int[] size = features.get(11);
        if (size != null && (previewData == null || previewData.length != size[0] * size[1] * 3 / 2)) {
            return nativeError(LINE_ENCODE, ERRNO_BAD_FRAME);
        }
        return ++frames;
    }

    @Implementation
    protected int videoTextureEncodeAndTransmit(long timestamp, boolean isCameraFacingFront, int[] texture, int[] textureFbo, double rotation, float[] matrix, int level, int id, int adapt, GL2Renderer gl2Renderer, boolean isEnableVideoFilter) {
        textureFrame = new Object[]{timestamp, isCameraFacingFront, texture, textureFbo, rotation, matrix, level, id, adapt, gl2Renderer, isEnableVideoFilter};
        return ++frames;
    }

    private static int taken(int length, int arrayLength) {
        if (length > arrayLength) {
            return -1;
        }
        return length == 0 ? arrayLength : length;
    }

    @Implementation
    protected int audioEncodeAndTransmit(short[] abSample, int allLen) {
        return taken(allLen, abSample.length);
    }

    @Implementation
    protected int nativeAudioBytesEncodeAndTransmit(int length, byte[] audioBytes, float volume, int bitspersample, int channels) {
        return taken(length, audioBytes.length);
    }

    @Implementation
    protected void enableMixAudio(boolean mixAudio) {
        this.mixAudio = mixAudio;
    }

    @Implementation
    protected void setMixAudioFactor(double factor) {
        mixFactor = factor;
    }

    @Implementation
    protected void onBind(RdMediaPlayer[] players) {
        boundPlayers = players;
    }

    @Implementation
    protected int setAudioDiscardTime(int second) {
        audioDiscardTime = second;
        return 0;
    }

    @Implementation
    protected int setAudioFilter(int nFilterType) {
        audioFilter = nFilterType;
        return 0;
    }

    @Implementation
    protected int setAudioNsLevel(int nNSLevel) {
        audioNsLevel = nNSLevel;
        return 0;
    }

    @Implementation
    protected int setAudioMute(boolean mute) {
        audioMute = mute;
        return 0;
    }

    @Implementation
    protected int updateOSD(Bitmap bmp, int recordMode, int countDown) {
        osd = bmp;
        osdMode = recordMode;
        osdCountDown = countDown;
        return 0;
    }

    @Implementation
    protected int getRecordUploadedTime() {
        return startTime == 0 ? 0 : (int) (SystemClock.uptimeMillis() - startTime);
    }

    @Implementation
    protected int getRecordFps() {
        int time = getRecordUploadedTime();
        return time == 0 ? 0 : (int) (frames * 1000L / time);
    }

    @Implementation
    protected static int apiRDVideoEncypt(String inputfile) {
        File file = new File(inputfile);
        if (!file.isFile()) {
            return -1;
        }
        synchronized (encryptedFiles) {
            encryptedFiles.add(file.getAbsolutePath());
        }
        return 0;
    }

    @Implementation
    protected static int apiIsRDEncyptVideo(String inputfile) {
        File file = new File(inputfile);
        if (!file.isFile()) {
            return -1;
        }
        synchronized (encryptedFiles) {
            return encryptedFiles.contains(file.getAbsolutePath()) ? 1 : 0;
        }
    }
}
