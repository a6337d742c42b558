/*
 * Casts a photo and then a clip to the cast device installed on the phone host, checking that the
 * second cast stops the first and releases its player. It then lets the clip play out, checking
 * that the active cast clears and its URL stops serving. The device's event log shows the order of
 * play, stop and play. System properties and the scene are set before Phone.setUp and the activity
 * start.
 */
package prirotra.com.crittercam;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import androidx.mediarouter.media.MediaItemStatus;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import crittercam.host.CastDevice;
import crittercam.host.Phone;
import prirotra.com.crittercam.chromecast.CastController;
import prirotra.com.crittercam.chromecast.PackageCastableMedia;

/** What silent casts rest on: one cast at a time, clips as video, the device's end ends the cast. */
@RunWith(RobolectricTestRunner.class)
public class CastRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void aNewCastReplacesTheRunningOneAndTheDevicesEndEndsIt() throws Exception {
        Scenes.show(new Scenes(tmp.getRoot()).still);
        Phone.setUp();
        // Set to 3000 ms before the device is installed; the later "the clip ends" wait relies on
        // the clip playing out within the wait.
        System.setProperty("crittercam.castPlayMs", "3000");
        CastDevice tv = CastDevice.install(Phone.app());
        MainActivity main = (MainActivity) Phone.start(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Phone.app().getPackageName()));
        File photo = new File(tmp.getRoot(), "still/frame.jpg");
        File clip = tmp.newFile("clip.mp4");
        // Seeded random bytes make the clip unique, so tv.fetched() can be compared with it byte
        // for byte.
        byte[] clipBytes = new byte[50000];
        new java.util.Random(7).nextBytes(clipBytes);
        Files.write(clip.toPath(), clipBytes);
        CastController cast = CastController.retrieveRunningInstance(main);

        cast.silentCast(Uri.fromFile(photo).toString(), tv.getName(), false);
        SilentCastTest.await("the photo plays", () -> tv.state() == MediaItemStatus.PLAYBACK_STATE_PLAYING);
        // Saved so the second fetch can be told apart from the photo's.
        String photoUrl = tv.fetchedUrl();
        // Held so its private remotePlayer can be checked after it is replaced.
        PackageCastableMedia photoCast = PackageCastableMedia.getActiveCast();
        cast.silentCast(Uri.fromFile(clip).toString(), tv.getName(), true);
        SilentCastTest.await("the clip plays", () -> tv.state() == MediaItemStatus.PLAYBACK_STATE_PLAYING
                && !photoUrl.equals(tv.fetchedUrl()));
        assertArrayEquals(clipBytes, tv.fetched());
        // Reads the private remotePlayer field by reflection; null means the player was released.
        SilentCastTest.await("the replaced cast releases its player", () -> ReflectionHelpers.getField(photoCast, "remotePlayer") == null);
        List<String> did = tv.events();
        int second = did.indexOf("play " + tv.fetchedUrl() + " video/mp4");
        // The order must be: play the photo, stop, then play the clip as video/mp4.
        assertTrue(did.toString(), second > did.indexOf("stop") && did.indexOf("stop") > did.indexOf("play " + photoUrl + " image/jpeg"));

        // the device plays the clip out: the cast ends and the clip's URL with it
        SilentCastTest.await("the clip ends", () -> PackageCastableMedia.getActiveCast() == null);
        assertEquals(MediaItemStatus.PLAYBACK_STATE_FINISHED, tv.state());
        // Any code other than 200 passes: the clip's URL is no longer served.
        assertNotEquals(200, SilentCastTest.http("GET", tv.fetchedUrl(), null));
    }
}
