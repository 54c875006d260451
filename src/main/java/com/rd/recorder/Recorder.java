/*
 * Wraps a native recording engine for one recorder id, driving it through numbered feature calls
 * and a dedicated HandlerThread. Caller-facing methods such as startRecord, requestStop,
 * onPreviewData and queueVideoFrame post numbered messages to that thread: 5 to start, 6 to stop,
 * 4 and 7 to encode video, and 9 to poll status. handleMessage sends each one on to
 * handleStartRecord, stopRecord, handleVideoMessage or handleVideoResult. The recording, starting,
 * stopping and preview flags are shared between caller threads and the worker and are mostly
 * guarded by the instance monitor, while video encoding holds the separate lock object. Outcomes
 * go back as message 1 on the caller's Handler and out as broadcasts, with native error values
 * mapped by findError.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.config.FilterConfig;
import com.rd.recorder.config.RecordConfig;
import com.rd.recorder.log.RecordLogger;

import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * 录制对象
 */
@SuppressLint("NewApi")
class Recorder implements Handler.Callback {

    /* used by the native code */
    private int m_nNativeHandle;

    /**
     * Bound to the worker looper and set to null by release; handleMessage, requestStop,
     * onPreviewData and queueVideoFrame all check for null before using it.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private int recorderId = 0;

    private Context context;
    /* is preview enabled */
    private boolean previewEnabled;
    /**
     * Receives message 1 from notifyResult, with recordType as arg1 and the result as arg2;
     * cleared by release, after which notifications are dropped.
     */
    private Handler callbackHandler;

    void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    /**
     * startRecord accepts only 1 and 2 and throws on anything else. handleStartRecord and
     * handleVideoResult also use it to pick fallback result codes.
     */
    private int recordType = 0;

    private String outputPath = null;
    private String tag = "";
    private double speed = 1.0;
    /**
     * Set by requestStop so that only one stop message is pending at a time; stopRecord clears it
     * when it finishes or finds nothing recording.
     */
    private boolean stopping;

    Recorder(Context context, int id, Handler callbackHandler) {
        this.context = context;
        recorderId = id;
        this.callbackHandler = callbackHandler;

        // The debug flag goes to the native side before the worker thread exists.
        applyFeature(7, new int[]{RecorderManager.getInstance().isDebugable() ? 1 : 0});
        //开启录制队列
        handlerThread = new HandlerThread("RecorderThread-" + recorderId);
        // The thread must be started before getLooper, which waits for its looper; the handler is
        // then built on that looper with this object as callback.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }


    /**
     * 释放资源
     */
    @SuppressLint("NewApi")
    void release() {
        // Feature 8 is applied first. Only pending video messages 4 and 7 are then removed; other
        // queued messages are ignored by handleMessage once handler is null.
        applyFeature(8, null);

        if (handler != null) {
            handler.removeMessages(4);
            handler.removeMessages(7);
            handler = null;
        }
        if (handlerThread != null) {
            // quitSafely, available from API 18, still delivers messages already due. Older
            // releases use quit, which drops everything pending.
            if (CoreUtils.hasJELLY_BEAN_MR2()) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
        callbackHandler = null;
    }

    /**
     * 相机获取的数据格式
     */
    int getImageReaderFormat() {
        return DeviceSupportUtils.getImageReaderFormat();
    }

    /**
     * NV21 by default; -1 selects texture input.
     */
    private int imageFormat = ImageFormat.NV21;
    /**
     * 传输的数据格式
     */
    int getImageFormat() {

        return imageFormat;
    }

    /**
     * @param format NV21, or -1 for texture input (API 18+)
     */
    @SuppressLint("NewApi")
    void setImageFormat(int format) {
        // -1 is only accepted from API 18 on. For example, -1 on API 17, or any format other than
        // NV21, throws InvalidParameterException and leaves the format unchanged.
        boolean isTextureFormat = format == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (format != ImageFormat.NV21 && !isTextureFormat) {
            throw new InvalidParameterException("");
        }
        imageFormat = format;
    }

    /**
     * start transmitting with the given EGL context.
     * @hide
     */
    @SuppressLint("NewApi")
    boolean initTransmit(EGLContext context) {
        // Only texture mode on API 18+ reaches native code; otherwise it returns false. API 21+
        // reads the long native handle, older levels the int handle, and any non-negative result
        // from initializeTransmit counts as success.
        if (getImageFormat() == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long handle;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                handle = context.getNativeHandle();
            } else {
                handle = context.getHandle();
            }
            return initializeTransmit(handle) >= 0;
        } else {
            return false;
        }
    }

    /**
     * @param handle native handle of the EGL context
     * @hide
     */
    private native int initializeTransmit(long handle);

    /**
     * @hide
     */
    native int uninitializeTransmit();

    /**
     * 适配
     *
     * @hide
     */
    void setVideoSize(int width, int height) {
        applyFeature(11, new int[]{width, height});
    }

    /**
     * is transmitting
     */
    boolean isTransmitting() {
        // Feature 12 reports the state; any non-negative return means true, which also holds for
        // isEncoding with feature 13.
        return applyFeature(12, null) >= 0;
    }

    /**
     * is encoding
     */
    boolean isEncoding() {
        return applyFeature(13, null) >= 0;
    }

    /**
     * reset all the status
     */
    void reset() {
        applyFeature(14, null);
    }

    /**
     * 是否正在录制
     */
    private boolean recording;

    /**
     * @param recording recording status
     */
    private void setRecording(boolean recording) {
        // Uses the same instance monitor as the synchronized startRecord, so flag updates and
        // start requests are ordered against each other.
        synchronized (this) {
            this.recording = recording;
        }
    }

    /**
     * is recording
     */
    boolean isRecording() {
        synchronized (this) {
            return recording;
        }
    }

    /**
     * set preview enabled
     */
    public void setPreviewEnabled(boolean previewEnabled) {
        synchronized (this) {
            this.previewEnabled = previewEnabled;
        }
    }

    /**
     * is preview enabled
     */
    boolean isPreviewEnabled() {
        synchronized (this) {
            return previewEnabled;
        }
    }

    /**
     * starting status
     */
    private boolean starting;

    /**
     * is starting
     */
    boolean isStarting() {
        synchronized (this) {
            return starting;
        }
    }

    /**
     * set starting status
     */
    void setStarting(boolean starting) {
        this.starting = starting;
    }

    /**
     * When true, handleStartRecord skips the native start and then requests a non-discarding stop
     * at once.
     */
    private boolean localOnly = false;

    void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
    }

    /**
     * make feature
     *
     * @param featureId action id
     * @param params    parameters
     */
    private native int applyFeature(int featureId, int[] params);

    /**
     * 是否混音
     *
     * @param mixAudio true:使用 false:不使用
     */
    public native void enableMixAudio(boolean mixAudio);

    private native void setMixAudioFactor(double factor);

    private int mixAudioLimit = 10000;
    private final int defaultMixAudio = 10000;

    /**
     * 调整音量大小
     *
     * @param percent 音量大小（百分比）
     */
    public void setMixAudioPercent(int percent) {
        // The percent is scaled to a factor without clamping, so 50 gives 0.5 and 150 gives 1.5.
        setMixAudioFactor(percent / 100.0);
    }


    /**
     * 自定义参数
     */
    private int applyRecordInfo() {
        return applyFeature(9, new int[]{RecorderManager.getInstance().getRecordInfo()});
    }


    /**
     * 显示预览
     */
    void setDisplayEnabled(boolean enabled) {
        applyFeature(6, new int[]{enabled ? 1 : 0});
    }

    /**
     * 滤镜
     */
    void setFilterConfig(FilterConfig config) {
        // A null config skips the filter parameters, but the front-mirror flag (feature 10) is
        // sent in every case. A nonzero return is only logged.
        if (config != null) {
            int ret = applyFeature(3, config.getParams());
            if (ret != 0) {
                LogUtil.e("Recorder", "");
            }
        }
        applyFeature(10, new int[]{RecorderManager.getInstance().getConfig().isEnableFrontMirror() ? 1 : 0});
    }

    /**
     * 视频录制的配置
     */
    void setRecordConfig(RecordConfig config) {
        if (config != null) {
            // A nonzero native return is only logged; the caller sees no error.
            int ret = applyFeature(2, config.getConfiguration());
            if (ret != 0) {
                LogUtil.e("Recorder", "");
            }
        }
    }

    /**
     * 屏幕旋转方向
     */
    void setOrientation(int orientation) {
        applyFeature(5, new int[]{orientation});
    }

    /**
     * 混音
     */
    public native void onBind(RdMediaPlayer[] players);

    private final double minSpeed = 0.10;
    private final double maxSpeed = 10;

    /**
     * 录制地址
     */
    void setOutput(String path, String stamp, double speedUp) {
        outputPath = path;
        this.tag = stamp;
        // Speed is clamped to 0.10 through 10: 0.05 becomes 0.10, 20 becomes 10, and 2.5 stays
        // 2.5.
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speedUp));
    }

    /**
     * start recording
     */
    synchronized void startRecord() throws RecorderStateException {
        // An active recording throws code -4. The inner block re-enters the monitor this
        // synchronized method already holds.
        if (isRecording()) {
            throw new RecorderStateException(-4, "");
        }
        synchronized (this) {
            String args;
            // Type 2 packs the tag and speed into the task string, and type 1 packs the buffer
            // time instead. Any earlier pending start (5) is dropped, so only the latest request
            // runs; starting stays true until handleStartRecord clears it.
            if (recordType == 2) {
                args = String.format(Locale.getDefault(), "", recorderId, RecorderManager.getInstance().getConfig().getSourceRTSPUrl(), outputPath, tag, speed);
                starting = true;
                handler.removeMessages(5);
                handler.obtainMessage(5, args).sendToTarget();
            } else if (recordType == 1) {
                args = String.format(Locale.getDefault(), "", recorderId, RecorderManager.getInstance().getConfig().getSourceRTSPUrl(), outputPath, RecorderManager.getInstance().getConfig().getBufferTime() + "");
                starting = true;
                handler.removeMessages(5);
                handler.obtainMessage(5, args).sendToTarget();
            } else {
                // Any other type clears starting and throws code -1 without posting anything.
                starting = false;
                RecordLogger.writeLog(this.toString() + "Start record  failed,wrong recording type");
                throw new RecorderStateException(-1, "Start record  failed,wrong recording type!");
            }
        }
    }


    /**
     * 在录制线程中开始传输
     */
    private void handleStartRecord(String taskParam) {
        // Runs on the worker thread. When localOnly is set, nResult stays 0, so the success path
        // runs before the immediate stop at the end.
        int nResult = 0;
        String step = "";
        try {
            if (!localOnly) {
                // The record info, audio filter, noise level (only when above 0) and mix settings
                // are applied whatever the start returned. An exception is only logged, so nResult
                // keeps the value it had before the throw.
                nResult = startStreamTransmission(taskParam, getImageFormat(), 0L, RecorderManager.getInstance().getPlayers(), getImageReaderFormat());
                applyRecordInfo();
                AudioFilter audioFilter = RecorderManager.getInstance().getAudioFilter();
                if (audioFilter != null) {
                    setAudioFilter(audioFilter.ordinal());
                }

                int noise = RecorderManager.getInstance().getAudioNsLevel();
                if (noise > 0) {
                    setAudioNsLevel(noise);
                }
                boolean mix = RecorderManager.getInstance().isEnableMixAudio();
                enableMixAudio(mix);
                if (mix) {
                    setMixAudioPercent(RecorderManager.getInstance().getMixFactor());
                }
            }
        } catch (Exception e) {
            LogUtil.i(this.toString(), "onStartRecordException" + e.getMessage());
            RecordLogger.writeLog(toString() + "onStartRecord:Exception\u951b\ufffd" + step + "" + e.toString());
            e.printStackTrace();
        }
        String errmsg = "";
        // On failure, findError maps the code; an unmapped code becomes -8 for type 1. For
        // example, -5 lies above -0xffff, so findError returns null: type 1 reports -8, while type
        // 2 keeps -5.
        if (nResult != 0) {
            ErrorInfo info = findError(nResult);
            if (info != null) {
                LogUtil.e(this.toString(), "onStartRecordException" + info.message + "-" + info.result);
                errmsg = info.message;
                nResult = info.result;
                RecordLogger.writeLog(toString() + "//11-onStartRecord:" + nResult + "-" + errmsg);
            } else if (recordType == 1) {
                nResult = -8;
            }
            RecordLogger.writeLog(toString() + "onStartRecord:" + nResult);
            synchronized (this) {
                starting = false;
            }
            RecordLogger.writeLog(toString() + "onStartRecord:" + starting);
            notifyResult(nResult);
            context.sendBroadcast(RecordBroadcast.create(recorderId, recordType, nResult, errmsg));
        } else {
            // On success, the recording flag is set before status polling (message 9) begins,
            // because the poll loop only reschedules while recording.
            setRecording(true);
            handler.sendEmptyMessage(9);
        }

        // Cleared on both the success and failure paths.
        synchronized (this) {
            starting = false;
        }

        if (localOnly) {
            requestStop(false);
        }
    }

    /**
     * Returns false if a stop is already pending. It drops the status poll (9) and any earlier
     * stop (6), then posts 6 with arg1 and arg2 set to 1 to keep output, or 0 to discard it.
     */
    boolean requestStop(boolean discard) {
        synchronized (this) {
            if (stopping) {
                return false;
            }
            stopping = true;
            if (handler != null) {
                handler.removeMessages(9);
                handler.removeMessages(6);
                handler.obtainMessage(6, !discard ? 1 : 0, !discard ? 1 : 0).sendToTarget();
            }
            return true;
        }
    }

    /**
     * Runs on the worker thread. If nothing is recording, it only clears stopping. Otherwise it
     * drops queued video messages before stopping native transmission, so no encode runs after the
     * stop.
     */
    protected void stopRecord(boolean discard) {
        synchronized (this) {
            if (!recording) {
                stopping = false;
                return;
            }
        }
        String errmsg = "";
        handler.removeMessages(7);
        handler.removeMessages(4);
        int ret = stopStreamTransmission(RecorderManager.getInstance().getPlayers());
        setRecording(false);
        if (!discard) {
            int result;
            // Result mapping: a negative ret goes through findError, or becomes -1 if unmapped. A
            // ret of 1 gives 4, and any other non-negative ret, such as 0, gives 1. Discarded
            // stops send no broadcast here.
            if (ret < 0) {
                ErrorInfo info = findError(ret);
                if (info != null) {
                    result = info.result;
                    errmsg = info.message;
                } else {
                    result = -1;
                }
            } else if (ret == 1) {
                result = 4;
            } else {
                result = 1;
            }
            Intent broadcast = RecordBroadcast.create(recorderId, recordType, result, errmsg);
            context.sendBroadcast(broadcast);
        }
        starting = false;
        synchronized (this) {
            // Clearing stopping last lets the next requestStop post a new stop.
            stopping = false;
        }
    }


    private native int startStreamTransmission(String value, int imageformat, long ageFilter, RdMediaPlayer[] player, int imageReaderFormat);

    public native int pauseStreamTransmission(RdMediaPlayer[] player);

    public native int continueStreamTransmission(RdMediaPlayer[] player);

    private native int stopStreamTransmission(RdMediaPlayer[] player);

    private native void setCameraPreviewData(byte[] data);

    private native void setCustomData(Bitmap bitmap, byte[] data);

    /**
     * Frames are forwarded only while preview is on, recording is active and the handler is alive.
     * Earlier pending 4 messages are removed, so at most one encode of the latest data is queued.
     */
    void onPreviewData(byte[] data) {
        synchronized (this) {
            if (previewEnabled && recording && handler != null) {
                setCameraPreviewData(data);
                handler.removeMessages(4);
                handler.sendEmptyMessage(4);
            }
        }
    }

    private boolean paused = false;

    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /**
     * 暂停录制
     */
    int pauseRecord() {
        // Returns -1 without native calls when not recording; otherwise it drops pending preview
        // encodes before pausing.
        int nResult = -1;
        if (isRecording()) {
            handler.removeMessages(4);
            paused = true;
            nResult = pauseStreamTransmission(RecorderManager.getInstance().getPlayers());
        }
        return nResult;
    }

    /**
     * continue sync.
     */
    int resumeRecord() {
        // Returns -1 unless paused; the flag is cleared before the native resume.
        int nResult = -1;
        if (isPaused()) {
            paused = false;
            nResult = continueStreamTransmission(RecorderManager.getInstance().getPlayers());
        }
        return nResult;
    }


    /**
     * 视频编码
     */
    private void handleVideoMessage(Message msg) {
        int nEncodeResultOrNotifyStatus = 0;
        if (isRecording()) {
            // Encoding holds lock, the same monitor queueVideoFrame uses, so queuing and encoding
            // do not overlap. The result is handled after the lock is released.
            synchronized (lock) {
                if (msg.what == 7) {
                    // The stamp is rebuilt from arg1 (high) and arg2 (low). The mask stops sign
                    // extension: for 0x180000000, arg2 is -2147483648, and masking gives
                    // 0x80000000, so the result is 0x180000000 again.
                    long stamp = (long) msg.arg1 << 32 | msg.arg2 & 0xffffffffL;
                    VideoFrame frame = (VideoFrame) msg.obj;
                    // A null frame still encodes, passing null arrays and zero values to the
                    // texture encoder.
                    if (frame == null) {
                        nEncodeResultOrNotifyStatus = videoTextureEncodeAndTransmit(stamp, RecorderManager.getInstance().isFaceFront(), null, null, 0, null, 0, 0, 0, null, RecorderManager.getInstance().enableVideoFilter);
                    } else {
                        nEncodeResultOrNotifyStatus = videoTextureEncodeAndTransmit(stamp, RecorderManager.getInstance().isFaceFront(), frame.texture, frame.textureFbo, frame.rotation, frame.matrix, RecorderManager.getInstance().getBeautifyLevel(), frame.id, frame.adapt, frame.renderer, RecorderManager.getInstance().enableVideoFilter);
                    }
                } else {
                    // Message 4 encodes the data previously handed over by setCameraPreviewData.
                    nEncodeResultOrNotifyStatus = videoEncodeAndTransmit();
                }
            }
            handleVideoResult(nEncodeResultOrNotifyStatus);
        }
    }


    private void handleVideoResult(int nEncodeResultOrNotifyStatus) {
        String notify = "";
        // Zero or negative values are failures. Mapped codes use findError. Unmapped ones become
        // -10 for type 1 and -1 for type 2, and other types keep their value. For example, 0 with
        // type 1 becomes -10.
        if (nEncodeResultOrNotifyStatus <= 0) {
            RecordLogger.writeLog("handleVideoEncodeOrNotify--nEcodeResultOrNotifyStaus <= 0:" + nEncodeResultOrNotifyStatus);
            ErrorInfo info = findError(nEncodeResultOrNotifyStatus);
            if (info != null) {
                notify = info.message;
                nEncodeResultOrNotifyStatus = info.result;
                RecordLogger.writeLog("handleVideoEncodeOrNotify->" + nEncodeResultOrNotifyStatus + "" + info.message);
            } else {
                if (recordType == 1) {
                    notify = "";
                    nEncodeResultOrNotifyStatus = -10;
                } else if (recordType == 2) {
                    notify = "";
                    nEncodeResultOrNotifyStatus = -1;
                }
                RecordLogger.writeLog("handleVideoEncodeOrNotify-live>" + nEncodeResultOrNotifyStatus + "" + notify);
            }
            // A failure is never reported as 0: for types other than 1 and 2, an unmapped 0
            // becomes -1.
            if (nEncodeResultOrNotifyStatus == 0) {
                nEncodeResultOrNotifyStatus = -1;
            }
            // Stops with discard, so stopRecord sends no broadcast and this method sends its own
            // with result and result_info extras.
            stopRecord(true);
            notifyResult(nEncodeResultOrNotifyStatus);

            Intent broadcast = RecordBroadcast.create(recorderId, recordType);
            broadcast.putExtra("result", nEncodeResultOrNotifyStatus);
            broadcast.putExtra("result_info", notify);
            context.sendBroadcast(broadcast);
        } else if (recordType == 1 || recordType == 2) {
            // Positive values are successes; for types 1 and 2 they only refresh the uploaded time
            // and fps.
            RecorderManager.getInstance().updateRecordStatus(getRecordUploadedTime(), getRecordFps());
        }
    }

    private native int videoEncodeAndTransmit();

    /**
     * Guards the shared native video path between queueVideoFrame and handleVideoMessage.
     */
    public final Object lock = new Object();

    /**
     * Only the newest texture frame waits: an earlier pending 7 is removed. The 64-bit stamp is
     * split into two ints because Message carries only int arguments.
     */
    void queueVideoFrame(long stamp, VideoFrame frame) {
        synchronized (lock) {
            if (recording && handler != null) {
                handler.removeMessages(7);
                int high = (int) (stamp >> 32);
                int low = (int) stamp;
                handler.obtainMessage(7, high, low, frame).sendToTarget();
            }
        }
    }

    private native int videoTextureEncodeAndTransmit(final long timestamp, final boolean isCameraFacingFront, final int[] texture, final int[] texture_fbo, final double rotation, final float[] matrix, final int level, final int id, final int adapt, final GL2Renderer gl2Renderer, boolean isEnableVideoFilter);

    public native int audioEncodeAndTransmit(short[] abSample, int allLen);

    public native int setAudioDiscardTime(int second);

    public native int setAudioFilter(int nFilterType);

    public native int setAudioNsLevel(int nNSLevel);

    /**
     * Passes length 0, volume 1.0 and zero bits and channels to the native encoder. The other
     * overload returns -1 without a native call when length is 0 or less.
     */
    int encodeAudioBytes(byte[] audioBytes) {
        return nativeAudioBytesEncodeAndTransmit(0, audioBytes, 1.0f, 0, 0);
    }

    int encodeAudioBytes(int length, byte[] audioBytes, float volume, int bitspersample, int channels) {
        int nResult = -1;
        if (length > 0) {
            nResult = nativeAudioBytesEncodeAndTransmit(length, audioBytes, volume, bitspersample, channels);
        }
        return nResult;
    }

    private native int nativeAudioBytesEncodeAndTransmit(int length, byte[] audioBytes, float volume, int bitspersample, int channels);


    public native int updateOSD(Bitmap bmp, int recordMode, int countDown);

    private native int setCountdownTime(long milliseconds);

    /**
     * @hide
     */
    public native int setAudioMute(boolean mute);

    public static native int apiIsRDEncyptVideo(String inputfile);

    public static native int apiRDVideoEncypt(String inputfile);

    /**
     * 录制的上传时长
     */
    private native int getRecordUploadedTime();

    /**
     * 录制的Fps
     */
    private native int getRecordFps();

    /**
     * Always returns true so the message counts as handled. A null handler means release ran, so
     * late messages are ignored. Exceptions are logged rather than thrown, so the worker looper
     * keeps running.
     */
    public boolean handleMessage(Message msg) {
        try {
            if (handler == null) {
                return true;
            }
            switch (msg.what) {
                case 7:
                case 4:
                    handleVideoMessage(msg);
                    break;
                case 5:
                    handleStartRecord(String.valueOf(msg.obj));
                    break;
                case 6:
                    RecordLogger.writeLog("handleMessage->MSG_WHAT_STOP_RECORD6");
                    // arg1 of 1 means keep the output; any other value discards it.
                    stopRecord(msg.arg1 != 1);
                    break;
                case 9:
                    RecordLogger.writeLog("handleMessage->MSG_WHAT_READ_LIVE_UPLOADED_TIME9");
                    // Polling passes 1 to handleVideoResult, which takes the success path and
                    // refreshes status. The message removes itself first, then reschedules every
                    // 20 ms while recording; requestStop and a cleared recording flag both end the
                    // loop.
                    handleVideoResult(1);
                    handler.removeMessages(9);
                    if (isRecording()) {
                        msg = handler.obtainMessage(9);
                        handler.sendMessageDelayed(msg, 20L);
                    }
                    break;
                default:
                    RecordLogger.writeLog(this.toString() + "handleMessage-default" + msg.what);
                    break;
            }
        } catch (Exception e) {
            RecordLogger.writeLog(this.toString() + "Check handler" + msg.what + "," + e.getMessage());
            LogUtil.e("Recorder", "Check handler" + msg.what + "," + e.getMessage());
        }
        return true;
    }


    private void notifyResult(int result) {
        if (callbackHandler != null) {
            callbackHandler.obtainMessage(1, recordType, result).sendToTarget();
        }
    }

    /**
     * Each entry pairs a native error number, matched against findError's low 16 bits, with the
     * result reported to the app.
     */
    private static final ErrorInfo[] errorCodes = new ErrorInfo[]{
            new ErrorInfo(2, -8, ""),
            new ErrorInfo(3, -10, ""),
            new ErrorInfo(4, -11, ""),
            new ErrorInfo(5, -12, ""),
            new ErrorInfo(6, -13, ""),
            new ErrorInfo(7, -14, ""),
            new ErrorInfo(8, -15, ""),
            new ErrorInfo(9, -16, ""),
            new ErrorInfo(10, -17, ""),
            new ErrorInfo(11, -18, ""),
            new ErrorInfo(14, -19, ""),
            new ErrorInfo(10056, -201, ""),
    };

    /**
     * Maps a native error value to its error info, or null when it holds no error number.
     *
     * @hide
     */
    public static ErrorInfo findError(int nCodeValue) {
        int errorLine = 0;
        int errorNo = 0;
        if (nCodeValue < -0xffff) {
            //high 16 bits: error line
            errorLine = -nCodeValue >> 16;
            //low 16 bits: error number
            errorNo = -nCodeValue & 0xffff;
        }

        for (int i = 0; i < errorCodes.length; i++) {
            if (errorCodes[i].code == errorNo) {
                LogUtil.e("Recorder", String.format("errorLine:%d,errorNo:%d,appResult:%d", errorLine, errorCodes[i].code, errorCodes[i].result));
                return errorCodes[i];
            }
        }
        // Values from -0xffff upward leave the number at 0, which no entry matches, so the result
        // is null. An unlisted number such as 20 gives a new entry with -20 as both code and
        // result.
        return errorNo == 0 ? null : new ErrorInfo(-errorNo, -errorNo, "", errorLine);

    }
}
