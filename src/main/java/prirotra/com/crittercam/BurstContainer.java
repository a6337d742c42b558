package prirotra.com.crittercam;

import android.graphics.Bitmap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The most recent preview frames, at most {@link #capacity} of them (the oldest is dropped first),
 * shared between the preview callback and the capture loop. Frames are never recycled here: the
 * motion image PicTaker keeps may still be one of them.
 */
public class BurstContainer {
    public static int capacity = 10;
    private static final ArrayDeque<BitmapContainer> frames = new ArrayDeque<>();

    public static void add(Bitmap b) {
        add(new BitmapContainer(b));
    }

    public static synchronized void add(BitmapContainer b) {
        frames.addLast(b);
        trim();
    }

    /** Keeps at most n frames from now on (fewer when memory is low). */
    public static synchronized void reInit(int n) {
        capacity = n;
        trim();
    }

    public static synchronized void reset() {
        frames.clear();
    }

    /** Saves every frame as a captioned JPEG in the picture folder, oldest first, then empties the buffer. */
    public static void writeBurst() {
        List<BitmapContainer> burst;
        synchronized (BurstContainer.class) {
            burst = new ArrayList<>(frames);
            frames.clear();
        }
        PicTaker saver = PicTaker.retrieveRunningInstance(PicTaker.ctx);
        for (BitmapContainer c : burst) {
            // frames added without a caption take the caption of the motion that started the burst
            String msg = c.getMsg();
            if (msg == null) {
                c.setMsg(PicTaker.oldMsg);
                msg = c.getMsg();
            }
            saver.saveImageWithMsg(c.getBitmap(), msg);
            // each picture is named by its time to the millisecond: the next one must not share it
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** The frame with the highest motion score (the latest of equal ones), or null when empty. */
    public static synchronized BitmapContainer getGreatestMotionBitmap() {
        BitmapContainer best = null;
        for (BitmapContainer c : frames) {
            if (best == null || c.score >= best.score) {
                best = c;
            }
        }
        return best;
    }

    private static void trim() {
        while (frames.size() > capacity) {
            frames.removeFirst();
        }
    }
}
