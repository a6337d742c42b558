package prirotra.com.crittercam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import crittercam.host.Phone;

/** The capture jobs, from settings through alarm, receiver, activity, PicTaker, RenderTools and trigger to saving. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Scenes scenes;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        Log.LOGCAT = true; org.robolectric.shadows.ShadowLog.stream = System.out; //DEBUG
        scenes = new Scenes(tmp.getRoot());
        Scenes.show(scenes.still);
        PicTaker.initSettings(Phone.app());
        PicTaker.deleteDirectory(PicTaker.imageDir);
    }

    @After
    public void tearDown() {
        PicTaker.setParameter("lapseradio", "stop");
        Phone.tearDown();
    }

    /** Sets parameters as the control form's POST does, then arms the alarm. */
    private static void settings(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            PicTaker.setParameter(keyValues[i], keyValues[i + 1]);
        }
        PicTaker.storeParameters(Phone.app());
        PicTaker.restartAlarm(Phone.app());
    }

    private static File[] saved() {
        File[] f = PicTaker.imageDir.listFiles();
        return f == null ? new File[0] : f;
    }

    /** Plays the phone until the condition holds or the time (simulated, following real time) runs out. */
    private static boolean within(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Phone.pump();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** The caption is drawn in white near the bottom of the picture, over the dark ground of the scene. */
    private static boolean captioned(File jpeg) throws IOException {
        byte[] data = Files.readAllBytes(jpeg.toPath());
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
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

    @Test
    public void lapseModeSavesACaptionedPhotoAtEachAlarm() throws Exception {
        settings("lapseradio", "lapse", "interval", "5");
        assertTrue(within(20000, () -> saved().length == 1));
        assertTrue(captioned(saved()[0]));
        assertTrue(within(20000, () -> saved().length == 2));
    }

    @Test
    public void motionModeKeepsAlarmPhotosOnlyWhenTheSceneChanged() throws Exception {
        settings("lapseradio", "motion", "interval", "5");
        assertTrue(within(20000, () -> saved().length == 1)); // the first has nothing to compare with
        assertTrue(within(20000, () -> MainActivity.picCnt == 2 && TakePictureActivity.pt != null));
        assertTrue(within(20000, () -> TakePictureActivity.pt == null));
        assertEquals(1, saved().length);                       // same scene: not kept
        Scenes.show(scenes.animal);
        assertTrue(within(20000, () -> saved().length == 2));
    }

    @Test
    public void continuousModeSavesTheMostMovingFrameEachIntervalAndNothingWhileStill() throws Exception {
        settings("lapseradio", "continuous", "interval", "4");
        assertTrue(within(20000, () -> PicTaker.firstStaticFrame != null));
        within(6000, () -> false);
        assertEquals(0, saved().length);
        Scenes.show(scenes.both);
        boolean[] notified = {false};
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(within(20000, () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                notified[0] |= "CritterCam Motion detected".equals(n.extras.getString(Notification.EXTRA_TITLE));
            }
            return saved().length >= 2;
        }));
        assertTrue(notified[0]);
    }
}
