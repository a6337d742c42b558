/*
 * Opens the setup screen as a user would and checks the admin URL in every form it takes: the
 * shown text, the web server, the QR image, the share intent and the stored preference. It then
 * presses reset and checks that preferences, photos and the pairs file are gone and the activity
 * finishes. A second open makes a new URL, and the server refuses the old one.
 */
package prirotra.com.crittercam;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import crittercam.host.Phone;
import prirotra.com.crittercam.server.Browser;

/** J2: the setup screen opened from the first screen, as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {

    private MainActivity main;
    private String text;

    @Before
    public void open() throws Exception {
        Phone.setUp();
        // openApp gives back the URL text the setup screen shows.
        text = Browser.openApp();
        main = (MainActivity) Phone.top();
    }

    @After
    public void close() {
        Phone.tearDown();
    }

    @Test
    public void setupShowsTheAdminUrlAndItsQrCodeAndResetClearsAll() throws Exception {
        // Local server URL with path "A" plus four word characters or hyphens.
        assertTrue(text, text.matches("http://127\\.0\\.0\\.1:8000/A[\\w-]{4}"));
        assertTrue(text.endsWith(PicTaker.getAdminUrl()));
        assertEquals(200, Browser.get(text).code);

        Bitmap qr = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing decodes the QR image's pixels; it must hold the same URL as the text.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        assertEquals(text, decoded);

        main.findViewById(R.id.tv_url).performClick();
        Phone.pump();
        // The newest intent sent outside the app is taken as the share.
        Intent shared = Phone.elsewhere.get(Phone.elsewhere.size() - 1);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", shared.getType());

        // the URL is stored, so a later start finds it again
        assertEquals(PicTaker.getAdminUrl(), main.getSharedPreferences(MainActivity.APP_SHARED_PREFS,
                Context.MODE_PRIVATE).getString("adminUrl", null));

        // Checked before reset so its removal afterwards means something.
        File pairs = new File(main.getFilesDir(), "web_pairs.properties");
        assertTrue(pairs.exists());
        File photo = new File(PicTaker.imageDir, "1.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());

        // Reset finishes the activity, empties the preferences and deletes both the photo and the
        // pairs file.
        main.findViewById(R.id.button_reset).performClick();
        Phone.pump();
        assertTrue(main.isFinishing());
        assertTrue(main.getSharedPreferences(MainActivity.APP_SHARED_PREFS, Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(photo.exists());
        assertFalse(pairs.exists());

        // opened again, the setup screen makes a new admin URL; the old one is refused
        String fresh = Browser.openApp();
        assertNotEquals(text, fresh);
        assertEquals(200, Browser.get(fresh).code);
        // 403 shows the old URL is refused once a new one exists.
        assertEquals(403, Browser.get(text).code);
    }
}
