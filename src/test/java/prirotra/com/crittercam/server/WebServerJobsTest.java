package prirotra.com.crittercam.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import crittercam.host.Phone;
import prirotra.com.crittercam.R;

/** Web server jobs: J3 control page, J4 settings, J10 assets and 204, J23 the service. */
@RunWith(RobolectricTestRunner.class)
public class WebServerJobsTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The app's default preferences file, opened in mode 0 (MODE_PRIVATE).
        prefs = Phone.setUp().getSharedPreferences("prirotra.com.crittercam_preferences", 0);
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void j3ControlPageShowsTheStoredSettings() throws Exception {
        // settings left by an earlier session
        prefs.edit().putInt("lapseType", 2).putInt("interval", 45).putInt("flash", 1).putString("camScene", "night")
                .putString("castDest", "none").putString("startHH", "0007").commit();
        String admin = Browser.openApp();
        // The admin URL is the server root followed by "A" and four word characters or hyphens.
        assertTrue(admin, admin.matches("http://127\\.0\\.0\\.1:8000/A[\\w-]{4}"));

        Browser page = Browser.get(admin);
        assertEquals(200, page.code);
        String html = page.text();
        assertTrue(html.contains("id=\"lapseType2\"  checked"));
        assertTrue(html.contains("name=\"interval\" value=\"45\""));
        assertTrue(html.contains("value=\"flash1\"  selected"));
        assertTrue(html.contains("value=\"night\"  selected"));
        assertTrue(html.contains("value=\"none\"  selected"));
        // The stored "0007" must be shown as the two digits "07".
        assertTrue(html.contains("name=\"startHH\" value=\"07\""));
        assertTrue(html.contains("CritterCam: 127.0.0.1") && html.contains("Image Capture is NOT running"));
        // the page's own links and forms point back at the admin pair
        String stub = admin.substring(admin.lastIndexOf('/') + 1);
        // For an admin URL ending in /Axy-z the stub is "Axy-z"; the settings form posts to the
        // stub and the bait upload to stub/Upload.bait.
        assertTrue(html.contains("action=\"" + stub + "/Upload.bait\"") && html.contains("action=\"" + stub + "\""));
    }

    @Test
    public void j4PostedFormIsStoredAndStartsThenStopsCapture() throws Exception {
        String admin = Browser.openApp();
        // Expected mapping: lapse gives lapseType 2, selfiecam camChoice 1, flash2 gives 2,
        // rotate1 gives 1, and endHH 21 is stored as "0021". restartuponboot is sent both as off
        // and as restartuponboot, and the stored flag must be true.
        String form = "lapseradio=lapse&cameraradio=selfiecam&flash=flash2&scene=action&rotate=rotate1&interval=45"
                + "&rate=0.5&sens=3&triggermethod=0&immediate=&startHH=06&startMM=30&endHH=21&endMM=15&cast=none"
                + "&restartuponboot=off&restartuponboot=restartuponboot";
        // Sent in the background so that the phone keeps running while the server handles the
        // post.
        Browser posted = Browser.send("POST", admin, "application/x-www-form-urlencoded",
                form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, posted.code);
        assertTrue(posted.text().contains("Image Capture is running"));

        assertEquals(2, prefs.getInt("lapseType", -1));
        assertEquals(1, prefs.getInt("camChoice", -1));
        assertEquals(2, prefs.getInt("flash", -1));
        assertEquals("action", prefs.getString("camScene", null));
        assertEquals(1, prefs.getInt("imageRotate", -9));
        assertEquals(45, prefs.getInt("interval", -1));
        assertEquals(0.5f, prefs.getFloat("rate", -1), 0.0001);
        assertEquals(3, prefs.getInt("sens", -1));
        assertEquals("0021", prefs.getString("endHH", null));
        assertTrue(prefs.getBoolean("restartUponBoot", false));

        String again = Browser.get(admin).text();
        assertTrue(again.contains("id=\"lapseType2\"  checked") && again.contains("id=\"camChoice1\"  checked"));
        assertTrue(again.contains("name=\"interval\" value=\"45\"") && again.contains("id=\"sens3\"  selected"));
        assertTrue(again.contains("value=\"rotate1\"  selected") && again.contains("value=\"restartuponboot\"  checked"));

        // Stopping must store lapseType 0 and a false restartUponBoot.
        Browser stopped = Browser.send("POST", admin, "application/x-www-form-urlencoded",
                "lapseradio=stop&restartuponboot=off".getBytes(StandardCharsets.UTF_8));
        assertTrue(stopped.text().contains("Image Capture is NOT running"));
        assertEquals(0, prefs.getInt("lapseType", -1));
        assertTrue(!prefs.getBoolean("restartUponBoot", true));
    }

    @Test
    public void j10AssetsAndCaptivePortalCheck() throws Exception {
        Browser.openApp();
        // The path under /html must serve the asset Help/CritterCam-256.png byte for byte as
        // image/png.
        Browser png = Browser.get("http://127.0.0.1:8000/html/Help/CritterCam-256.png");
        assertEquals(200, png.code);
        assertEquals("image/png", png.conn.getContentType());
        try (InputStream asset = Phone.app().getAssets().open("Help/CritterCam-256.png")) {
            assertArrayEquals(asset.readAllBytes(), png.body);
        }
        Browser check = Browser.get("http://127.0.0.1:8000/generate_204");
        assertEquals(204, check.code);
        // The check must answer 204 with an empty body.
        assertEquals(0, check.body.length);
    }

    @Test
    public void j23ServiceRunsInTheForegroundAndShutdownClosesThePort() throws Exception {
        Browser.openApp();
        HTTPService service = HTTPService.retrieveInstance();
        assertTrue(service.isRunning());
        assertEquals("/127.0.0.1", service.getServerAddress());
        // A foreground notification having been posted shows that the service runs in the
        // foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        Phone.top().findViewById(R.id.button_shutdown).performClick();
        Phone.pump();
        // Polls up to 50 times, 100 ms apart, until a request fails; Browser reports a failed
        // connection as code -1.
        int code = 0;
        for (int i = 0; i < 50 && code != -1; i++) {
            code = Browser.get("http://127.0.0.1:8000/generate_204").code;
            Thread.sleep(100);
        }
        assertEquals(-1, code);
        assertTrue(!service.isRunning());
        // the binding is let go, so a later start binds the service afresh
        WebServiceConnection conn = ReflectionHelpers.getStaticField(WebServerController.class, "webServiceConnection");
        assertEquals(WebServiceConnection.BINDING_STATE.UNBOUND, conn.retrieveBindingState());
    }
}
