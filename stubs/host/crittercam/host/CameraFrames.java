package crittercam.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for a camera's image sensor (a device that does not exist here): what the camera sees
 * is the JPEG/PNG files of the folder named by the system property {@value #PROPERTY}, taken in
 * name order, one file per frame, cycling back to the first. The folder is listed again for every
 * frame, so a run changes the scene by changing the folder or the property. The camera shadow and
 * other device stand-ins (e.g. a media recorder) take their frames from here.
 */
public final class CameraFrames {
    public static final String PROPERTY = "crittercam.frames";

    private static long served = 0;
    private static final Map<String, Bitmap> decoded = new HashMap<>();

    private CameraFrames() { }

    /** The image files now in the frames folder, in name order; empty when none is set. */
    public static synchronized List<File> files() {
        List<File> images = new ArrayList<>();
        String dir = System.getProperty(PROPERTY);
        File[] all = dir == null ? null : new File(dir).listFiles();
        if (all == null) {
            return images;
        }
        Arrays.sort(all);
        for (File f : all) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (f.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png"))) {
                images.add(f);
            }
        }
        return images;
    }

    /** Moves the camera on to the next file of the cycle and returns that frame at w x h (ARGB_8888, the caller's to keep). */
    public static synchronized Bitmap nextFrame(int w, int h) {
        List<File> images = files();
        if (images.isEmpty()) {
            throw new IllegalStateException("no frames: set -D" + PROPERTY + " to a folder of JPEG/PNG files");
        }
        return scaled(images.get((int) (served++ % images.size())), w, h);
    }

    /** Compresses a frame to JPEG bytes at the given quality (0-100). */
    public static byte[] jpeg(Bitmap frame, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    private static Bitmap scaled(File f, int w, int h) {
        String key = f.getPath() + ":" + f.lastModified() + ":" + f.length();
        Bitmap src = decoded.get(key);
        if (src == null) {
            byte[] data;
            try {
                data = Files.readAllBytes(f.toPath());
            } catch (IOException e) {
                throw new IllegalStateException("cannot read frame " + f, e);
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            src = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            if (src == null) {
                throw new IllegalStateException("cannot decode frame " + f);
            }
            if (decoded.size() > 16) {
                decoded.clear();
            }
            decoded.put(key, src);
        }
        if (src.getWidth() == w && src.getHeight() == h) {
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }
        return Bitmap.createScaledBitmap(src, w, h, true);
    }
}
