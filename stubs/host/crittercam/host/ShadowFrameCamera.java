/*
 * Each startPreview call starts a daemon feeder thread tagged with a new generation number, so any
 * older feeder ends on its next pass; the frameWaiting flag lets only one frame delivery wait on
 * the camera's handler at a time.
 */
package crittercam.host;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera (android.hardware.Camera, a device): builds on Robolectric's
 * ShadowCamera and serves the frames of {@link CameraFrames}. A back and a front camera are
 * registered while there are frames (none without). While previewing, NV21 frames at the preview
 * size go to the preview callback, at most {@value #MAX_FPS} a second and never more than one
 * waiting; autofocus answers success; takePicture stops the preview and gives the next frame as
 * JPEG at the picture size. As on a phone, callbacks run on the looper of the thread that opened
 * the camera, or the main looper when that thread has none.
 */
@Implements(Camera.class)
public class ShadowFrameCamera extends ShadowCamera {
    static final int MAX_FPS = 5;

    @RealObject private Camera realCamera;
    private Handler handler;
    private volatile Camera.PreviewCallback callback;
    private volatile boolean previewing;
    private volatile int generation;
    private volatile boolean frameWaiting;

    @Implementation
    protected static int getNumberOfCameras() {
        if (CameraFrames.files().isEmpty()) {
            return 0;
        }
        registerCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static Camera open(int cameraId) {
        registerCameras();
        Camera camera = ShadowCamera.open(cameraId);
        ShadowFrameCamera shadow = Shadow.extract(camera);
        Looper looper = Looper.myLooper();
        shadow.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        return camera;
    }

    private static synchronized void registerCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Both sensor orientations are fixed here, 90 for the back camera and 270 for the
            // front, while a real Camera.CameraInfo reports the device's own sensor mounting.
            back.orientation = 90;
            addCameraInfo(0, back);
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            front.orientation = 270;
            addCameraInfo(1, front);
        }
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        callback = cb;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        previewing = true;
        final int gen = ++generation;
        Thread feeder = new Thread(() -> feed(gen), "camera-preview-frames");
        feeder.setDaemon(true);
        feeder.start();
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        previewing = false;
    }

    @Override
    @Implementation
    protected void release() {
        super.release();
        previewing = false;
    }

    @Override
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        handler.post(() -> {
            if (hasRequestedAutoFocus()) {
                invokeAutoFocusCallback(true, realCamera);
            }
        });
    }

    @Override
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Parameters p = getParameters();
        Camera.Size size = p.getPictureSize();
        String quality = p.get("jpeg-quality");
        Bitmap frame = CameraFrames.nextFrame(size.width, size.height);
        final byte[] data = CameraFrames.jpeg(frame, quality == null ? 90 : Integer.parseInt(quality));
        frame.recycle();
        handler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realCamera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, realCamera);
            }
        });
    }

    private void feed(int gen) {
        while (previewing && generation == gen) {
            if (!frameWaiting) {
                frameWaiting = true;
                handler.post(this::deliverFrame);
            }
            try {
                Thread.sleep(1000 / MAX_FPS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void deliverFrame() {
        try {
            Camera.PreviewCallback cb = callback;
            if (!previewing || cb == null) {
                return;
            }
            Camera.Size size = getParameters().getPreviewSize();
            Bitmap frame = CameraFrames.nextFrame(size.width, size.height);
            byte[] nv21 = toNv21(frame);
            frame.recycle();
            cb.onPreviewFrame(nv21, realCamera);
        } finally {
            frameWaiting = false;
        }
    }

    /** NV21: the Y plane, then V/U pairs for each 2x2 block (BT.601 video range). */
    static byte[] toNv21(Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] argb = new int[w * h];
        b.getPixels(argb, 0, w, 0, 0, w, h);
        int uvStride = (w + 1) & ~1;
        byte[] out = new byte[w * h + uvStride * ((h + 1) / 2)];
        for (int i = 0; i < w * h; i++) {
            int p = argb[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, bl = p & 0xff;
            out[i] = (byte) (((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16);
        }
        for (int j = 0; j < h; j += 2) {
            for (int i = 0; i < w; i += 2) {
                int r = 0, g = 0, bl = 0, n = 0;
                for (int y = j; y < Math.min(j + 2, h); y++) {
                    for (int x = i; x < Math.min(i + 2, w); x++) {
                        int p = argb[y * w + x];
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        bl += p & 0xff;
                        n++;
                    }
                }
                r /= n;
                g /= n;
                bl /= n;
                int o = w * h + (j / 2) * uvStride + i;
                out[o] = (byte) (((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
                out[o + 1] = (byte) (((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
            }
        }
        return out;
    }
}
