/*
 * Robolectric tests of the parts the web handlers rest on: DecodeIntentStream decoding an uploaded
 * bait image from multipart, WebSharingHandler answering byte ranges, CommsUtil choosing the
 * network address and WebPairsList spotting path collisions. The multipart body is fed through
 * trickle, so that delimiter detection must work across short reads. Range cases go through the
 * range helper, which parses a Range value on the handler, builds a response and returns its
 * status with its Content-Range, leaving the 206 body in a shared buffer.
 */
package prirotra.com.crittercam.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import crittercam.host.Phone;
import prirotra.com.crittercam.PicTaker;
import prirotra.com.crittercam.util.CommsUtil;

/** Rules the web jobs rest on: multipart parsing, byte ranges, pair collisions. */
@RunWith(RobolectricTestRunner.class)
public class WebRulesTest {

    /**
     * The Robolectric application context, used by every test here.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Hands out at most 1..7 bytes a read, so boundaries fall across reads. */
    static InputStream trickle(byte[] body) {
        return new FilterInputStream(new ByteArrayInputStream(body)) {
            int n = 0;
            @Override public int read(byte[] b, int off, int len) throws IOException {
                // n cycles the limit through 1, 2, …, 7 and then back to 1, so the first read
                // gives at most 1 byte and the seventh at most 7; single-byte read() is not
                // limited.
                return super.read(b, off, Math.min(len, 1 + (n++ % 7)));
            }
        };
    }

    static byte[] multipart(String boundary, String firstName, byte[] data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A preamble comes before the first delimiter, and the filename carries a ../../ path; the
        // test expects the file saved as plain bait.png in Downloads.
        String head = "preamble\r\n--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + firstName + "\"; filename=\"../../bait.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n";
        body.write(head.getBytes(StandardCharsets.UTF_8));
        body.write(data);
        // A second part named note, then the closing delimiter with its trailing --.
        body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n--"
                + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    @Test
    public void multipartFirstFilePartIsStoredByteForByte() throws Exception {
        String boundary = "----Bound7x";
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // All 256 byte values, so that binary bytes must pass through unchanged.
        for (int i = 0; i < 256; i++) data.write(i);
        // near misses of the delimiter inside the data, and one at the very end
        data.write(("\r\n--" + boundary.substring(0, 8) + "\r\r\n-\r\n--").getBytes(StandardCharsets.ISO_8859_1));
        byte[] payload = data.toByteArray();
        BasicHeader type = new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);

        DecodeIntentStream decoder = new DecodeIntentStream(ctx);
        // With the first part named "file", decoding returns true, and the saved path must also be
        // in PicTaker.baitImage and in the baitImage preference.
        assertTrue(decoder.decodeMultipartIntentStream(type, trickle(multipart(boundary, "file", payload)), "test", true));

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bait.png");
        assertArrayEquals(payload, Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getAbsolutePath(), PicTaker.baitImage);
        assertEquals(saved.getAbsolutePath(),
                ctx.getSharedPreferences("prirotra.com.crittercam_preferences", 0).getString("baitImage", null));

        // a first part not named "file" stores nothing
        saved.delete();
        assertFalse(new DecodeIntentStream(ctx).decodeMultipartIntentStream(type,
                trickle(multipart(boundary, "picture", payload)), "test", true));
        assertFalse(saved.exists());
    }

    private String range(WebSharingHandler h, ContentItem item, String range, ByteArrayOutputStream body) throws Exception {
        // The handler keeps the parsed range, so parseRange must come before processRangeRequest
        // on the same handler.
        assertTrue(h.parseRange(range));
        BasicHttpResponse resp = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        h.processRangeRequest(item, new BasicHttpRequest("GET", "/x"), resp, null);
        // Cleared first, so that a non-206 answer leaves the body empty.
        body.reset();
        if (resp.getStatusLine().getStatusCode() == 206) resp.getEntity().writeTo(body);
        // Gives a result such as "206 bytes 100-199/1000", or "416 " with a trailing space when
        // there is no Content-Range.
        return resp.getStatusLine().getStatusCode() + " "
                + (resp.getFirstHeader("Content-Range") == null ? "" : resp.getFirstHeader("Content-Range").getValue());
    }

    @Test
    public void rangeRequestsGiveTheAskedBytesOr416() throws Exception {
        byte[] bytes = new byte[1000];
        // Byte i is i*7, wrapping, so a wrong offset shows up as different bytes.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        File f = new File(ctx.getFilesDir(), "clip.mp4");
        Files.write(f.toPath(), bytes);
        WebSharingHandler h = new WebSharingHandler(ctx, null, WebServer.SHARE_TYPE.ANDROID_WEB_CLIENT);
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        // 100-199 is inclusive, 100 bytes, which matches copyOfRange(100, 200).
        assertEquals("206 bytes 100-199/1000", range(h, new ContentItem(f, "video/mp4", null), "bytes=100-199", body));
        assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 100, 200), body.toByteArray());
        // a suffix range right after: the last N bytes, not the earlier start
        assertEquals("206 bytes 990-999/1000", range(h, new ContentItem(f, "video/mp4", null), "bytes=-10", body));
        assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 990, 1000), body.toByteArray());
        // A start of 1000 equals the file length and cannot be met, so the answer is 416.
        assertEquals("416 ", range(h, new ContentItem(f, "video/mp4", null), "bytes=1000-", body));

        // a long-poll item keeps its entity: later ranges reopen or read on
        ContentItem kept = new ContentItem(f, "video/mp4", null);
        // One item serves three ranges in turn: 0-1, then -500 (the last 500 bytes, 500-999), then
        // 0-3 back at the start.
        assertEquals("206 bytes 0-1/1000", range(h, kept, "bytes=0-1", body));
        assertEquals("206 bytes 500-999/1000", range(h, kept, "bytes=-500", body));
        assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 500, 1000), body.toByteArray());
        assertEquals("206 bytes 0-3/1000", range(h, kept, "bytes=0-3", body));
        assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 0, 4), body.toByteArray());
    }

    @Test
    public void confirmedWifiAddressWinsOverTheScannedInterfaces() throws Exception {
        // Wi-Fi at an address no scanned interface carries: that address still wins
        Phone.setUp();
        // Phone.setUp runs in this test, and both the returned interface and the cached
        // CommsUtil.bestAddr must give 127.0.0.1.
        assertEquals("127.0.0.1", CommsUtil.getBestNetworkInterface(ctx).getStringIpAddr());
        assertEquals("127.0.0.1", CommsUtil.bestAddr.getStringIpAddr());
    }

    @Test
    public void newStubsAvoidRegisteredPairs() {
        WebPairsList.init(ctx);
        // Registers /Aab_c, so that path collides and an unregistered one such as /Azzzz does not.
        WebPairsList.addReplace("/Aab_c", "{path=\"/Aab_c\", longetivity=2, isBrowserShare=\"true\" }");
        assertTrue(WebPairsList.checkForCollision("/Aab_c"));
        assertFalse(WebPairsList.checkForCollision("/Azzzz"));
    }
}
