/*
 * Draws the camera's test scenes as JPEG files under a temporary root and points the camera at one
 * folder through a system property. "still" and "animal" each hold a single frame; "both" holds
 * the still frame as 1.jpg and the animal frame as 2.jpg.
 */
package prirotra.com.crittercam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import crittercam.host.CameraFrames;

/** Test frames: a still outdoor scene, and the same scene with an animal in it, as JPEG folders. */
final class Scenes {
    final File still;
    final File animal;
    final File both;

    Scenes(File root) throws IOException {
        still = folder(root, "still", false);
        animal = folder(root, "animal", true);
        both = new File(root, "both");
        both.mkdirs();
        write(draw(false), new File(both, "1.jpg"));
        write(draw(true), new File(both, "2.jpg"));
    }

    /** What the camera sees from now on. */
    static void show(File folder) {
        // The camera reads its frames from the folder named by this property.
        System.setProperty(CameraFrames.PROPERTY, folder.getPath());
    }

    /**
     * 640x480 frame: a pale background, a darker ground strip over the bottom 120 rows (y 360 to
     * 480) and a brown post from x 60 to 100.
     */
    static Bitmap draw(boolean withAnimal) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        c.drawColor(Color.rgb(150, 170, 140));
        p.setColor(Color.rgb(90, 120, 80));
        c.drawRect(0, 360, 640, 480, p);
        p.setColor(Color.rgb(110, 90, 70));
        c.drawRect(60, 80, 100, 380, p);
        if (withAnimal) {
            p.setColor(Color.rgb(60, 40, 25));
            // The animal is a dark oval from x 250 to 520 and y 230 to 400, partly over the ground
            // strip.
            c.drawOval(250, 230, 520, 400, p);
        }
        return b;
    }

    private static File folder(File root, String name, boolean withAnimal) throws IOException {
        File dir = new File(root, name);
        dir.mkdirs();
        write(draw(withAnimal), new File(dir, "frame.jpg"));
        return dir;
    }

    private static void write(Bitmap b, File f) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG quality 90; the stream is closed by try-with-resources.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
