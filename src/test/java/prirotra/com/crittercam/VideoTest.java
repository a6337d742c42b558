/*
 * Robolectric tests of video capture: motion-triggered clips started through the web control form,
 * alarm-driven record and time-lapse record modes, and the choice of recording width. setUp shows
 * the still scene, empties the image directory and starts the main activity. Each test then sets
 * its mode either by POSTing the form through Browser or through control, and watches static
 * PicTaker state (mediaRecorder, isRecording, isContinuousCaptureActive) and the .mp4 files in the
 * image directory. Recorder settings are read from the ShadowVideoRecorder extracted from
 * PicTaker.mediaRecorder, and sound is checked by demuxing the clip with jcodec.
 */
package prirotra.com.crittercam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import crittercam.host.CastDevice;
import crittercam.host.Phone;
import crittercam.host.ShadowVideoRecorder;
import prirotra.com.crittercam.server.Browser;

/** Motion-triggered clips (J15), record and time-lapse record (J16), and the recorder settings they rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private Scenes scenes;

    @Before
    public void setUp() throws Exception {
        app = Phone.setUp();
        scenes = new Scenes(tmp.getRoot());
        Scenes.show(scenes.still);
        PicTaker.deleteDirectory(PicTaker.imageDir);
        // Every test begins with the main activity started.
        Phone.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("prirotra.com.crittercam"));
    }

    @After
    public void tearDown() {
        PicTaker.setParameter("lapseradio", "stop");
        Phone.tearDown();
    }

    /** Settings as the control page sets and stores them. */
    private void control(String... keyValues) {
        PicTaker.initSettings(app);
        for (int i = 0; i < keyValues.length; i += 2) {
            PicTaker.setParameter(keyValues[i], keyValues[i + 1]);
        }
        PicTaker.storeParameters(app);
    }

    private static File[] clips() {
        // listFiles gives null for a missing directory; an empty array lets callers take length
        // and index without a null check.
        File[] clips = PicTaker.imageDir.listFiles((d, n) -> n.endsWith(".mp4"));
        return clips == null ? new File[0] : clips;
    }

    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Phone.pump();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for a recording to start and gives its recorder. */
    private static ShadowVideoRecorder recordingStarts(long millis) throws InterruptedException {
        // A recording counts as started once mediaRecorder is non-null; the shadow is extracted at
        // that moment, so it belongs to that recorder.
        waitFor(() -> PicTaker.mediaRecorder != null, millis);
        return Shadow.extract(PicTaker.mediaRecorder);
    }

    private static int soundTracks(File clip) throws Exception {
        // Counts the audio tracks in the MP4 container: 1 is expected in record mode and 0 in
        // time-lapse record mode.
        return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(clip)).getAudioTracks().size();
    }

    /** POSTs the control form as the browser does, the phone going on (or standing still) meanwhile. */
    private static Browser post(String admin, String form, boolean phoneGoesOn) throws Exception {
        byte[] data = form.getBytes(StandardCharsets.UTF_8);
        // send runs the request through Phone.inBackground while the phone keeps going; fetch runs
        // it on the calling thread.
        return phoneGoesOn ? Browser.send("POST", admin, "application/x-www-form-urlencoded", data)
                : Browser.fetch("POST", admin, "application/x-www-form-urlencoded", data);
    }

    @Test
    public void motionStartsAClipOfIntervalSecondsThenThePreviewLoopGoesOn() throws Exception {
        CastDevice tv = CastDevice.install(app);
        String admin = Browser.openApp();
        // A burst capture is started and stopped first, and the test waits for TakePictureActivity
        // to be released before video mode is posted.
        post(admin, "lapseradio=burst&interval=4", true);
        waitFor(PicTaker::isContinuousCaptureActive, 5_000);
        post(admin, "lapseradio=stop", true);
        waitFor(() -> !TakePictureActivity.inUse, 5_000);
        // the capture and the return to the main screen are started together
        post(admin, "lapseradio=video&interval=4&sens=2", false);
        waitFor(PicTaker::isContinuousCaptureActive, 5_000);
        // Five seconds of the still scene with sensitivity 2 must yield no recording and no clip.
        long stillUntil = System.nanoTime() + 5_000_000_000L;
        waitFor(() -> System.nanoTime() > stillUntil, 6_000);
        assertFalse(PicTaker.isRecording());
        assertEquals(0, clips().length);

        // Showing the other scene is expected to count as motion; the clip limit is interval 4 s ×
        // 1000 = 4000 ms.
        Scenes.show(scenes.both);
        ShadowVideoRecorder recorder = recordingStarts(20_000);
        assertEquals(4_000, recorder.getMaxDuration());
        // Both PicTaker and TakePictureActivity must report that recording has ended before the
        // clip is checked.
        waitFor(() -> !PicTaker.isRecording() && !TakePictureActivity.vidRecording, 20_000);
        File[] clips = clips();
        assertEquals(1, clips.length);
        // The name is digit groups of 4-2-2_2-2-2_3 followed by .mp4.
        assertTrue(clips[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_\\d{3}\\.mp4"));
        assertTrue(clips[0].length() > 0);

        // Continuous capture stays active after the clip, and a second recording has to start,
        // which shows that the loop goes on.
        assertTrue(PicTaker.isContinuousCaptureActive());
        recordingStarts(20_000);
        // settings posted during a capture leave the cast list as it was
        assertTrue(post(admin, "lapseradio=video&interval=4&sens=2", true).text().contains(tv.getName()));
        post(admin, "lapseradio=stop", true);
        waitFor(() -> !TakePictureActivity.inUse, 20_000);
    }

    /** Arms the capture alarm as the app does, lets it go off and waits for the clip it records. */
    private ShadowVideoRecorder clipOnAlarm() throws Exception {
        // Arms the alarm as the app does, then fires its pending intent directly to trigger one
        // capture.
        PicTaker.restartAlarm(app);
        shadowOf(PicTaker.alarmManager).getNextScheduledAlarm().operation.send();
        ShadowVideoRecorder recorder = recordingStarts(20_000);
        // the receiver armed the next alarm; it is left out so that clips do not overlap
        assertTrue(shadowOf(PicTaker.alarmManager).getNextScheduledAlarm() != null);
        // Exactly one non-empty clip must exist once recording stops.
        waitFor(() -> !PicTaker.isRecording(), 20_000);
        assertEquals(1, clips().length);
        assertTrue(clips()[0].length() > 0);
        return recorder;
    }

    @Test
    public void recordModeTakesOneClipWithSoundPerAlarm() throws Exception {
        control("lapseradio", "record", "interval", "4");
        ShadowVideoRecorder recorder = clipOnAlarm();
        assertEquals(4_000, recorder.getMaxDuration());
        // Plain record mode sets no capture rate, so the shadow reports 0.
        assertEquals(0, recorder.getCaptureRate(), 0);
        assertEquals(1, soundTracks(clips()[0]));
    }

    @Test
    public void timeLapseRecordTakesOneSilentClipAtTheCaptureRate() throws Exception {
        control("lapseradio", "recordlapse", "interval", "4", "rate", "2");
        ShadowVideoRecorder recorder = clipOnAlarm();
        // With rate 2, four seconds give 8 frames, played at 30 per second: 8/30 s = 266.67 ms,
        // expected here as 266.
        assertEquals(2, recorder.getCaptureRate(), 0);
        // 4 s of frames at 2 a second, played at 30 a second
        assertEquals(266, recorder.getMaxDuration());
        assertEquals(0, soundTracks(clips()[0]));
    }

    @Test
    public void recorderTakes1080pOnlyWhenTheCameraOffersIt() throws Exception {
        control("lapseradio", "record", "interval", "60");
        // With no video-size-values listed the width is 1280; once 1920x1080 is listed it is 1920.
        assertEquals(1280, recordingSize(null));
        assertEquals(1920, recordingSize("1280x720,1920x1080"));
    }

    /** Width of the clip PicTaker records on a camera with the given video sizes (null: none listed). */
    private int recordingSize(String videoSizes) {
        // The camera is opened only to write its parameters and is released before PicTaker's
        // initCamera4Video runs.
        Camera camera = Camera.open(0);
        Camera.Parameters p = camera.getParameters();
        if (videoSizes != null) {
            p.set("video-size-values", videoSizes);
        }
        camera.setParameters(p);
        camera.release();
        PicTaker pt = new PicTaker(app, "", false, false);
        // A no-op callback is set before initCamera4Video and startRecording are called.
        pt.setCallBack(uri -> { });
        assertTrue(pt.initCamera4Video(null));
        pt.startRecording(null);
        // The shadow is taken while the recorder is live, and its width is read after
        // stopRecording.
        ShadowVideoRecorder recorder = Shadow.extract(PicTaker.mediaRecorder);
        pt.stopRecording();
        return recorder.getVideoWidth();
    }
}
