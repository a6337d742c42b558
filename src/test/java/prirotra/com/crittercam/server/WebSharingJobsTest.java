/*
 * Exercises the app's web server in Robolectric through the Browser test helper, whose calls give
 * back an HTTP status code, the body bytes and the connection for headers. Before each test the
 * phone is set up and Browser.openApp gives a fresh admin base URL, and each test adds a path to
 * it. The tests post a multipart bait upload and check the stored file and the capture screen.
 * They read the file browser with and without HTTP Range headers, list, download and launch an app
 * put into the package manager's shadow, and hold a long poll open while a photo is shared.
 */
package prirotra.com.crittercam.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import crittercam.host.Phone;
import prirotra.com.crittercam.PicTaker;
import prirotra.com.crittercam.R;
import prirotra.com.crittercam.TakePictureActivity;

/** Web jobs: J6 bait upload, J7 file browser, J8 APK list, J9 live share by long poll. */
@RunWith(RobolectricTestRunner.class)
public class WebSharingJobsTest {

    /**
     * Base URL of the admin pages, set anew before each test; page paths are appended to it, and
     * the long-poll test also takes the text after its last slash.
     */
    private String admin;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        admin = Browser.openApp();
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    /**
     * Writes a 64 x 48 JPEG of one solid colour into the CritterCam folder under the public DCIM
     * directory, creating the folder if needed, and returns the file; the long-poll test checks
     * the width of 64.
     */
    static File photo(String name, int color) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CritterCam");
        dir.mkdirs();
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The JPEG bytes depend on the encoder, so the tests compare served data with bytes
            // read back from the file, never with a constant.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void j6UploadedBaitIsStoredAndShown() throws Exception {
        byte[] png;
        try (InputStream in = Phone.app().getAssets().open("Help/CritterCam-256.png")) {
            png = in.readAllBytes();
        }
        // The form is written out to bytes by hand because Browser.send takes a raw body; the
        // content type passed with it carries the multipart boundary, and without it the parts
        // could not be split.
        HttpEntity form = MultipartEntityBuilder.create()
                .addBinaryBody("file", png, ContentType.create("image/png"), "owl.png")
                .addTextBody("comment", "for the owls").build();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        form.writeTo(body);
        Browser up = Browser.send("POST", admin + "/Upload.bait", form.getContentType().getValue(), body.toByteArray());
        assertEquals(200, up.code);

        // The upload must land in the public Downloads folder under the name given in the form,
        // byte for byte, and PicTaker.baitImage must then hold that absolute path.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "owl.png");
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getAbsolutePath(), PicTaker.baitImage);

        // the capture screen shows the bait as soon as it has the window
        TakePictureActivity shot = Robolectric.buildActivity(TakePictureActivity.class,
                new Intent(Phone.app(), TakePictureActivity.class).putExtra("EXIT_WHEN_DONE", false)).setup().get();
        shot.onWindowFocusChanged(true);
        ImageView bait = shot.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, bait.getVisibility());
        assertNotNull(bait.getDrawable());

        // after a restart the stored bait is read back
        PicTaker.baitImage = null;
        // baitImage is cleared and the static flag is reset through reflection, so the assertion
        // below can pass only if initSettings sets the path again.
        ReflectionHelpers.setStaticField(PicTaker.class, "initSettingsOK", false);
        PicTaker.initSettings(Phone.app());
        assertEquals(saved.getAbsolutePath(), PicTaker.baitImage);
    }

    @Test
    public void j7FileBrowserListsDownloadsAndServesRanges() throws Exception {
        // Two photos whose names sort in time order and one whose name has an apostrophe, all in
        // the folder that the list URL names after its question mark.
        File a = photo("2026-05-01_06-00-00_000.jpg", Color.GREEN);
        photo("2026-05-01_06-00-30_000.jpg", Color.BLUE);
        photo("owl's nest.jpg", Color.GRAY);
        byte[] bytes = Files.readAllBytes(a.toPath());
        String list = admin + "/FileList.html?DCIM/CritterCam";

        String page = Browser.get(list).text();
        assertTrue(page.contains("<li>2026-05-01_06-00-00_000.jpg</li>") && page.contains("<li>2026-05-01_06-00-30_000.jpg</li>"));
        // The slideshow data is JSON, so each slash in the image path shows up in the page as a
        // backslash followed by a slash; the second photo in name order is the one looked for.
        assertTrue(page.contains("id=\"slideshow\"")
                && page.contains("\"src\":\"FileList.html?DCIM\\/CritterCam\\/2026-05-01_06-00-30_000.jpg\""));
        // a name with a quote is shown as text, in the list and in the page's script alike
        assertTrue(page.contains("<li>owl&#39;s nest.jpg</li>") && !page.contains("owl's"));

        // With no Range header the whole file comes back with status 200 and an image/jpeg type.
        Browser whole = Browser.get(list + "/" + a.getName());
        assertEquals(200, whole.code);
        assertEquals("image/jpeg", whole.conn.getContentType());
        assertArrayEquals(bytes, whole.body);

        // Ranges are inclusive: bytes=0-99 is 100 bytes, answered with 206 and "bytes 0-99/"
        // followed by the full length.
        Browser first = Browser.get(list + "/" + a.getName(), "Range", "bytes=0-99");
        assertEquals(206, first.code);
        assertEquals("bytes 0-99/" + bytes.length, first.conn.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOf(bytes, 100), first.body);

        // A suffix range such as bytes=-50 asks for the last 50 bytes of the file.
        Browser last = Browser.get(list + "/" + a.getName(), "Range", "bytes=-50");
        assertEquals(206, last.code);
        assertArrayEquals(Arrays.copyOfRange(bytes, bytes.length - 50, bytes.length), last.body);

        // A range that starts at the file length begins one past the last byte, so the answer is
        // 416.
        assertEquals(416, Browser.get(list + "/" + a.getName(), "Range", "bytes=" + bytes.length + "-").code);
        // A missing file is not checked by status code; the page must show the "Empty Folder"
        // text.
        assertTrue(Browser.get(list + "/missing.jpg").text().contains("Empty Folder"));
    }

    @Test
    public void j8AppListDownloadsAndLaunchesApps() throws Exception {
        // The fake package points its source dirs at this file, so the download below must return
        // exactly these bytes; the launcher filter added after it lets the launch request resolve
        // to the activity.
        File apk = new File(Phone.app().getFilesDir(), "birdguide.apk");
        Files.write(apk.toPath(), "PK\003\004 bird guide".getBytes("UTF-8"));
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "org.example.birdguide";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.nonLocalizedLabel = "Bird Guide";
        pkg.applicationInfo.sourceDir = pkg.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(Phone.app().getPackageManager()).installPackage(pkg);
        ComponentName guide = new ComponentName(pkg.packageName, "org.example.birdguide.Main");
        shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(guide);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Phone.app().getPackageManager()).addIntentFilterForActivity(guide, launcher);

        String page = Browser.get(admin + "/APKList.html").text();
        // The app's label is listed inside an element whose handler calls action with the package
        // name.
        assertTrue(page.contains("action('org.example.birdguide')\"><li>Bird Guide</li>"));

        Browser download = Browser.get(admin + "/APKList.html/?download=org.example.birdguide");
        assertEquals("application/vnd.android.package-archive", download.conn.getContentType());
        // The download is named after the app's label plus ".apk", not after the file on disk.
        assertTrue(download.conn.getHeaderField("Content-Disposition").contains("Bird Guide.apk"));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), download.body);

        // the phone stands still here, so the started activity is seen before it is delivered
        assertEquals(200, Browser.fetch("GET", admin + "/APKList.html/?launch=org.example.birdguide", null, null).code);
        // Takes the intent that Robolectric recorded for the launch and removes it from its queue.
        Intent started = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(guide, started.getComponent());
    }

    @Test
    public void j9LongPollDeliversEachNewPhotoOnce() throws Exception {
        String stub = admin.substring(admin.lastIndexOf('/') + 1);
        // The poll URL is built from the loopback address, port 8000, a "B" and the text taken
        // from the admin URL.
        String poll = "http://127.0.0.1:8000/B" + stub;
        ExecutorService browser = Executors.newSingleThreadExecutor();
        Future<Browser> waiting = browser.submit(() -> Browser.fetch("GET", poll, null, null));
        // The poll blocks, so it runs on its own thread; this waits up to 100 x 50 ms = 5 s for
        // the server to list the poll, so the photo is not shared before anyone is waiting.
        for (int i = 0; i < 100 && LongPollList.getLongPollListSize() == 0; i++) Thread.sleep(50);

        // a new photo is shared as the capture screens share it
        File shot = photo("2026-05-01_07-00-00_000.jpg", Color.RED);
        // run() rather than start() does the share on the test thread, so it is complete before
        // the test waits for the poll's answer.
        new BrowserShareThread(Uri.fromFile(shot), Phone.app()).run();
        JSONObject msg = new JSONObject(waiting.get().text());
        assertEquals("image/jpeg", msg.getString("type"));
        assertEquals(64, msg.getInt("contentWidth"));
        String data = msg.getString("data");
        // The shared data is a loopback link on port 8000: an "A" and then four word characters or
        // hyphens.
        assertTrue(data, data.matches("http://127\\.0\\.0\\.1:8000/A[\\w-]{4}"));

        Browser media = Browser.get(data);
        assertEquals(200, media.code);
        assertArrayEquals(Files.readAllBytes(shot.toPath()), media.body);
        // one shot: once its deferred deletion is done the URL is gone
        WebPairsList.cleanUp();
        assertEquals(403, Browser.get(data).code);

        // nothing new: the poll ends with about:blank after its wait
        long t0 = System.currentTimeMillis();
        // A second poll with nothing new answers about:blank only after its wait, so this check,
        // and the test, takes more than 30 s.
        assertEquals("about:blank", new JSONObject(browser.submit(() -> Browser.fetch("GET", poll, null, null)).get().text()).getString("data"));
        assertTrue(System.currentTimeMillis() - t0 > 30000);
        // Ends the single poll thread that the executor kept.
        browser.shutdown();
    }
}
