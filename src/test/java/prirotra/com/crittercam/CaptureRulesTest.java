/*
 * Checks the rules that the capture jobs rely on, each fed with small synthetic frames rather than
 * the camera. The kernel and trigger tests trace their expected scores by hand, and the burst test
 * checks which frames the buffer keeps. Other tests cover numbered captions in a zero-interval
 * loop, the start/end time window (including one that spans midnight), and wake-lock release when
 * capture runs over a locked screen. Settings are loaded fresh and the image folder is emptied
 * before each test, because PicTaker keeps them in static fields.
 */
package prirotra.com.crittercam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/** The rules the capture jobs rest on: kernels, trigger threshold, burst buffer, captions, time window. */
@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        PicTaker.initSettings(ctx);
        PicTaker.deleteDirectory(PicTaker.imageDir);
    }

    /** 10x10 gray frame of brightness v whose first `changed` pixels have brightness `to`. */
    private static Bitmap gray(int v, int changed, int to) {
        // Changed pixels all lie on row 0, so at most 10 of the 100 pixels can differ.
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(v, v, v));
        for (int i = 0; i < changed; i++) {
            b.setPixel(i, 0, Color.rgb(to, to, to));
        }
        return b;
    }

    private static int savedCount() {
        // list gives null when the folder is missing; that counts as nothing saved.
        String[] names = PicTaker.imageDir.list();
        return names == null ? 0 : names.length;
    }

    @Test
    public void kernelsSumBrightnessAndScaleByFixedPointMultipliers() {
        RenderTools rt = new RenderTools(ctx);
        assertEquals(100f, rt.computeBrightness(gray(100, 0, 0)), 0.001f);
        // 40 x 2.0 equals 80 x 1.0 once normalised (multipliers 512 and 256): no motion
        assertEquals(0f, rt.compare4Motion(gray(40, 0, 0), gray(80, 0, 0)), 0.001f);
        // mean 100 and 110: multipliers 256 and 233; (100-91) x 90 + (182-100) x 10 = 1630, x 12 / 100 pixels
        assertEquals(195.6f, rt.compare4Motion(gray(100, 0, 0), gray(100, 10, 200)), 0.01f);
        // Frames of different size give the -1 result rather than a score.
        assertEquals(-1f, rt.compare4Motion(gray(100, 0, 0), Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888)), 0f);
    }

    @Test
    public void triggerFiresAboveSensitivityThresholdOnlyForCameraFrames() {
        // Means 100 and 104 give multipliers 256 and 246, so pixels normalise to 96 and 192;
        // (100-96) x 96 + (192-100) x 4 = 752, and 752 x 12 / 100 = 90.24.
        Bitmap before = gray(100, 0, 0);
        Bitmap after = gray(100, 4, 200);   // score 90.24
        PicTaker.setParameter("sens", "1"); // threshold 50
        assertTrue(GeneralizedCaptureTrigger.testCaptureTrigger(before, after));
        assertEquals(90.24f, GeneralizedCaptureTrigger.getMotionResult(), 0.01f);
        PicTaker.setParameter("sens", "2"); // threshold 100
        assertFalse(GeneralizedCaptureTrigger.testCaptureTrigger(before, after));
        assertFalse(GeneralizedCaptureTrigger.isTriggered());
        // With triggermethod 1, even a change to an all-black frame does not fire, because only
        // camera frames trigger; the parameter is then put back since it is static.
        PicTaker.setParameter("triggermethod", "1");
        assertFalse(GeneralizedCaptureTrigger.testCaptureTrigger(before, gray(0, 0, 0)));
        PicTaker.setParameter("triggermethod", "0");
    }

    @Test
    public void burstKeepsLatestFramesPicksGreatestMotionAndWritesThemAll() {
        // Reset first because the buffer is static and shared between tests.
        BurstContainer.reset();
        BurstContainer.add(new BitmapContainer(gray(100, 0, 0), 500));
        // Eleven frames are added in total, so the one scored 500, added first, is pushed out.
        for (int s = 10; s >= 1; s--) {
            BurstContainer.add(new BitmapContainer(gray(100, 0, 0), s));
        }
        assertEquals(10, BurstContainer.getGreatestMotionBitmap().score); // 500 was the oldest of 11
        // Shrinking to 4 keeps the latest four frames, scored 4, 3, 2 and 1, so the greatest is 4.
        BurstContainer.reInit(4);
        assertEquals(4, BurstContainer.getGreatestMotionBitmap().score);
        PicTaker.oldMsg = "Pic# %d M=4.0";
        MainActivity.picCnt = 0;
        // Writes all four kept frames and advances picCnt once per frame, starting from 0.
        BurstContainer.writeBurst();
        BurstContainer.reInit(10);
        assertEquals(4, savedCount());
        assertEquals(4, MainActivity.picCnt);
        assertNull(BurstContainer.getGreatestMotionBitmap());
    }

    @Test
    public void intervalZeroSavesMotionFramesWithNumberedCaption() throws Exception {
        Scenes scenes = new Scenes(tmp.getRoot());
        Scenes.show(scenes.both);
        PicTaker.setParameter("lapseradio", "continuous");
        PicTaker.setParameter("interval", "0");
        PicTaker.setContinuousLoopActive(true);
        PicTaker pt = new PicTaker(ctx, "", true);
        pt.initCamera4Photo(true, null);
        // Idles the main looper up to 400 times, 25 ms apart (about ten seconds), until a file
        // appears.
        for (int i = 0; i < 400 && savedCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        pt.release();
        PicTaker.setContinuousLoopActive(false);
        assertTrue(savedCount() > 0);
        // No battery broadcast is sent in this test, so the caption carries the battery and
        // temperature text it shows when none has arrived.
        assertTrue(pt.msg, pt.msg.matches(".* Pic# 1, Batt -0% Temp 0C C M=[0-9.]+"));
    }

    @Test
    public void captureRunsOnlyInsideTheStartEndWindow() {
        // A window that crosses midnight: 01:30 and 23:00 are inside, noon is outside, and the end
        // time 06:00 itself is excluded.
        setWindow("22", "06");
        assertTrue(PicTaker.timeOfDayToRun(at(1, 30)));
        assertTrue(PicTaker.timeOfDayToRun(at(23, 0)));
        assertFalse(PicTaker.timeOfDayToRun(at(12, 0)));
        assertFalse(PicTaker.timeOfDayToRun(at(6, 0)));
        // Same-day window: the start 08:00 is included, and the end 17:00 and 07:59 are not.
        setWindow("08", "17");
        assertTrue(PicTaker.timeOfDayToRun(at(8, 0)));
        assertFalse(PicTaker.timeOfDayToRun(at(17, 0)));
        assertFalse(PicTaker.timeOfDayToRun(at(7, 59)));
    }

    private static void setWindow(String start, String end) {
        PicTaker.setParameter("startHH", start);
        PicTaker.setParameter("startMM", "00");
        PicTaker.setParameter("endHH", end);
        PicTaker.setParameter("endMM", "00");
    }

    /**
     * Today's date at the given hour and minute; seconds keep the current value.
     */
    private static Date at(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        return c.getTime();
    }

    @Test
    public void captureOverALockedScreenReleasesBothWakeLocksWhenItStops() {
        // A locked keyguard sends the capture screen down its locked-screen path.
        shadowOf((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        ActivityController<TakePictureActivity> capture = Robolectric.buildActivity(TakePictureActivity.class,
                new android.content.Intent().putExtra("EXIT_WHEN_DONE", true)).create();
        // Kept because the field is read again after stop; both locks must be released.
        PowerManager.WakeLock fromCreate = capture.get().wakeLock;
        capture.start().resume().pause().stop();
        assertFalse(fromCreate.isHeld());
        assertFalse(capture.get().wakeLock.isHeld());
    }
}
