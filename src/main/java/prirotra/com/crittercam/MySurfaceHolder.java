/*
 * A SurfaceHolder backed by an ImageReader rather than a view, so that a producer drawing into
 * getSurface delivers frames to whatever listener setReader installs. The reader is built once in
 * the constructor with the requested size and format, falling back to YV12 if that format is
 * rejected. getSurfaceFrame reports the reader's size; the callback, sizing, format and
 * keep-screen-on methods only log, and both lockCanvas methods return null, so no canvas drawing
 * goes through this holder.
 */
package prirotra.com.crittercam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;

public class MySurfaceHolder implements SurfaceHolder {
    private static final String TAG = "MySurfaceHolder";

    ImageReader reader;
    Context context;

    public MySurfaceHolder(Context ctx, int w, int h, int format) {
        try {
            // maxImages of 1 means only one Image can be held at a time, so each acquired image
            // must be closed before the next can be acquired.
            reader = ImageReader.newInstance(w, h, format, 1);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "Image Reader format not supported =" + format+", trying YV12");
            reader = ImageReader.newInstance(w, h, ImageFormat.YV12, 1);

        }
        Log.d(TAG, "constrcuct sh;  w=" + w + ", h=" + h);
        context = ctx;
    }


    public void setReader(ImageReader.OnImageAvailableListener listener) {
        Log.d(TAG, "setReader");
        // A null Handler makes the listener run on the calling thread's Looper.
        reader.setOnImageAvailableListener(listener, null);

    }

    @Override
    public void addCallback(Callback callback) {
        Log.d(TAG, "addCallBack");

    }

    @Override
    public void removeCallback(Callback callback) {
        Log.d(TAG, "removeCallBack");

    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
        Log.d(TAG, "settype");

    }

    @Override
    public void setFixedSize(int width, int height) {
        Log.d(TAG, "setfixedsz");

    }

    @Override
    public void setSizeFromLayout() {
        Log.d(TAG, "setszfrlayout");

    }

    @Override
    public void setFormat(int format) {
        Log.d(TAG, "setformat");

    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
        Log.d(TAG, "setscrnon");

    }

    @Override
    public Canvas lockCanvas() {
        Log.d(TAG, " lockCanvas");
        return null;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        Log.d(TAG, " lockcanvas");
        return null;
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        Log.d(TAG, " unlockandpost");

    }

    @Override
    public Rect getSurfaceFrame() {
        Log.d(TAG, " getFrame");
        return new Rect(0, 0, reader.getWidth(), reader.getHeight());
    }

    @Override
    public Surface getSurface() {
        Log.d(TAG, "getSurface");

        Surface surface =  reader.getSurface();
        if (surface == null) {
            Log.d(TAG, "********** SURFACE is NULL. ");

        }
        return surface;
    }

}
