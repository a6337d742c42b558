/*
 * Opens ChromeCastActivity for a photo and a named device and checks that the screen mirrors the
 * device. It waits for the status to read "Playing", then compares the fetched bytes, description
 * and thumbnail. The volume, pause and stop buttons are clicked in turn, and each change is
 * checked on the device and on the status label.
 */
package prirotra.com.crittercam;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.mediarouter.media.MediaItemStatus;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import crittercam.host.CastDevice;
import crittercam.host.Phone;
import prirotra.com.crittercam.chromecast.ChromeCastActivity;

/** The casting screen (J22): casts a given photo to a named device and drives it. */
@RunWith(RobolectricTestRunner.class)
public class CastScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void castingScreenShowsTheCastAndDrivesTheDevice() throws Exception {
        Scenes.show(new Scenes(tmp.getRoot()).animal);
        Phone.setUp();
        CastDevice tv = CastDevice.install(Phone.app());
        Phone.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Phone.app().getPackageName()));
        File photo = new File(tmp.getRoot(), "animal/frame.jpg");
        // The photo's file URI and MIME type go in the intent data; castDeviceName picks the
        // target device.
        ChromeCastActivity screen = (ChromeCastActivity) Phone.start(new Intent(Phone.app(), ChromeCastActivity.class)
                .setDataAndType(Uri.fromFile(photo), "image/jpeg").putExtra("castDeviceName", tv.getName()));
        TextView status = screen.findViewById(R.id.media_status);
        SilentCastTest.await("the screen shows the TV playing", () -> "Playing".contentEquals(status.getText()));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), tv.fetched());
        // Description is the MIME type, a newline, then the URI.
        assertEquals("image/jpeg\n" + Uri.fromFile(photo), ((TextView) screen.findViewById(R.id.media_desc)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.media_thumb)).getDrawable());

        // Taken as the baseline because the device's starting volume is not set here.
        int volume = tv.volume();
        screen.findViewById(R.id.volup).performClick();
        Phone.pump();
        assertEquals(volume + 1, tv.volume());
        // Two steps down after one up leaves the volume one below the start.
        screen.findViewById(R.id.voldn).performClick();
        Phone.pump();
        screen.findViewById(R.id.voldn).performClick();
        Phone.pump();
        assertEquals(volume - 1, tv.volume());

        screen.findViewById(R.id.pause).performClick();
        Phone.pump();
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED, tv.state());
        assertEquals("Paused", status.getText().toString());
        // A second pause click resumes playback, so the button toggles.
        screen.findViewById(R.id.pause).performClick();
        Phone.pump();
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING, tv.state());
        assertEquals("Playing", status.getText().toString());

        screen.findViewById(R.id.stop).performClick();
        Phone.pump();
        assertEquals(MediaItemStatus.PLAYBACK_STATE_CANCELED, tv.state());
        // Stop cancels playback on the device and the casting screen is no longer on top.
        assertNotSame(screen, Phone.top());
    }
}
