/*
 * Robolectric tests that drive the app with system broadcasts (boot completed, media button key
 * events and battery changes) and check the activity on top, the capture alarm, the photos taken
 * and the Wi-Fi state. Each test starts from Phone.setUp with the still scene shown and the image
 * directory emptied, then stores its settings through control. tearDown stops capture before
 * Phone.tearDown. Results are read from static PicTaker state: jpegCount reads the image directory
 * and alarmIn reads the shadow of its alarm manager.
 */
package prirotra.com.crittercam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;


import crittercam.host.Phone;

/** Restart after boot (J18), media buttons (J19), battery power modes (J20) and the capture window. */
@RunWith(RobolectricTestRunner.class)
public class SystemTriggersTest {
    /**
     * One hour in milliseconds, used to check the 12 h and 4 h alarm delays of the low-power
     * modes.
     */
    private static final long HOUR = 3600_000L;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Phone.setUp();
        Scenes.show(new Scenes(tmp.getRoot()).still);
        // Empties the image directory so that jpegCount starts from zero in every test.
        PicTaker.deleteDirectory(PicTaker.imageDir);
    }

    @After
    public void tearDown() {
        // Sets the capture mode to stop before the phone is torn down, because the tests leave a
        // lapse mode set.
        PicTaker.setParameter("lapseradio", "stop");
        Phone.tearDown();
    }

    /** Settings as the control page sets and stores them. */
    private void control(String... keyValues) {
        // Settings are initialised first, then each key, value pair is applied and only then
        // stored; an odd number of arguments reads past the array end and throws
        // ArrayIndexOutOfBoundsException.
        PicTaker.initSettings(app);
        for (int i = 0; i < keyValues.length; i += 2) {
            PicTaker.setParameter(keyValues[i], keyValues[i + 1]);
        }
        PicTaker.storeParameters(app);
    }

    private static Intent mainIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("prirotra.com.crittercam");
    }

    private static int jpegCount() {
        // File.list returns null when the directory is missing, which counts as zero photos.
        String[] names = PicTaker.imageDir.list((d, n) -> n.endsWith(".jpg"));
        return names == null ? 0 : names.length;
    }

    private static void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        // The deadline is in nanoseconds: 20_000 ms gives 20_000_000_000 ns; nanoTime is used
        // because it does not follow wall-clock changes.
        long end = System.nanoTime() + millis * 1_000_000;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            // Pumps the phone on each 50 ms round so that queued work can run until the condition
            // holds.
            Phone.pump();
            Thread.sleep(50);
        }
        // Checked once more so that a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Milliseconds from now to the capture alarm. */
    private static long alarmIn() {
        // peek leaves the alarm scheduled, and the delay measured from now can be slightly shorter
        // than the interval that was set.
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(PicTaker.alarmManager).peekNextScheduledAlarm();
        assertNotNull(next);
        return next.getTriggerAtMs() - System.currentTimeMillis();
    }

    @Test
    public void bootRestartsCaptureOnlyWhenRestartUponBootIsSet() throws Exception {
        // With restartuponboot off, a boot broadcast must leave no activity on top and no alarm
        // armed.
        control("lapseradio", "lapse", "interval", "5", "restartuponboot", "off");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Phone.pump();
        assertNull(Phone.top());
        assertFalse(PicTaker.isAlarmActive());

        control("restartuponboot", "restartuponboot");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Phone.pump();
        assertTrue(Phone.top() instanceof MainActivity);
        long in = alarmIn();
        // The 5 s interval from the first control call puts the alarm in (0, 5000] ms from now.
        assertTrue(in > 0 && in <= 5_000);
        // the alarm goes off: its broadcast takes the next photo
        shadowOf(PicTaker.alarmManager).getNextScheduledAlarm().operation.send();
        // Firing the alarm's pending intent must lead to at least one jpeg within 20 s.
        waitFor(() -> jpegCount() > 0, 20_000);
    }

    @Test
    public void mediaButtonsTakeAPhotoOrAClip() throws Exception {
        Phone.start(mainIntent());
        control("lapseradio", "lapse", "interval", "30");
        // The camera key is expected to start a photo activity with FLAG_ACTIVITY_NEW_TASK, which
        // Android requires for activities started outside an activity.
        key(KeyEvent.KEYCODE_CAMERA);
        Intent photo = shadowOf(app).peekNextStartedActivity();
        assertTrue(photo.getStringExtra("EXTRA_MSG").endsWith("Km"));
        assertTrue((photo.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        waitFor(() -> jpegCount() == 1, 20_000);

        // The play key is expected to start TakePictureActivity for a video that exits when done.
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        Intent clip = shadowOf(app).getNextStartedActivity();
        assertEquals(TakePictureActivity.class.getName(), clip.getComponent().getClassName());
        assertTrue(clip.getBooleanExtra("VIDEO", false));
        assertTrue(clip.getBooleanExtra("EXIT_WHEN_DONE", false));
        assertTrue(clip.getStringExtra("EXTRA_MSG").endsWith("% Km"));
        assertTrue((clip.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private void key(int code) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // An ordered broadcast as the system sends for media buttons; idling the main looper then
        // runs the receiver before the asserts.
        app.sendOrderedBroadcast(button, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryLevelSetsPowerModeIntervalAndWifi() throws Exception {
        Phone.start(mainIntent());
        control("lapseradio", "lapse", "interval", "30");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        // Level 8 is expected to give CRITICAL with a 12 h alarm and Wi-Fi off; sending the same
        // level again must leave both unchanged.
        battery(8);
        assertEquals(MainActivity.PowerMode.CRITICAL, MainActivity.currPowerMode);
        // A 60 s tolerance allows for the time that passes between arming the alarm and reading
        // it.
        assertEquals(12 * HOUR, alarmIn(), 60_000);
        assertFalse(wifi.isWifiEnabled());
        battery(8);
        assertEquals(MainActivity.PowerMode.CRITICAL, MainActivity.currPowerMode);
        assertEquals(12 * HOUR, alarmIn(), 60_000);

        // Level 12 is expected to give LOW with a 4 h alarm.
        battery(12);
        assertEquals(MainActivity.PowerMode.LOW, MainActivity.currPowerMode);
        assertEquals(4 * HOUR, alarmIn(), 60_000);

        // Level 50 is expected to restore NORMAL, the 30 s interval (1 s tolerance) and Wi-Fi.
        battery(50);
        assertEquals(MainActivity.PowerMode.NORMAL, MainActivity.currPowerMode);
        assertEquals(30_000, alarmIn(), 1_000);
        assertTrue(wifi.isWifiEnabled());
        MainActivity.toggleWifi(app, false);
        assertFalse(wifi.isWifiEnabled());
    }

    private void battery(int level) {
        // A sticky broadcast as the system sends; EXTRA_PLUGGED 0 means the phone runs on battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        Phone.pump();
    }
}
