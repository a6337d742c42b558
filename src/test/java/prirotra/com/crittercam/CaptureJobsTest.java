/*
 * Drives capture end to end on the Robolectric phone host: settings are set as the control form
 * does, the alarm is armed, and the test pumps the phone until files show up in PicTaker.imageDir.
 * Each test starts on the still scene with an empty image folder. Teardown restores the stop mode
 * and the 00:00–24:00 window because these settings are static and carry over between tests.
 * Lapse, motion, continuous and burst modes each get a test, and so do the test-photo POST and the
 * stop POST that deletes photos.
 */
package prirotra.com.crittercam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import crittercam.host.Phone;
import prirotra.com.crittercam.server.Browser;

/** J5, J11-J14, J17: settings, alarm, receiver, activity, PicTaker, RenderTools and trigger through to saving. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Scenes scenes;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        scenes = new Scenes(tmp.getRoot());
        Scenes.show(scenes.still);
        main = (MainActivity) Phone.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("prirotra.com.crittercam"));
        // Emptied first because saved() counts every file in this folder.
        PicTaker.deleteDirectory(PicTaker.imageDir);
    }

    @After
    public void tearDown() {
        PicTaker.setParameter("lapseradio", "stop");
        settings("startHH", "00", "startMM", "00", "endHH", "24", "endMM", "00"); // the app's statics outlive a test
        Phone.tearDown();
    }

    /** Sets parameters as the control form's POST handler does, then arms the alarm. */
    private static void settings(String... keyValues) {
        // Arguments come in key/value pairs; an odd count throws an index error on the missing
        // value.
        for (int i = 0; i < keyValues.length; i += 2) {
            PicTaker.setParameter(keyValues[i], keyValues[i + 1]);
        }
        // Stored before restartAlarm so the new alarm runs with the new values.
        PicTaker.storeParameters(Phone.app());
        PicTaker.restartAlarm(Phone.app());
    }

    /** The admin URL, as the setup screen shows it. */
    private String adminUrl() {
        // The first button opens the setup screen, which makes the admin URL and shows it.
        main.findViewById(R.id.button_first).performClick();
        Phone.pump();
        return ((TextView) main.findViewById(R.id.tv_url)).getText().toString();
    }

    /** POSTs a form to the admin page, as the browser does, and gives back the page. */
    private static String post(String url, String form) throws Exception {
        Browser page = Browser.send("POST", url, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, page.code);
        return page.text();
    }

    private static File[] saved() {
        File[] f = PicTaker.imageDir.listFiles();
        // listFiles gives null when the folder is missing, for example right after deletion; an
        // empty array keeps the callers' length checks working.
        return f == null ? new File[0] : f;
    }

    /** Plays the phone until the condition holds or the time runs out. */
    private static boolean within(long ms, BooleanSupplier done) throws InterruptedException {
        // Uses wall-clock time because the server and camera threads do not follow Robolectric's
        // clock. The condition is checked once more after the deadline, so the result is true only
        // if it holds.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Phone.pump();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** The caption is drawn in white near the bottom of the picture, over the scene's dark ground. */
    private static boolean captioned(File jpeg) throws IOException {
        byte[] data = Files.readAllBytes(jpeg.toPath());
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Searches the band from 70 to 30 pixels above the bottom edge, which lies on the dark
        // ground of the scene (rgb 90,120,80). Any pixel above 220 in all three channels counts as
        // caption text.
        for (int y = b.getHeight() - 70; y < b.getHeight() - 30; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                if (Color.red(p) > 220 && Color.green(p) > 220 && Color.blue(p) > 220) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Threads of scheduled executors, which stay alive until their executor is shut down. */
    private static long timerThreads() {
        // Counts every live thread whose stack holds a ScheduledThreadPoolExecutor frame.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().contains("ScheduledThreadPoolExecutor"))).count();
    }

    @Test
    public void testPhotoPostAnswersAPageWithTheNewPhoto() throws Exception {
        // Baseline taken before the post, so only threads the post starts are counted.
        long timers = timerThreads();
        String page = post(adminUrl(), "testphoto=testphoto");
        assertEquals(1, saved().length);
        // The trailing quote makes sure the link ends exactly at the saved file's name.
        assertTrue(page, page.contains("/FileList.html?/DCIM/CritterCam/" + saved()[0].getName() + "\""));
        assertTrue(within(5000, () -> timerThreads() <= timers)); // the autofocus timer's thread ends
    }

    @Test
    public void lapseModeSavesACaptionedPhotoAtEachAlarmInsideTheWindowOnly() throws Exception {
        settings("lapseradio", "lapse", "interval", "5");
        // Also waits for TakePictureActivity.pt to return to null, so the capture has ended before
        // the caption is checked.
        assertTrue(within(40000, () -> saved().length == 1 && TakePictureActivity.pt == null));
        assertTrue(captioned(saved()[0]));
        assertTrue(within(40000, () -> saved().length == 2));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Moves the window two to three hours ahead so the current hour falls outside it; for hour
        // 23 this gives start 01 and end 02, and the modulo wraps past midnight.
        settings("startHH", String.format("%02d", (hour + 2) % 24), "endHH", String.format("%02d", (hour + 3) % 24));
        // A nine-second wait with no exit condition, long enough for an interval-5 alarm to fire;
        // the count must stay at 2.
        within(9000, () -> false);
        assertEquals(2, saved().length);
    }

    @Test
    public void motionModeKeepsAlarmPhotosOnlyWhenTheSceneChanged() throws Exception {
        settings("lapseradio", "motion", "interval", "5");
        assertTrue(within(40000, () -> saved().length == 1)); // the first has nothing to compare with
        // picCnt reaches 3 while saved() stays at 1, so shots are counted even when they are not
        // kept.
        assertTrue(within(40000, () -> MainActivity.picCnt == 3));
        assertEquals(1, saved().length);                       // same scene at the second: not kept
        Scenes.show(scenes.animal);
        assertTrue(within(40000, () -> saved().length == 2));
    }

    @Test
    public void continuousModeSavesTheMostMovingFrameEachIntervalAndNothingWhileStill() throws Exception {
        settings("lapseradio", "continuous", "interval", "4");
        // firstStaticFrame is set once the continuous loop holds a reference frame; until then
        // nothing can be compared.
        assertTrue(within(40000, () -> PicTaker.firstStaticFrame != null));
        // Six seconds of a still scene spans more than one four-second interval.
        within(6000, () -> false);
        assertEquals(0, saved().length);
        Scenes.show(scenes.both);
        // A one-element array so the lambda can set it.
        boolean[] notified = {false};
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(within(40000, () -> {
            // Every notification is scanned on each poll and OR-ed in, so a title posted at any
            // time during the wait is counted.
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                notified[0] |= "CritterCam Motion detected".equals(n.extras.getString(Notification.EXTRA_TITLE));
            }
            return saved().length >= 2;
        }));
        assertTrue(notified[0]);
    }

    @Test
    public void burstModeWritesTheBurstWhenMotionFires() throws Exception {
        settings("lapseradio", "burst", "interval", "4");
        assertTrue(within(40000, () -> PicTaker.firstStaticFrame != null));
        within(3000, () -> false);
        assertEquals(0, saved().length);
        Scenes.show(scenes.both);
        // One burst writes at least capacity files.
        assertTrue(within(40000, () -> saved().length >= BurstContainer.capacity));
    }

    @Test
    public void stopPostCancelsTheAlarmAndTheLoopAndDeletesPhotos() throws Exception {
        // Fetched first, because the stop POST needs the admin URL.
        String url = adminUrl();
        settings("lapseradio", "continuous", "interval", "4");
        assertTrue(within(40000, () -> PicTaker.firstStaticFrame != null));
        // One form both stops capture and deletes the photos.
        post(url, "lapseradio=stop&deletephotos=deletephotos");
        // Waits for the capture screen to be released before checking the alarm, the loop and the
        // folder.
        assertTrue(within(5000, () -> !TakePictureActivity.inUse));
        assertFalse(PicTaker.isContinuousCaptureActive());
        assertTrue(shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertFalse(PicTaker.imageDir.exists());
    }
}
