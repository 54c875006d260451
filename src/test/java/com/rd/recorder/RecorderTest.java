/*
 * Robolectric tests that drive a Recorder and check, through the ShadowRecorder extracted for it,
 * what reached the engine, plus the callbacks and broadcasts it sends. Each test gets a fresh
 * recorder with a new id, whose work runs on its own looper named "RecorderThread-<id>"; tests
 * idle that looper to run queued work, and idle the main looper to deliver handler callbacks.
 * Because RecorderManager is a process-wide singleton, setUp restores every setting before
 * creating the recorder, and tearDown releases it.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.config.FilterConfig;
import com.rd.recorder.config.RecordConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.security.InvalidParameterException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /**
     * Static so ids keep rising across tests; each id names the recorder's thread and is carried
     * in its broadcasts.
     */
    private static int nextId = 0;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handler messages are recycled after dispatch, so each one is copied with Message.obtain
     * before being stored.
     */
    private final List<Message> callbacks = new ArrayList<>();
    private int id;
    private Recorder recorder;
    private ShadowRecorder engine;

    @Before
    public void setUp() {
        // Restores every manager setting, since values set by an earlier test would otherwise leak
        // into this one; setConfig(null) brings back a default RecordConfig.
        RecorderManager manager = RecorderManager.getInstance();
        manager.setDebugable(false);
        manager.setRecordInfo(0);
        manager.setConfig(null);
        manager.setPlayers(null);
        manager.setAudioFilter(null);
        manager.setAudioNsLevel(0);
        manager.setEnableMixAudio(false);
        manager.setMixFactor(100);
        manager.setFaceFront(false);
        manager.setBeautifyLevel(0);
        manager.enableVideoFilter = false;
        manager.updateRecordStatus(0, 0);
        // Created only after the reset, because construction already reads the manager (feature 7
        // carries the debug flag).
        recorder = create();
    }

    @After
    public void tearDown() {
        recorder.release();
    }

    private Recorder create() {
        id = ++nextId;
        // The callback returns true to mark each message handled; it runs on the main looper, so
        // tests idle that looper before reading callbacks.
        Recorder created = new Recorder(app, id, new Handler(Looper.getMainLooper(), msg -> {
            callbacks.add(Message.obtain(msg));
            return true;
        }));
        // Overwritten on every create, so after a second create in one test it points at the
        // newest recorder's shadow.
        engine = Shadow.extract(created);
        return created;
    }

    /**
     * Finds the current recorder's looper by thread name and fails the test if no such thread
     * exists.
     */
    private Looper looper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("RecorderThread-" + id)) {
                return looper;
            }
        }
        throw new AssertionError("no recorder thread");
    }

    private ShadowLooper recorderLooper() {
        return shadowOf(looper());
    }

    /**
     * Sets type and output before startRecord, then idles the recorder looper so the start has
     * finished before any assertion.
     */
    private void start(int recordType) throws RecorderStateException {
        recorder.setRecordType(recordType);
        recorder.setOutput(new File(app.getCacheDir(), "out.mp4").getPath(), "stamp", 2.0);
        recorder.startRecord();
        recorderLooper().idle();
    }

    private void stop(boolean discard) {
        recorder.requestStop(discard);
        recorderLooper().idle();
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    /**
     * Construction applies feature 7 with {0} for debug off; release applies feature 8 and the
     * thread must end within 5000 ms; with debug on, a new recorder gets {1}.
     */
    @Test
    public void createAndRelease() throws InterruptedException {
        assertArrayEquals(new int[]{0}, engine.features.get(7));
        Thread thread = looper().getThread();
        assertTrue(thread.isAlive());

        recorder.release();
        assertTrue(engine.features.containsKey(8));
        thread.join(5000);
        assertFalse(thread.isAlive());

        RecorderManager.getInstance().setDebugable(true);
        recorder = create();
        assertArrayEquals(new int[]{1}, engine.features.get(7));
    }

    @Test
    public void configure() {
        recorder.setRecordConfig(null);
        recorder.setFilterConfig(null);
        // Null configs apply neither feature 2 nor 3, yet feature 10 already holds {0}; after a
        // config with front mirroring is set in the manager and on the recorder it holds {1}.
        assertFalse(engine.features.containsKey(2));
        assertFalse(engine.features.containsKey(3));
        assertArrayEquals(new int[]{0}, engine.features.get(10));

        RecordConfig config = new RecordConfig();
        config.setVideoSize(1280, 720);
        config.setBitRate(2000000);
        config.setFrameRate(30);
        config.setEnableFrontMirror(true);
        RecorderManager.getInstance().setConfig(config);
        recorder.setRecordConfig(config);
        recorder.setFilterConfig(new FilterConfig(3, 50));
        recorder.setOrientation(90);
        recorder.setDisplayEnabled(true);
        recorder.setVideoSize(320, 240);
        assertArrayEquals(new int[]{1280, 720, 2000000, 30}, engine.features.get(2));
        assertArrayEquals(new int[]{3, 50}, engine.features.get(3));
        assertArrayEquals(new int[]{1}, engine.features.get(10));
        assertArrayEquals(new int[]{90}, engine.features.get(5));
        assertArrayEquals(new int[]{1}, engine.features.get(6));
        // Feature 11 holds the size that the shadow later checks preview frames against.
        assertArrayEquals(new int[]{320, 240}, engine.features.get(11));
    }

    @Test
    public void inputFormat() {
        // Camera input defaults to NV21; the reader format is YUV_420_888 because Robolectric runs
        // at SDK 21 or later.
        assertEquals(ImageFormat.NV21, recorder.getImageFormat());
        assertEquals(ImageFormat.YUV_420_888, recorder.getImageReaderFormat());
        recorder.setImageFormat(-1);
        assertEquals(-1, recorder.getImageFormat());
        try {
            // YUV_420_888 is refused with InvalidParameterException and the earlier -1 format is
            // kept.
            recorder.setImageFormat(ImageFormat.YUV_420_888);
            fail();
        } catch (InvalidParameterException expected) {
            assertEquals(-1, recorder.getImageFormat());
        }
    }

    @Test
    public void textureTransmit() {
        EGLContext context = EGL14.eglGetCurrentContext();
        // Transmit setup is refused while the input is a camera format and leaves the engine
        // handle at 0; after switching to -1 the context's native handle is passed through and
        // uninitializing sets it back to 0.
        assertFalse(recorder.initTransmit(context));
        assertEquals(0, engine.eglHandle);

        recorder.setImageFormat(-1);
        assertTrue(recorder.initTransmit(context));
        assertEquals(context.getNativeHandle(), engine.eglHandle);
        assertEquals(0, recorder.uninitializeTransmit());
        assertEquals(0, engine.eglHandle);
    }

    @Test
    public void startRecording() throws RecorderStateException {
        RecorderManager manager = RecorderManager.getInstance();
        manager.setRecordInfo(7);
        manager.setAudioFilter(AudioFilter.REVERB);
        manager.setAudioNsLevel(2);
        manager.setEnableMixAudio(true);
        manager.setMixFactor(40);
        // Manager settings reach the engine on start: record info through feature 9, filter
        // ordinal, noise level, mixing, and 40 percent as 0.4.
        start(2);
        assertTrue(recorder.isRecording());
        assertTrue(recorder.isTransmitting());
        assertFalse(recorder.isStarting());
        assertArrayEquals(new int[]{7}, engine.features.get(9));
        assertEquals(AudioFilter.REVERB.ordinal(), engine.audioFilter);
        assertEquals(2, engine.audioNsLevel);
        assertTrue(engine.mixAudio);
        assertEquals(0.4, engine.mixFactor, 1e-9);
        try {
            recorder.startRecord();
            fail();
        } catch (RecorderStateException e) {
            // A second start while recording is refused with code -4.
            assertEquals(-4, e.getCode());
        }
    }

    @Test
    public void startRecordingMistakes() throws RecorderStateException {
        try {
            // Starting before a record type and output are set is refused with code -1.
            recorder.startRecord();
            fail();
        } catch (RecorderStateException e) {
            assertEquals(-1, e.getCode());
        }

        recorder.setImageFormat(-1);
        // Format -1 without transmit setup makes the shadow return -(1 << 16 | 2) = -65538; the
        // recorder reports it as result -8 in both the callback's arg2 and the broadcast.
        start(1);
        assertFalse(recorder.isRecording());
        assertFalse(recorder.isStarting());
        assertFalse(recorder.isTransmitting());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, callbacks.size());
        assertEquals(-8, callbacks.get(0).arg2);
        assertEquals(1, broadcasts().size());
        assertEquals(-8, broadcasts().get(0).getIntExtra("result", 0));
    }

    @Test
    public void localOnlyStartsThenStopsAndKeeps() throws RecorderStateException {
        // With local-only set, a start ends with the recorder not recording, one broadcast sent,
        // and feature 9 never applied.
        recorder.setLocalOnly(true);
        start(1);
        assertFalse(recorder.isRecording());
        assertEquals(1, broadcasts().size());
        assertFalse(engine.features.containsKey(9));
    }

    @Test
    public void stopRecording() throws RecorderStateException {
        // Stopping when nothing was started sends no broadcast.
        stop(false);
        assertTrue(broadcasts().isEmpty());

        start(2);
        stop(false);
        assertFalse(recorder.isRecording());
        assertFalse(recorder.isTransmitting());
        assertEquals(1, broadcasts().size());
        Intent intent = broadcasts().get(0);
        assertEquals(RecordBroadcast.ACTION, intent.getAction());
        assertEquals(id, intent.getIntExtra(RecordBroadcast.EXTRA_RECORDER_ID, -1));
        assertEquals(2, intent.getIntExtra(RecordBroadcast.EXTRA_RECORD_TYPE, -1));
        // A kept recording is reported with result 1, carrying this recorder's id and record type
        // 2.
        assertEquals(1, intent.getIntExtra("result", 0));

        start(2);
        stop(true);
        assertFalse(recorder.isRecording());
        // Stopping with discard sends no new broadcast, so the count stays 1.
        assertEquals(1, broadcasts().size());

        start(2);
        recorder.reset();
        stop(false);
        // After reset the engine is no longer transmitting, matching the -1 the shadow gives a
        // stop then, and the second broadcast carries result -1.
        assertEquals(-1, broadcasts().get(1).getIntExtra("result", 0));
    }

    @Test
    public void pauseAndResume() throws RecorderStateException {
        // Both return -1 before any recording, then 0 once transmitting, with the shadow's paused
        // flag following.
        assertEquals(-1, recorder.pauseRecord());
        assertEquals(-1, recorder.resumeRecord());
        start(1);
        assertEquals(0, recorder.pauseRecord());
        assertTrue(recorder.isPaused());
        assertTrue(engine.paused);
        assertEquals(0, recorder.resumeRecord());
        assertFalse(recorder.isPaused());
        assertFalse(engine.paused);
    }

    @Test
    public void cameraFrames() throws RecorderStateException {
        recorder.setVideoSize(4, 2);
        start(1);
        // Size 4x2 needs 4 * 2 * 3 / 2 = 12 bytes, the length the shadow accepts.
        byte[] frame = new byte[12];
        recorder.onPreviewData(frame);
        // Frames are ignored until preview is enabled.
        assertNull(engine.previewData);

        recorder.setPreviewEnabled(true);
        // Advancing the clock 500 ms after start gives uploaded time 500; one encoded frame then
        // gives fps 1 * 1000 / 500 = 2.
        recorderLooper().idleFor(Duration.ofMillis(500));
        recorder.onPreviewData(frame);
        recorderLooper().idle();
        assertSame(frame, engine.previewData);
        assertTrue(recorder.isEncoding());
        assertEquals(500, RecorderManager.getInstance().getUploadedTime());
        assertEquals(2, RecorderManager.getInstance().getFps());
    }

    @Test
    public void cameraFrameOfWrongSizeStopsRecording() throws RecorderStateException {
        recorder.setVideoSize(4, 2);
        recorder.setPreviewEnabled(true);
        start(1);
        // 10 bytes instead of 12 makes the shadow return -(2 << 16 | 3) = -131075, reported as
        // what 1, arg1 1, arg2 -10, and a broadcast with result -10 and empty info.
        recorder.onPreviewData(new byte[10]);
        recorderLooper().idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorder.isRecording());
        assertEquals(1, callbacks.size());
        assertEquals(1, callbacks.get(0).what);
        assertEquals(1, callbacks.get(0).arg1);
        assertEquals(-10, callbacks.get(0).arg2);
        assertEquals(1, broadcasts().size());
        assertEquals(-10, broadcasts().get(0).getIntExtra("result", 0));
        assertEquals("", broadcasts().get(0).getStringExtra("result_info"));
    }

    @Test
    public void textureFrames() throws RecorderStateException {
        RecorderManager manager = RecorderManager.getInstance();
        manager.setFaceFront(true);
        manager.setBeautifyLevel(3);
        manager.enableVideoFilter = true;
        start(2);
        VideoFrame frame = new VideoFrame();
        frame.texture = new int[]{5};
        frame.textureFbo = new int[]{6};
        frame.rotation = 90.0;
        frame.matrix = new float[16];
        frame.id = 8;
        frame.adapt = 1;
        frame.renderer = new GL2Renderer();
        // A large timestamp checks that the full long value reaches the engine unchanged.
        long stamp = 0x123456789ABCDEF0L;
        recorder.queueVideoFrame(stamp, frame);
        recorderLooper().idle();
        // Argument order is timestamp, facing front, texture, FBO, rotation, matrix, beautify
        // level 3, id, adapt, renderer, video filter flag.
        assertArrayEquals(new Object[]{stamp, true, frame.texture, frame.textureFbo, 90.0, frame.matrix, 3, 8, 1, frame.renderer, true},
                engine.textureFrame);

        // A null frame sends nulls and zeros in every frame slot, level included, while the facing
        // and filter flags stay true; the frame still counts, so encoding is reported.
        recorder.queueVideoFrame(-2L, null);
        recorderLooper().idle();
        assertArrayEquals(new Object[]{-2L, true, null, null, 0.0, null, 0, 0, 0, null, true}, engine.textureFrame);
        assertTrue(recorder.isEncoding());
    }

    @Test
    public void audio() {
        byte[] bytes = new byte[8];
        // The one-argument form gives all 8 bytes; length 4 gives 4, length 0 gives -1, and 9,
        // more than the array, gives a negative value.
        assertEquals(8, recorder.encodeAudioBytes(bytes));
        assertEquals(4, recorder.encodeAudioBytes(4, bytes, 0.5f, 16, 2));
        assertEquals(-1, recorder.encodeAudioBytes(0, bytes, 0.5f, 16, 2));
        assertTrue(recorder.encodeAudioBytes(9, bytes, 0.5f, 16, 2) < 0);
        // Here a length of 0 means the whole array, so six samples give 6.
        assertEquals(6, recorder.audioEncodeAndTransmit(new short[6], 0));
        assertEquals(0, recorder.setAudioDiscardTime(3));
        assertEquals(0, recorder.setAudioMute(true));
        assertEquals(0, recorder.setAudioFilter(AudioFilter.ECHO.ordinal()));
        assertEquals(0, recorder.setAudioNsLevel(1));
        assertEquals(3, engine.audioDiscardTime);
        assertTrue(engine.audioMute);
        assertEquals(AudioFilter.ECHO.ordinal(), engine.audioFilter);
        assertEquals(1, engine.audioNsLevel);
    }

    @Test
    public void mixAudio() {
        RdMediaPlayer[] players = {new RdMediaPlayer()};
        recorder.enableMixAudio(true);
        // A percent of 30 reaches the engine as 0.3, and onBind passes the very same player array.
        recorder.setMixAudioPercent(30);
        recorder.onBind(players);
        assertTrue(engine.mixAudio);
        assertEquals(0.3, engine.mixFactor, 1e-9);
        assertSame(players, engine.boundPlayers);
    }

    @Test
    public void onScreenDisplay() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertEquals(0, recorder.updateOSD(bitmap, 2, 3));
        assertSame(bitmap, engine.osd);
        assertEquals(2, engine.osdMode);
        assertEquals(3, engine.osdCountDown);
    }

    @Test
    public void status() throws RecorderStateException {
        assertFalse(recorder.isTransmitting());
        start(2);
        assertTrue(recorder.isTransmitting());
        // Encoding is reported only after a frame has gone to the engine; reset clears both
        // transmitting and encoding.
        assertFalse(recorder.isEncoding());
        recorder.queueVideoFrame(1L, null);
        recorderLooper().idle();
        assertTrue(recorder.isEncoding());
        recorder.reset();
        assertFalse(recorder.isTransmitting());
        assertFalse(recorder.isEncoding());
    }

    @Test
    public void uploadedTimePoll() throws RecorderStateException {
        start(1);
        // After 100 ms with no frames, uploaded time is 100 and fps is 0 * 1000 / 100 = 0.
        recorderLooper().idleFor(Duration.ofMillis(100));
        assertEquals(100, RecorderManager.getInstance().getUploadedTime());
        assertEquals(0, RecorderManager.getInstance().getFps());
    }

    @Test
    public void videoEncryption() throws Exception {
        File file = new File(app.getCacheDir(), "video.mp4");
        assertTrue(file.createNewFile());
        // A new file reads as 0, then 1 after encryption; a missing file gives a negative value
        // from both calls.
        assertEquals(0, Recorder.apiIsRDEncyptVideo(file.getPath()));
        assertEquals(0, Recorder.apiRDVideoEncypt(file.getPath()));
        assertEquals(1, Recorder.apiIsRDEncyptVideo(file.getPath()));

        String missing = new File(app.getCacheDir(), "missing.mp4").getPath();
        assertTrue(Recorder.apiRDVideoEncypt(missing) < 0);
        assertTrue(Recorder.apiIsRDEncyptVideo(missing) < 0);
    }

    @Test
    public void errorMapping() {
        ErrorInfo listed = Recorder.findError(-(5 << 16 | 3));
        assertEquals(3, listed.code);
        assertEquals(-10, listed.result);

        ErrorInfo unlisted = Recorder.findError(-(7 << 16 | 99));
        assertEquals(-99, unlisted.code);
        assertEquals(-99, unlisted.result);
        assertEquals(7, unlisted.line);

        assertNull(Recorder.findError(-0xffff));
    }
}
