package prirotra.com.crittercam.server;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import crittercam.host.Phone;
import prirotra.com.crittercam.R;

/** A browser on the phone's network: opens the app, reads its admin URL and talks HTTP to 127.0.0.1:8000. */
public class Browser {

    public int code;
    HttpURLConnection conn;
    byte[] body;

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** Opens the app and its setup screen as a user would; gives the admin URL it shows, once the server answers. */
    public static String openApp() throws Exception {
        Activity main = Phone.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("prirotra.com.crittercam"));
        main.findViewById(R.id.button_first).performClick();
        Phone.pump();
        String url = ((TextView) Phone.top().findViewById(R.id.tv_url)).getText().toString();
        for (int i = 0; get("http://127.0.0.1:8000/generate_204").code != 204; i++) {
            if (i > 100) throw new IOException("server does not answer");
            Thread.sleep(100);
        }
        return url;
    }

    public static Browser get(String url, String... headers) throws Exception {
        return send("GET", url, null, null, headers);
    }

    /** Sends a request from another thread while the phone goes on. Headers come as name, value pairs. */
    public static Browser send(String method, String url, String type, byte[] data, String... headers) throws Exception {
        return Phone.inBackground(() -> fetch(method, url, type, data, headers));
    }

    /** Sends a request from this thread, the phone standing still meanwhile. */
    public static Browser fetch(String method, String url, String type, byte[] data, String... headers) throws Exception {
        Browser b = new Browser();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(60000);
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (data != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
        }
        try {
            b.code = c.getResponseCode();
        } catch (IOException e) {
            b.code = -1;
            b.body = new byte[0];
            return b;
        }
        b.conn = c;
        InputStream in = b.code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) all.write(buf, 0, n);
        }
        b.body = all.toByteArray();
        return b;
    }
}
