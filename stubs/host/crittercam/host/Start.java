/*
 * The start (the host's part): runs CritterCam under Robolectric as a phone would, through Phone,
 * opens MainActivity from the launcher (or, with crittercam.boot=true, opens nothing and tells the app
 * that the phone has booted) and takes typed commands on standard input, one a line:
 *   tap <id-name> | back | key <keycode> | screen | shot <file.png>
 *   am start <component> [data [type]] [key=value...] | am broadcast <action> [key=value...] | quit
 * Meanwhile the app's web server answers on 127.0.0.1:8000. The phone's storage (the app's data and
 * the shared storage with DCIM) is kept in the folder named by crittercam.phoneDir between starts.
 */
package crittercam.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String EOF = "\u0000eof";

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void phone() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; )
                    lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        File keep = new File(System.getProperty("crittercam.phoneDir", "target/phone"));
        File[] storage = {RuntimeEnvironment.getApplication().getDataDir(), Environment.getExternalStorageDirectory()};
        for (File dir : storage)
            if (new File(keep, dir.getName()).isDirectory())
                FileUtils.copyDirectory(new File(keep, dir.getName()), dir);
        Phone.setUp();
        CastDevice.install(Phone.app());
        if (Boolean.getBoolean("crittercam.boot"))
            Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        else
            Phone.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(Phone.app().getPackageName()));
        System.out.println("CritterCam is running; web server on http://127.0.0.1:8000/. Commands: "
                + "tap <id>, back, key <code>, screen, shot <file.png>, am start ..., am broadcast ..., quit");
        while (true) {
            Phone.pump();
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null)
                continue;
            if (line.equals(EOF) || line.trim().equals("quit"))
                break;
            try {
                System.out.println(run(words(line)));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            Phone.pump();
        }
        Phone.tearDown();
        FileUtils.deleteDirectory(keep);
        for (File dir : storage)
            FileUtils.copyDirectory(dir, new File(keep, dir.getName()));
        System.out.println("bye");
    }

    /** The words of a command; double quotes keep spaces within a word (name="Living Room TV"). */
    private static String[] words(String line) {
        List<String> w = new ArrayList<>();
        Matcher m = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+").matcher(line);
        while (m.find())
            w.add(m.group().replace("\"", ""));
        return w.isEmpty() ? new String[]{""} : w.toArray(new String[0]);
    }

    private static String run(String[] w) throws Exception {
        Activity top = Phone.top();
        switch (w[0]) {
            case "":
                return "";
            case "tap": {
                View v = find(top, w[1]);
                if (v == null)
                    return "no visible view " + w[1];
                v.performClick();
                Phone.pump();
                return "tapped " + w[1];
            }
            case "back":
                top.onBackPressed();
                Phone.pump();
                return "back";
            case "key": {
                int code = Integer.parseInt(w[1]);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                Phone.pump();
                return "key " + code;
            }
            case "screen": {
                if (top == null)
                    return "(no activity open)";
                StringBuilder sb = new StringBuilder(top.getClass().getName());
                describe(top.getWindow().getDecorView(), sb);
                return sb.toString();
            }
            case "shot": {
                View root = top.getWindow().getDecorView();
                Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(b));
                try (OutputStream out = new FileOutputStream(w[1])) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return "wrote " + w[1] + " (" + b.getWidth() + "x" + b.getHeight() + ")";
            }
            case "am":
                return am(Arrays.asList(w));
            default:
                return "unknown command " + w[0];
        }
    }

    private static String am(List<String> w) {
        Intent intent = new Intent();
        int i = 2;
        if (w.get(1).equals("start")) {
            String comp = w.get(2);
            intent.setComponent(ComponentName.unflattenFromString(comp));
            i = 3;
            if (i < w.size() && !w.get(i).contains("=")) {
                Uri data = Uri.parse(w.get(i++));
                String type = i < w.size() && !w.get(i).contains("=") ? w.get(i++) : null;
                intent.setDataAndType(data, type);
            }
        } else {
            intent.setAction(w.get(2));
            i = 3;
        }
        for (; i < w.size(); i++) {
            String[] kv = w.get(i).split("=", 2);
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && kv[0].equals("keycode"))
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(kv[1])));
            else if (kv[1].matches("-?\\d+"))
                intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (kv[1].equals("true") || kv[1].equals("false"))
                intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else
                intent.putExtra(kv[0], kv[1]);
        }
        if (w.get(1).equals("start")) {
            Activity a = Phone.start(intent);
            return "started " + (a == null ? "nothing" : a.getClass().getName());
        }
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
            Phone.app().sendStickyBroadcast(intent);
        } else {
            Phone.app().sendBroadcast(intent);
        }
        Phone.pump();
        return "broadcast " + intent.getAction();
    }

    private static View find(Activity top, String idName) {
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        if (id == 0)
            id = top.getResources().getIdentifier(idName, "id", "android");
        View v = id == 0 ? null : top.getWindow().getDecorView().findViewById(id);
        return v != null && v.isShown() ? v : null;
    }

    private static void describe(View v, StringBuilder sb) {
        if (!v.isShown())
            return;
        String id = null;
        if (v.getId() != View.NO_ID) {
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (Exception ignored) {
            }
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (v instanceof ImageView)
            text = ((ImageView) v).getDrawable() == null ? "[no image]" : "[image]";
        if (id != null || (text != null && !text.isEmpty()))
            sb.append("\n  ").append(id == null ? "-" : id).append(": ").append(text == null ? "" : text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                describe(((ViewGroup) v).getChildAt(i), sb);
    }
}
