/*
 * Sets silent casting through the control page, waits for the lapse alarm's photo to play on the
 * installed device and checks that the bytes match the newest saved photo. Casting to a device
 * name that is not found shows a toast and leaves the running cast alone. stopSilentCast cancels
 * playback and withdraws the photo's URL. The await and http helpers are static and are also used
 * by the other cast tests.
 */
package prirotra.com.crittercam;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import androidx.mediarouter.media.MediaItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import crittercam.host.CastDevice;
import crittercam.host.Phone;
import prirotra.com.crittercam.chromecast.CastController;
import prirotra.com.crittercam.chromecast.PackageCastableMedia;
import prirotra.com.crittercam.server.Browser;

/** Silent cast (J21): each new photo is cast to the device the settings name, here the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class SilentCastTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    CastDevice tv;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        Scenes.show(new Scenes(tmp.getRoot()).animal);
        Phone.setUp();
        tv = CastDevice.install(Phone.app());
        main = (MainActivity) Phone.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Phone.app().getPackageName()));
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    /** Plays the phone until done, for up to a minute of real time (the web server runs in real time). */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline of 60 s; each round runs the phone 50 ms, then sleeps 20 ms so the
        // server threads can work.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Phone.runFor(50);
            Thread.sleep(20);
        }
        // Checked once more after the deadline; what names the failing wait.
        assertTrue(what, done.getAsBoolean());
    }

    static int http(String method, String url, String form) throws Exception {
        // A null form sends no body.
        return Browser.send(method, url, "application/x-www-form-urlencoded",
                form == null ? null : form.getBytes(StandardCharsets.UTF_8)).code;
    }

    /** Sets parameters through the control page, as a browser does. */
    void control(String form) throws Exception {
        // No admin URL exists until the setup screen has been opened once.
        if (PicTaker.getAdminUrl() == null) {
            main.findViewById(R.id.button_first).performClick();     // the setup screen makes the admin URL
            Phone.pump();
        }
        assertEquals(200, http("POST", "http://127.0.0.1:8000" + PicTaker.getAdminUrl(), form));
    }

    static File newest() {
        // Picks the latest .jpg by modification time; with >=, a tie goes to the file listed
        // later.
        File[] all = PicTaker.imageDir.listFiles((d, n) -> n.endsWith(".jpg"));
        File last = null;
        for (File f : all) {
            if (last == null || f.lastModified() >= last.lastModified()) last = f;
        }
        return last;
    }

    @Test
    public void eachNewPhotoIsCastToTheDeviceTheSettingsName() throws Exception {
        // The device name is URL-encoded because it goes into a form body.
        control("lapseradio=lapse&interval=20&cast=" + URLEncoder.encode(tv.getName(), "UTF-8"));
        assertEquals(tv.getName(), PicTaker.getCastDest());

        await("the TV plays the photo", () -> tv.state() == MediaItemStatus.PLAYBACK_STATE_PLAYING);
        assertArrayEquals(Files.readAllBytes(newest().toPath()), tv.fetched());
        assertTrue(tv.events().toString(), tv.events().contains("play " + tv.fetchedUrl() + " image/jpeg"));
        // The photo is served by the app's own server under a path starting with "A".
        assertTrue(tv.fetchedUrl(), tv.fetchedUrl().startsWith("http://127.0.0.1:8000/A"));

        // an unknown device is reported, and the running cast goes on
        CastController cast = CastController.retrieveRunningInstance(main);
        // Kitchen TV is not a known device here.
        cast.silentCast(Uri.fromFile(newest()).toString(), "Kitchen TV", false);
        assertEquals("Cast device Kitchen TV not found", ShadowToast.getTextOfLatestToast());
        // A second of play shows the failed cast left the running one untouched, with still just
        // one play event.
        Phone.runFor(1000);
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING, tv.state());
        assertEquals(1, tv.events().stream().filter(e -> e.startsWith("play ")).count());

        // Stopping cancels playback and clears the active cast.
        cast.stopSilentCast();
        Phone.pump();
        assertEquals(MediaItemStatus.PLAYBACK_STATE_CANCELED, tv.state());
        assertNull(PackageCastableMedia.getActiveCast());
        // the one-shot URL is gone with the cast
        assertNotEquals(200, http("GET", tv.fetchedUrl(), null));
    }
}
