/*
 * Drives the legacy Android camera to take timed or motion-triggered JPEG photos, to analyse
 * preview frames for continuous and burst capture, and to record normal or time-lapse video.
 * Nearly all state lives in static fields shared by every instance: the open camera and its
 * parameters, the settings, the motion reference bitmaps and the alarm. initSettings loads the
 * settings from shared preferences, setParameter changes them one key at a time and
 * storeParameters saves them back. initSettings also creates renderTools, which both camera init
 * methods and the preview callback use, so it has to run before them. A photo runs
 * initCamera4Photo, then captureJPEG, then jpegCallback, which releases the camera and hands the
 * bytes to a background save task; a video runs initCamera4Video, then startRecording, then
 * stopRecording. restartAlarm schedules the next wake-up broadcast and holds it back until the
 * daily start/end window opens.
 */
package prirotra.com.crittercam;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.Surface;

import prirotra.com.crittercam.server.BrowserShareThread;
import prirotra.com.crittercam.server.LongPollList;
import prirotra.com.crittercam.util.CommsUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.text.WordUtils;

public class PicTaker {

    /**
     * The order of these values matters: the preview callback, initCamera4Photo and restartAlarm
     * test getLapseType() >= LAPSE_TYPE_CONTINUOUS, so 3 to 7 (continuous, video, record, burst,
     * record lapse) all count as loop-driven modes. The number given to a new type decides which
     * side of that test it falls on. TEST is -1, below all of them, and the JPEG save task stores
     * its photos without a motion check.
     */
    public static final int LAPSE_TYPE_STOP = 0;
    public static final int LAPSE_TYPE_MOTION = 1;
    public static final int LAPSE_TYPE_TIME = 2;
    public static final int LAPSE_TYPE_CONTINUOUS = 3;
    public static final int LAPSE_TYPE_VIDEO = 4;
    public static final int LAPSE_TYPE_RECORD = 5;
    public static final int LAPSE_TYPE_BURST = 6;
    public static final int LAPSE_TYPE_RECORDLAPSE = 7;   // time lapse recording
    public static final int LAPSE_TYPE_TEST = -1;

    /**
     * The preview callback decodes only NV21 frames. initCamera4Video asks for NV21 and falls back
     * to YV12 only when the camera lists YV12 but not NV21.
     */
    public static final int PREVIEW_FORMAT1 = ImageFormat.NV21;
    public static final int PREVIEW_FORMAT2 = ImageFormat.YV12;

    public static final long MAX_CAST_TIME = 60 * 5 * 1000;   // 5 minutes
    private static final String TAG = "PicTaker";
    /**
     * FLASH_NORMAL fires the flash for still photos on the back camera, and FLASH_CONTINUOUS keeps
     * the torch lit. setParameter reads either value from the last digit of the incoming string.
     */
    public static final int FLASH_OFF = 0;
    public static final int FLASH_NORMAL = 1;
    public static final int FLASH_CONTINUOUS = 2;
    /**
     * motionSensitivity is sens times MOTION_SENS_MULTIPLIER, so these levels give save thresholds
     * of 50, 100, 150 and 200. A higher level needs a larger motion score before a photo is kept,
     * which makes HIGH (1) the most sensitive. HIGH also turns staticFrameCompare off.
     */
    public static final int MOTION_SENSITIVITY_HIGH = 1;
    public static final int MOTION_SENSITIVITY_MED = 2;
    public static final int MOTION_SENSITIVITY_MLOW = 3;
    public static final int MOTION_SENSITIVITY_VLOW = 4;

    public static final String PIC_FOLDER = "CritterCam";
    /**
     * initCamera4Photo matches these scene names as substrings of the camera's supported scene
     * modes. If no mode contains "action", it falls back to any mode containing "sports".
     */
    public static final String SCENE_HIGHT = "night";
    public static final String SCENE_ACTION = "action";
    public static final String SCENE_AUTO = "auto";
    public static final int MOTION_SENS_MULTIPLIER = 50;  // multiplies user sens setting

    public static String baitImage;


    /**
     * Holds the one open camera and its parameters. Every init method releases an existing camera
     * before opening a new one. parms outlives camera.release(), and stopRecording and torchOff
     * reuse it to switch the flash mode.
     */
    static Camera.Parameters parms;
    static Camera camera;
    /**
     * Not null while a recording is being set up or is running. isRecording depends on this, so
     * every failure path in startRecording and the normal path in stopRecording set it back to
     * null.
     */
    static MediaRecorder mediaRecorder;
    /**
     * Id of the camera actually opened, 0 or 1. The three-argument constructor derives it from
     * camChoice, and it also selects the prevBitmap slot used for JPEG motion comparison.
     */
    private static int currCamChoice;

    private static int prevX, prevY;

    // these values are initialized in initSettings()
    static Context ctx;
    /**
     * -1 makes the saved rotation follow the device orientation. Any other imageRotate value is a
     * count of quarter turns, multiplied by 90 to give degrees.
     */
    public static final int IMAGE_ROTATE_AUTO = -1;
    private static SharedPreferences mPrefs;
    /**
     * The user's camera setting: 0 is back, 1 is front, and -1 means alternate between the two
     * each time the three-argument constructor runs.
     */
    static int camChoice = Camera.CameraInfo.CAMERA_FACING_BACK;
    static int flash = FLASH_OFF;
    static int imageRotate = IMAGE_ROTATE_AUTO;
    /**
     * Measured in seconds. It becomes the alarm period (times 1000), the maximum recording length,
     * and, when it is 0 in preview mode, an instruction to save every triggered frame at once.
     * restartAlarm schedules nothing when it is below 3.
     */
    static int interval = -1; // user set interval
    /**
     * Time-lapse capture rate in frames per second, passed to setCaptureRate. The default 0.1
     * captures one frame every 10 seconds.
     */
    static float rate = 0.1f;
    static int sens = MOTION_SENSITIVITY_MED;
    /**
     * When this is 0, continuous and burst modes capture any frame that has no motion score yet.
     * The value is also passed to GeneralizedCaptureTrigger as the trigger type.
     */
    static int triggerMethod;

    /**
     * The three alarm periods that degradeInterval switches between: 30 seconds at normal battery,
     * 4 hours at low battery and 12 hours at critical battery.
     */
    private static long defaultTimerInterval = 1000 * 30;    // 30 seconds
    private static long slowTimerInterval = 1000 * 60 * 60 * 4;    // 4 hours
    private static long superSlowTimerInterval = 1000 * 60 * 60 * 4 * 3;    // 12 hours


    /**
     * Milliseconds from now until the next alarm. The settings set it to interval * 1000, and
     * degradeInterval overwrites it whenever the battery changes power mode.
     */
    private static long currInterval = defaultTimerInterval;
    /**
     * Start and end of the daily capture window. Hours are parsed whole, but only the last two
     * characters of a minute string are read, so "000" and "0045" mean 00 and 45. Until
     * initSettings runs, the end reads "24" + "60", which is 2460.
     */
    private static String startHH = "00", endHH = "24";
    private static String startMM = "00", endMM = "60";
    static boolean restartUponBoot;
    static boolean noob = true;
    /**
     * A minute count held as a string. A nonzero value means a one-off window that starts now and
     * lasts that many minutes, and while it is set, setParameter ignores direct start/end edits.
     */
    public static String immediate = "0";

    /**
     * Makes initSettings load preferences only once per process; later calls return true without
     * reading them again.
     */
    private static boolean initSettingsOK = false;

    /**
     * One slot per camera id, indexed by currCamChoice, so each camera compares a new JPEG only
     * against its own last shot.
     */
    private static Bitmap prevBitmap[] = {null, null}; // for motion detection

    /**
     * The shared instance lets static helpers such as resetAll stop a recording that is running.
     */
    private static volatile PicTaker runningInstance = null;

    /**
     * Creates the instance on first use with the context-only constructor, which leaves
     * currCamChoice and continuousLoopActive unchanged.
     */
    public static PicTaker retrieveRunningInstance(Context ctx) {
        Log.d(TAG, "PicTaker retr instance");
        if (runningInstance == null) {
            runningInstance = new PicTaker(ctx);
        }
        return runningInstance;
    }

    public PicTaker(Context ctx) {
        // ctx is static, so the most recently constructed instance sets the context that static
        // code such as setParameter's reset uses.
        this.ctx = ctx;
        Log.d(TAG, "construct; ");
    }

    public PicTaker(Context ctx, String msg, boolean continuousLoopActive) {
        this.ctx = ctx;
        this.msg = msg;
        // In alternate mode (camChoice -1), each construction flips the camera: 0 becomes 1, and
        // the next construction turns it back to 0. Any other setting is copied as is.
        if (camChoice == -1 && currCamChoice == 0)
            currCamChoice = 1;
        else {
            if (camChoice == -1 && currCamChoice == 1)
                currCamChoice = 0;
            else
                currCamChoice = camChoice;
        }
        Log.d(TAG, "construct; currcamchoice=" + currCamChoice);
        // This flag is static, so constructing an instance starts or stops the preview loop for
        // all of them.
        this.continuousLoopActive = continuousLoopActive;
        // recordLapse is static: only the four-argument constructor records a time lapse
        this.recordLapse = false;
    }

    public PicTaker(Context ctx, String msg, boolean continuousLoopActive, boolean recordOnLapse) {
        // Runs the three-argument constructor first, so its reset of recordLapse to false is then
        // overwritten by the value given here.
        this(ctx, msg, continuousLoopActive);
        this.recordLapse = recordOnLapse;
    }

    /**
     * null means no cast destination. storeParameters saves null as "none", and initSettings and
     * setParameter turn "none" back into null.
     */
    static String castDest;
    static String adminUrl;


    public static String getAdminUrl() {
        return adminUrl;
    }

    public static void setAdminUrl(String adminUrl) {
        PicTaker.adminUrl = adminUrl;
    }


    public static int getLapseType() {
        return lapseType;
    }

    public void setCallBack(MyCallBack pcb) {
        this.cb = pcb;
    }


    static MyCallBack cb;

    static int lapseType;
    String msg = "";
    /**
     * Set per instance and only ever set to true. It makes the autofocus callback and the 3-second
     * timer take at most one picture between them.
     */
    volatile boolean done_autofocus = false;
    /**
     * When true, a motion hit between two consecutive preview frames is checked again against
     * firstStaticFrame before it counts.
     */
    static boolean staticFrameCompare = true;
    /**
     * Set when the focus mode is fixed and the camera offers no macro mode; captureJPEG then
     * leaves the picture to its 3-second timer.
     */
    boolean skipAutoFocus = false;

    /**
     * The chosen preview size. initCamera4Photo uses this field for the picture size first and
     * then reuses it for the preview size.
     */
    Camera.Size size = null;
    static MySurfaceHolder sh;
    static String camScene = SCENE_AUTO;

    static AlarmManager alarmManager = null;
    static PendingIntent pendingIntent = null;
    /**
     * Names every saved .jpg and .mp4, so two saves in the same millisecond get the same file
     * name.
     */
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");
    static SimpleDateFormat formatHours = new SimpleDateFormat("HH");
    static SimpleDateFormat formatMins = new SimpleDateFormat("mm");
    /**
     * The preview callback checks this for loop-driven modes. The resets clear it, and so does
     * restartAlarm when a one-off immediate window ends.
     */
    static volatile boolean continuousLoopActive = false;
    static volatile boolean recordLapse = false;
    /**
     * Quarter turns (0 to 3) derived by setOrientation. They are multiplied by 90 for the photo
     * rotation and the video orientation hint.
     */
    public static int orientation = 0;
    public static int lastPhysicalOrientation = 0;
    /**
     * Text of the last failure, shown by getCurrentStatusHTML. resetAll and resetExceptAlarm clear
     * it.
     */
    public static String errorStatus = null;
    /**
     * Set before autoFocus is called, so the autofocus callback can cancel the fallback timer.
     */
    ScheduledFuture focusTimeoutFuture;
    /**
     * Set when a recording starts. stopRecording shares it with waiting browser clients, and
     * resetImages clears it.
     */
    static Uri videoFileUri = null;
    /**
     * Save threshold for JPEG motion scores, equal to sens * 50; for example MED (2) gives 100.
     */
    public static int motionSensitivity = 100;

    static Bitmap.Config cfg = Bitmap.Config.ARGB_8888;
    /**
     * A 1x1 bitmap means no motion image yet. The preview callback's checks on height == 1 and
     * height > 1 depend on this placeholder.
     */
    public static volatile BitmapContainer prevMotionImg = new BitmapContainer(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));   // for saved motion detected images
    /**
     * The previous preview frame, compared with each new frame. A height of 1 means there is none,
     * and the frame-to-frame test is skipped.
     */
    public static volatile Bitmap prevFrameImg = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);     // for motion detection in app preview mode ( not JPEG capture)
    /**
     * Reference frame saved once exposure looks acceptable. Setting it to null makes the next
     * suitable frame the new reference.
     */
    public static Bitmap firstStaticFrame = null;

    /**
     * Shared decode options. The preview callback sets ARGB_8888 and mutable on them, and reuses
     * inPreferredConfig for every bitmap copy it makes.
     */
    public static BitmapFactory.Options opt = new BitmapFactory.Options();
    public static volatile String oldMsg = "";
    /**
     * While isBursting is set, preview frames go straight into BurstContainer and skip motion
     * testing; burstCnt counts them.
     */
    public static volatile boolean isBursting = false;
    public static volatile int burstCnt = 0;

    /**
     * Counts poorly exposed frames while no reference exists, and is set back to 0 when a
     * reference is stored.
     */
    static int skippedDarkFrameCnt = 0; // poorly exposed preview frames skipped before the first reference frame

    public static RenderTools renderTools = null;

    /**
     * Output folder: the PIC_FOLDER subfolder of the public DCIM directory. Both photo writers and
     * startRecording create it on demand.
     */
    public static File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    public static File imageDir = new File(sdCard.getAbsolutePath() + "/" + PIC_FOLDER);

    /**
     * Takes the newest image from the reader and joins its three planes into one array, in plane
     * order 0, 2, 1. It wraps that array as an NV21 YuvImage at the reader's size and compresses
     * it to a JPEG at quality 100, in a single fixed file at the root of external storage that
     * each call overwrites.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader imReader) {

            Log.d(TAG, " !! image is available ");
            Image image = imReader.acquireLatestImage();

            Log.d(TAG, " image format" + image.getFormat());
            Log.d(TAG, " image planes " + image.getPlanes().length);

            ByteBuffer buffer0 = image.getPlanes()[0].getBuffer();
            ByteBuffer buffer2 = image.getPlanes()[1].getBuffer();
            ByteBuffer buffer1 = image.getPlanes()[2].getBuffer();

            int buffer0_size = buffer0.remaining();
            int buffer1_size = buffer1.remaining();
            int buffer2_size = buffer2.remaining();

            // The array length is the sum of the bytes left in the three planes, and each plane
            // starts at the running total of the ones copied before it.
            byte[] byteArray = new byte[buffer0_size + buffer1_size + buffer2_size];

            // You should check that the format is what you think it is,
            // otherwise this will give you a mess
            buffer0.get(byteArray, 0, buffer0_size);
            buffer1.get(byteArray, buffer0_size, buffer1_size);
            buffer2.get(byteArray, buffer0_size + buffer1_size, buffer2_size);


            FileOutputStream output = null;
            try {
                output = new FileOutputStream(Environment.getExternalStorageDirectory() +
                        "/imagename.jpg");

                final YuvImage yuvImage = new YuvImage(byteArray, ImageFormat.NV21,
                        imReader.getWidth(), imReader.getHeight(), null);
                yuvImage.compressToJpeg(new Rect(0, 0,
                        imReader.getWidth(), imReader.getHeight()), 100,
                        output);
                output.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the catch block, so the image goes back to the reader even when the write
            // fails; a reader hands out only a limited number of images at once.
            image.close();
        }

    };

    // evaluates each preview frame for burst, motion and continuous capture
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        // Handles each frame in this order: an exit check for ended loops or recording, decoding,
        // setting the reference frame, collecting burst frames, motion tests, capture, and finally
        // keeping the frame as the previous one. Any exception in the NV21 path is printed, and
        // that frame is dropped.
        @Override
        public void onPreviewFrame(byte[] bytes, Camera _camera) {

            Log.d(TAG, "onPreview called");
            // Applies only to loop-driven modes. Those stop analysing once the loop is inactive or
            // a video is recording, while photo modes below CONTINUOUS keep going.
            if (getLapseType() >= PicTaker.LAPSE_TYPE_CONTINUOUS && (!PicTaker.isContinuousCaptureActive() || TakePictureActivity.vidRecording)) {
                Log.d(TAG, "capture loop has ended - or we are recording a video - abandon preview method");
                // While recording, a real motion image (height > 1) is freed, and both it and the
                // previous frame are replaced by 1x1 placeholders, so later checks treat them as
                // empty.
                if (TakePictureActivity.vidRecording && (PicTaker.prevMotionImg != null) && PicTaker.prevMotionImg.getHeight() > 1) {
                    Log.d(TAG, "wiping oldImg");
                    PicTaker.prevMotionImg.recycle();
                    prevFrameImg = Bitmap.createBitmap(1, 1, cfg);
                    PicTaker.prevMotionImg = new BitmapContainer(prevFrameImg);
                }
                return;
            }


            if (parms != null && parms.getPreviewFormat() == ImageFormat.NV21) {
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opt.inDither = false;
                opt.inMutable = true;

                if (bytes == null)
                    return;
                Bitmap bmImage = null;
                try {
                    // The RenderTools dimensions were set to the preview size during init, which
                    // the decoder needs to read this byte array.
                    bmImage = renderTools.yuv420ToBitmap(bytes);

                    // initial skip frames (auto focus)
                    if (firstStaticFrame == null) {
                        // Until a reference exists, frames with brightness outside 100 to 200 are
                        // skipped, at most 15 of them. The post-increment checks 0 to 14 against
                        // 15, so with constant brightness 60 the 16th frame becomes the reference
                        // anyway.
                        float brightness = renderTools.computeBrightness(bmImage);
                        if (brightness < 100 || brightness > 200) {
                            if (skippedDarkFrameCnt++ < 15) {
                                Log.d(TAG, "skipping poorly exposed preview frame. brightness=" + brightness);
                                return;
                            }
                        }
                        // The reference is a separate copy. prevFrameImg starts out as that same
                        // object, so the first frame-to-frame test compares against the reference.
                        firstStaticFrame = bmImage.copy(opt.inPreferredConfig, true);
                        prevFrameImg = firstStaticFrame;
                        Log.d(TAG, " First static motion-reference frame saved - brightness =" + brightness);
                        skippedDarkFrameCnt = 0;
                    }

                    Log.d(TAG, "preview image capture. w=" + size.width + ", h=" + size.height);

                    // Adds frames while burstCnt is below capacity - 3, then adds one last frame
                    // and writes the burst. With a capacity of 20, that is 17 frames plus 1, or 18
                    // per burst. Both branches return before any motion test.
                    if (isBursting) {
                        if (burstCnt < BurstContainer.capacity - 3) {
                            BurstContainer.add(bmImage.copy(opt.inPreferredConfig, true));
                            burstCnt++;
                            Log.d(TAG, "burst count " + burstCnt);
                            return;
                        } else {
                            BurstContainer.add(bmImage.copy(opt.inPreferredConfig, true));
                            isBursting = false;
                            burstCnt = 0;
                            BurstContainer.writeBurst();
                            return;
                        }
                    }

                    float tscr = -1.0f;

                    // Comparing recycled bitmaps would throw, so the frame is dropped instead.
                    if (prevMotionImg.bitmap.isRecycled() || bmImage.isRecycled()) {
                        return;
                    }
                    boolean itsaYup = false;

                    // The frame-to-frame test runs only when a real previous frame exists.
                    // Otherwise tscr stays at -1, which marks that no score was computed.
                    if (prevFrameImg != null && bmImage != null) {
                        if (prevFrameImg.getHeight() > 1) {
                            itsaYup = GeneralizedCaptureTrigger.testCaptureTrigger(prevFrameImg, bmImage);
                            if (itsaYup) {
                                Log.d(TAG, " >>>>>>>>>>>>>>>>> YUP <<<<<<<<<<<<<<<");
                            }
                            tscr = GeneralizedCaptureTrigger.getMotionResult();
                            Log.d(TAG, ">>> Motion result 10= " + tscr);
                        }
                    }
                    if (GeneralizedCaptureTrigger.getCurrentTriggerType() == 0) {

                        // Since && binds tighter than ||, this re-tests in two cases: a hit while
                        // staticFrameCompare is on, or a reference with no motion image and no
                        // score yet. The result against firstStaticFrame then replaces both
                        // itsaYup and tscr.
                        if (itsaYup && staticFrameCompare || (firstStaticFrame != null && prevMotionImg.getHeight() == 1 && tscr == -1.0f)) {

                            itsaYup = GeneralizedCaptureTrigger.testCaptureTrigger(bmImage, firstStaticFrame);
                            tscr = GeneralizedCaptureTrigger.getMotionResult();
                            Log.d(TAG, ">>> Motion result 20= " + tscr);
                        }
                    }

                    // A frame is captured on a trigger hit, or in continuous or burst mode with
                    // triggerMethod 0 while no score exists, since tscr is below 0 only when it is
                    // still -1.
                    if (itsaYup || (triggerMethod == 0 && tscr < 0.0f &&
                            (lapseType == LAPSE_TYPE_CONTINUOUS || lapseType == LAPSE_TYPE_BURST))
                    ) {

                        synchronized (prevMotionImg) {
                            Log.d(TAG, " motion - updating oldImg");
                            // The score is truncated to an int for the container; for example
                            // 123.7 is stored as 123.
                            prevMotionImg = new BitmapContainer(bmImage.copy(opt.inPreferredConfig, true), (int) tscr);

                            BurstContainer.add(prevMotionImg);
                            // The frame goes into BurstContainer in every case, but a burst starts
                            // only in BURST mode when the trigger reports it fired.
                            if (lapseType == LAPSE_TYPE_BURST && GeneralizedCaptureTrigger.isTriggered()) {
                                isBursting = true;
                            }
                        }

                        // The caption holds the timestamp, a battery sign (+ when charging), the
                        // battery percent, the temperature and the score. The %d and the escaped
                        // %% are left unformatted here.
                        oldMsg = PicTaker.formatter.format(new Date()) + " Pic# %d" + ", Batt " + (MainActivity.charging == 0 ? "-" : "+") + MainActivity.battery + "%% Temp " + MainActivity.temp + "C C M=" + tscr;
                        prevMotionImg.setMsg(oldMsg);

                        // With interval 0, every captured frame is saved at once, with its caption
                        // as the watermark; this also overwrites this instance's msg.
                        if (interval == 0) {
                            msg = prevMotionImg.getMsg();
                            saveImageWithMsg(prevMotionImg.getBitmap(), msg);
                        }

                        if (interval != 0 && getLapseType() != PicTaker.LAPSE_TYPE_BURST) {
                            Log.d(TAG, "nap time - give a slice to other threads");
                            Thread.sleep(50);
                        }
                    } else if (lapseType == LAPSE_TYPE_BURST) {
                        BurstContainer.add(bmImage.copy(opt.inPreferredConfig, true));
                    }
                    // The current frame becomes the previous one, so motion is normally measured
                    // between consecutive frames.
                    prevFrameImg = bmImage;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (parms != null && parms.getPreviewFormat() != ImageFormat.NV21) {
                Log.d(TAG, "preview format wrong. format= " + _camera.getParameters().getPreviewFormat());
            }
        }
    };


    /**
     * Returns false when there is no camera or the chosen one cannot be opened, with errorStatus
     * set. Any later Throwable is printed and recorded,
     * callBackToActivityUponVideoCompletion(null) is called on the registered callback, and false
     * is returned. renderTools must already exist, so initSettings comes first.
     */
    public boolean initCamera4Video(SurfaceTexture st) {
        Log.d(TAG, "init 4 video");

        if (TakePictureActivity.M_OR_LATER && st == null) {
            Log.d(TAG, "cannot have a null SurfaceTexture for preview method. will try SurfaceHolder instead..");
        }

        if (Camera.getNumberOfCameras() < 1)
            return false;

        try {
            if (camera != null) {
                Log.d(TAG, "existing  camera object found ");
                try {
                    Log.d(TAG, "releasing prev camera object");
                    camera.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                Log.d(TAG, "opening camera for video id=" + currCamChoice);
                camera = Camera.open(currCamChoice);
            } catch (RuntimeException er) {
                errorStatus = er.toString();
                er.printStackTrace();
                return false;
            }

            parms = camera.getParameters();

            List<Camera.Size> sizes = parms.getSupportedPreviewSizes();
            Iterator<Camera.Size> si = sizes.iterator();
            Camera.Size cs;
            // cnt stops at the first 1920x1080 entry, or reaches the last index if there is none.
            // For [640x480, 1280x720, 1920x1080, 3840x2160] it keeps 1920x1080; for [640x480,
            // 1280x720] it ends on 1280x720. An empty list makes get(-1) throw, which the
            // Throwable handler catches.
            int cnt = -1;
            while (si.hasNext()) {
                cs = si.next();
                Log.d(TAG, "preview sz w: " + cs.width + ", h:" + cs.height);
                cnt++;
                if (cs.width == 1920 && cs.height == 1080) {
                    break;
                }
            }
            size = sizes.get(cnt);

            int maxcnt = sizes.size() - 1;

            Camera.Size maxCs = sizes.get(maxcnt);
            // When 1920x1080 was not found, the last entry is used if it is wider than the current
            // choice.
            if (size.width != 1920) {
                if (maxCs.width > size.width) {
                    size = maxCs;

                }

            }


            Log.d(TAG, " Preview Selected width=" + size.width + ", height=" + size.height);
            parms.setPreviewSize(size.width, size.height);

            // NV21 is preferred; YV12 is used only when NV21 is not supported
            int format = PREVIEW_FORMAT1;
            // The scan stops at NV21 and remembers a YV12 seen before it as the fallback. [YV12,
            // NV21] gives NV21, [YV12] alone gives YV12, and a list with neither still requests
            // NV21.
            int fallbackFormat = PREVIEW_FORMAT1;
            boolean nv21Found = false;
            List<Integer> formats = parms.getSupportedPreviewFormats();

            Iterator<Integer> fi = formats.iterator();
            while (fi.hasNext()) {
                Integer i = fi.next();
                Log.d(TAG, " format supported : dec=" + i + ",  0x" + Integer.toHexString(i));
                if (i == PREVIEW_FORMAT2) {
                    fallbackFormat = PREVIEW_FORMAT2;
                    continue;
                }
                if (i == PREVIEW_FORMAT1) {
                    nv21Found = true;
                    break;
                }
            }
            if (!nv21Found)
                format = fallbackFormat;
            Log.d(TAG, " format =" + format);

            if (flash == FLASH_CONTINUOUS)
                parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

            parms.setPreviewFormat(format);

            // Auto rotation uses the device orientation, so orientation 1 gives 90 degrees;
            // otherwise the fixed quarter-turn setting is used.
            if (PicTaker.imageRotate == IMAGE_ROTATE_AUTO) {
                parms.setRotation((orientation) * 90);
            } else
                parms.setRotation((PicTaker.imageRotate) * 90);

            // A holder is built only when no texture is given; the preview goes to the holder or
            // to the texture, never both.
            if (st == null)
            {
                sh = new MySurfaceHolder(ctx, size.width, size.height, format);
            }
            else
            {
                sh = null; // an earlier init's holder would hide the given texture
            }

            // Clears motion and burst state left from an earlier run. renderTools gets the preview
            // size so its YUV decoding matches the frames.
            resetImages();
            renderTools.setDimensions(size.width,size.height);
            camera.setPreviewCallback(this.previewCallback);


            camera.setParameters(parms);


            if (sh != null) {
                Log.d(TAG, "preview on Surface Holder");
                camera.setPreviewDisplay(sh);
            } else {
                Log.d(TAG, "preview on Surface Texture");
                camera.setPreviewTexture(st);
            }

            Log.d(TAG, "starting preview for video ...");
            camera.startPreview();

        } catch (Throwable t) {
            t.printStackTrace();
            errorStatus = t.toString();
            cb.callBackToActivityUponVideoCompletion(null);
            return false;
        }

        Log.d(TAG, "init VIDEO done ok");
        return true;

    }

    /**
     * Expects initCamera4Video to have opened the camera and started the preview. Preview and
     * frame analysis stop first, because the camera is handed to MediaRecorder. Returns the output
     * file Uri, or null after releasing the recorder and calling the callback with null.
     */
    public Uri startRecording(SurfaceTexture st) {
        Log.d(TAG, "start video recording...");

        if (recordLapse) {
            Log.d(TAG, " VIDEO TIME LAPSE");
        }

        try {
            camera.stopPreview();
            camera.setPreviewCallback(null);

            float vidRate = 30f;
            boolean HD = false;


            // This loop only logs. The list is used below to decide on 1080p, and when the camera
            // reports no video sizes, the preview sizes take its place.
            List<Camera.Size> sizes = camera.getParameters().getSupportedVideoSizes();


            if (sizes != null) {
                Iterator<Camera.Size> si = sizes.iterator();
                Camera.Size cs;
                while (si.hasNext()) {
                    cs = si.next();
                    Log.d(TAG, " video sz  w:" + cs.width + ",  h: " + cs.height);
                    if (cs.width == 1920 && cs.height == 1080) {
                        break;
                    }
                }
            } else {
                Log.d(TAG, "video sizes not avail; revert to preview szs");
                sizes = camera.getParameters().getSupportedPreviewSizes();
            }

            // The legacy camera has to be unlocked before MediaRecorder.setCamera can use it.
            camera.unlock();

            mediaRecorder = new MediaRecorder();
            mediaRecorder.reset();

            mediaRecorder.setCamera(camera);
            // Audio is added only for normal recording; a time-lapse recording has no audio track.
            if (!recordLapse)
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);


            mediaRecorder.setOrientationHint(orientation * 90);


            // Starts from the 720p profile (or its time-lapse variant) and switches to 1080p when
            // any size in the list is at least 1080 pixels high.
            CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);

            if (recordLapse)
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_720P);

            for (Camera.Size size : sizes) {
                if (size.height >= 1080) {
                    camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                    if (recordLapse)
                        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_1080P);
                    Log.d(TAG, " HD 1080p video selected ");
                    HD = true;
                    break;
                }
            }
            if (recordLapse) {
                mediaRecorder.setCaptureRate(rate);
            }
            mediaRecorder.setProfile(camcorderProfile);

            // For 1080p, the size and frame rate set after the profile override it: 1920x1080 at
            // 30 fps.
            if (HD) {
                Log.d(TAG, "CAM PROFILE 1080 >> file format=" + camcorderProfile.fileFormat + ", video encoder=" + camcorderProfile.videoCodec);
                mediaRecorder.setVideoSize(1920, 1080);
                mediaRecorder.setVideoFrameRate((int) vidRate);
            }

            // need recompute interval
            if (recordLapse) {

                // The limit is interval * rate / vidRate * 1000 milliseconds; for example interval
                // 300 and rate 1 gives 300 / 30 * 1000 = 10000 ms.
                int max_duration = (int) (interval / vidRate / (1.0f / rate) * 1000.0f); // millis
                Log.d(TAG, " new interval to record is " + max_duration + " msec");
                mediaRecorder.setMaxDuration(max_duration);
            } else {

                // For normal recording the limit is simply the interval in seconds converted to
                // milliseconds, for example 30 s gives 30000 ms.
                mediaRecorder.setMaxDuration(interval * 1000);
            }

            imageDir.mkdirs();
            String fn = formatter.format(new Date()) + (".mp4");

            File file = new File(imageDir, fn);
            Log.d(TAG, "video output=" + fn);


            // A file with the same timestamp name is replaced, not appended to.
            if (file.exists())
                file.delete();

            videoFileUri = Uri.fromFile(file);

            mediaRecorder.setOutputFile(file.toString());

            Log.d(TAG, "vid profile sz w=" + camcorderProfile.videoFrameWidth + ", h=" + camcorderProfile.videoFrameHeight);

            // A given texture is wrapped in a new Surface; without one, the surface of the holder
            // built by initCamera4Video is used.
            if (st != null) {
                mediaRecorder.setPreviewDisplay(new Surface(st));
            } else
                mediaRecorder.setPreviewDisplay(sh.getSurface());

            final Uri outFileURI = Uri.fromFile(file);

            // When the maximum duration is reached, the recording stops and the callback receives
            // this file's Uri.
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    Log.d(TAG, " vid info listener what =" + what);
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        Log.d(TAG, "max duration - shutdown recorder");


                        stopRecording();
                        cb.callBackToActivityUponVideoCompletion(outFileURI);
                    }
                }
            });

            mediaRecorder.prepare();
            mediaRecorder.start();

            Log.d(TAG, " video rec started ok");
            // The torch is switched on after recording starts, only on the back camera, for flash
            // setting NORMAL or CONTINUOUS.
            if (currCamChoice == Camera.CameraInfo.CAMERA_FACING_BACK && flash >= FLASH_NORMAL) {
                parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parms);
                Log.d(TAG, "flash on");
            }

            // The stop runs again interval + 3 seconds later. Because stopRecording returns at
            // once when mediaRecorder is already null, an earlier stop makes this one do nothing.
            ScheduledExecutorService safetyNetvidStopper = new ScheduledThreadPoolExecutor(1);
            // Schedule the stop call in case the MediaRecorder callbacks don't happen
            safetyNetvidStopper.schedule(new Runnable() {

                public void run() {
                    Log.d(TAG, "scheduled shutdown recorder");
                    stopRecording();

                }
            }, interval + 3, TimeUnit.SECONDS);
            safetyNetvidStopper.shutdown(); // the scheduled stop still runs, then the thread ends

            return outFileURI;

        } catch (final IllegalStateException ise) {
            ise.printStackTrace();
            errorStatus = ise.toString();
            cb.callBackToActivityUponVideoCompletion(null);
            if (PicTaker.mediaRecorder != null)
                PicTaker.mediaRecorder.release();

            PicTaker.mediaRecorder = null;
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            errorStatus = e.toString();
            cb.callBackToActivityUponVideoCompletion(null);
            if (PicTaker.mediaRecorder != null)
                PicTaker.mediaRecorder.release();

            PicTaker.mediaRecorder = null;
            return null;
        }
    }

    public static boolean isRecording() {
        return mediaRecorder != null;
    }

    /**
     * Returns true when there is nothing to stop. The IllegalStateException from stop() is only
     * printed, so release still happens. Returns false only if releasing the recorder or the
     * camera throws.
     */
    public boolean stopRecording() {
        Log.d(TAG, "stop record vidtaker");
        if (PicTaker.mediaRecorder == null)
            return true;

        try {
            PicTaker.mediaRecorder.stop();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        try {
            PicTaker.mediaRecorder.release();
            PicTaker.mediaRecorder = null;
            // In continuous flash mode the torch is left on; otherwise the flash is switched off
            // before the camera is released and its field cleared.
            if (flash != FLASH_CONTINUOUS) {
                parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parms);
            camera.release();
            camera=null;
        } catch (Exception aste) {
            aste.printStackTrace();
            errorStatus = aste.toString();
            return false;
        }

        // share the finished video with waiting browser clients
        if (videoFileUri != null && LongPollList.getLongPollListSize() > 0) {
            BrowserShareThread browserShare = new BrowserShareThread(videoFileUri, ctx);
            browserShare.run();
        }
        return true;
    }

    /**
     * Acts only in continuous flash mode. The shared parms change even when no camera is open, so
     * the next setParameters call carries the flash-off setting.
     */
    public void torchOff() {
        if (flash == FLASH_CONTINUOUS) {
            parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            if (camera != null) {
                camera.setParameters(parms);
            }
        }
    }

    /**
     * Returns true on success. On any failure it stops a started preview, releases and clears the
     * camera, and throws. When there is no camera, errorStatus gets a message about the camera
     * permission before the throw.
     */
    public boolean initCamera4Photo(boolean addPreviewCallback, SurfaceTexture st) throws Exception {

        int numberOfCam = Camera.getNumberOfCameras();

        if (TakePictureActivity.M_OR_LATER && st == null && addPreviewCallback) {
            Log.d(TAG, "cannot have a null SurfaceTexture for preview method. will try SurfaceHolder instead..");
        }

        if (numberOfCam > 0) {
            boolean success = false;
            boolean previewStarted = false;

            try {

                if (camera != null) {
                    Log.d(TAG, "existing  camera object found ");
                    try {
                        Log.d(TAG, "releasing prev camera object");
                        camera.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Log.d(TAG, "opening camera id=" + currCamChoice);
                    // If the chosen camera fails to open, camera 0 is tried. A failure there
                    // reaches the outer RuntimeException handler.
                    camera = Camera.open(currCamChoice);
                } catch (RuntimeException erc) {
                    erc.printStackTrace();
                    camera = Camera.open(0);
                }
                parms = camera.getParameters();
                Log.d(TAG, "parms=" + WordUtils.wrap(parms.flatten(), 100, "\n", true));

                // A fixed focus mode skips autofocus, unless the loop below finds a macro mode to
                // use instead.
                if ("fixed".equalsIgnoreCase(parms.getFocusMode())) {
                    skipAutoFocus = true;
                }

                List<String> fm = parms.getSupportedFocusModes();

                if (fm != null) {
                    Log.d(TAG, "focus mode supported");
                    Iterator<String> it = fm.iterator();
                    while (it.hasNext()) {
                        String s = it.next();
                        Log.d(TAG, "focus mode :" + s);
                        // The first supported mode whose name contains "macro" wins, and it
                        // switches autofocus back on.
                        if (s.contains("macro")) {
                            parms.setFocusMode(s);
                            skipAutoFocus = false;
                            Log.d(TAG, "focus mode set to " + s);
                            break;
                        }
                    }
                }

                List<String> sm = parms.getSupportedSceneModes();
                if (sm != null) {
                    Log.d(TAG, "scene mode supported");
                    Iterator<String> it = sm.iterator();
                    boolean sceneSet = false;
                    while (it.hasNext()) {
                        String s = it.next();
                        Log.d(TAG, "scene mode :" + s);
                        if (s.contains(camScene)) {
                            Log.d(TAG, "1 Scene mode set to " + s);
                            parms.setSceneMode(s);
                            sceneSet = true;
                            break;
                        }
                    }
                    // Runs only when no mode contained the scene name, and then only in action
                    // mode, taking the first mode that contains "sports".
                    if (!sceneSet) {
                        Iterator<String> it2 = sm.iterator();  // some cameras dont have  a more suitable choice like for action
                        while (it2.hasNext()) {
                            String s2 = it2.next();
                            if (s2.contains("sports") && camScene.equalsIgnoreCase(SCENE_ACTION)) {
                                Log.d(TAG, "2 Scene mode set to " + s2);
                                parms.setSceneMode(s2);
                                break;
                            }
                        }
                    }
                }

                int c = parms.getMaxExposureCompensation();
                Log.d(TAG, "max ex comp=" + c);
                c = parms.getExposureCompensation();
                Log.d(TAG, "curr exp=" + c);

                List<Integer> frRates = parms.getSupportedPreviewFrameRates();

                if (frRates != null) {
                    // Picks the highest supported preview frame rate, so as many frames as
                    // possible reach the preview callback.
                    int i = Collections.max(frRates);
                    Log.d(TAG, "Max preview frame rate =" + i);
                    parms.setPreviewFrameRate(i);
                }


                List<String> whbals = parms.getSupportedWhiteBalance();
                if (whbals != null) {
                    Log.d(TAG, "Wh Bal mode supported");
                }


                parms.setPictureFormat(ImageFormat.JPEG);
                parms.setJpegQuality(90);

                List<Integer> formats = parms.getSupportedPreviewFormats();

                // Starts from the camera's current preview format, which is kept unchanged from
                // API 23 on.
                int format = parms.getPreviewFormat();
                Iterator<Integer> fi = formats.iterator();
                while (fi.hasNext()) {
                    Integer i = fi.next();
                    Log.d(TAG, " format " + i + " supported : dec=" + i + ",  0x" + Integer.toHexString(i));
                }

                // Before API 23, the first of YV12 or NV21 in list order is used. From API 23 on, the
                // camera's current preview format is kept.
                if (!TakePictureActivity.M_OR_LATER) {
                    fi = formats.iterator();
                    while (fi.hasNext()) {
                        Integer i = fi.next();
                        if (i == ImageFormat.YV12) {
                            format = ImageFormat.YV12;
                            break;
                        }
                        if (i == ImageFormat.NV21) {
                            format = ImageFormat.NV21;
                            break;
                        }
                    }

                    Log.d(TAG, " PREVIEW format set to " + format);
                }

                parms.setPreviewFormat(format);

                List<Camera.Size> sizes = parms.getSupportedPictureSizes();

                // Keeps whichever end of the list is wider, so the largest size is found whether
                // the list is in ascending or descending order. When memory is low, the second and
                // second-to-last entries are compared instead, which skips the extreme entry at
                // each end.
                size = sizes.get(0);
                Camera.Size maxSize = sizes.get(sizes.size() - 1);

                if (TakePictureActivity.memoryIsLow) {
                    size = sizes.get(1);
                    maxSize = sizes.get(sizes.size() - 2);
                }
                if (maxSize.width > size.width) {
                    size = maxSize;

                }


                Log.d(TAG, "cam sz set to W= " + size.width + ", h=" + size.height);

                parms.setPictureSize(size.width, size.height);
                sizes = parms.getSupportedPreviewSizes();

                // The preview size uses the same two-ends rule, without the low-memory adjustment.
                size = sizes.get(0);
                maxSize = sizes.get(sizes.size() - 1);

                if (maxSize.width > size.width) {
                    size = maxSize;
                }


                Log.d(TAG, "prev sz set to W= " + size.width + ", h=" + size.height);

                // A holder is built unless a texture is given on API 23 or later.
                if (!TakePictureActivity.M_OR_LATER || st == null) {
                    sh = new MySurfaceHolder(ctx, size.width, size.height, format);
                }

                parms.setPreviewSize(size.width, size.height);

                parms.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

                // Flash applies only to the back camera: FLASH_NORMAL sets flash-on for the shot,
                // and FLASH_CONTINUOUS keeps the torch lit.
                if (currCamChoice == Camera.CameraInfo.CAMERA_FACING_BACK && flash == FLASH_NORMAL) {
                    parms.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    Log.d(TAG, "flash on");
                } else if (currCamChoice == Camera.CameraInfo.CAMERA_FACING_BACK && flash == FLASH_CONTINUOUS) {
                    parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    Log.d(TAG, "flash continuous");
                } else
                    Log.d(TAG, "flash off");

                if (PicTaker.imageRotate == IMAGE_ROTATE_AUTO) {
                    parms.setRotation((orientation) * 90);
                } else
                    parms.setRotation((PicTaker.imageRotate) * 90);

                // Motion and burst state is cleared only for loop-driven modes; JPEG motion mode
                // keeps its prevBitmap references.
                if (getLapseType() >= PicTaker.LAPSE_TYPE_CONTINUOUS)
                    resetImages();


                renderTools.setDimensions(size.width, size.height);

                // Frames are analysed only when the caller asks for it. captureJPEG works without
                // the preview callback.
                if (addPreviewCallback) {
                    Log.d(TAG, "preview callback is set ");
                    camera.setPreviewCallback(this.previewCallback);
                } else {
                    Log.d(TAG, "preview callback NOT set");
                }
                camera.setParameters(parms);
                if (TakePictureActivity.M_OR_LATER && st != null) {
                    camera.setPreviewTexture(st);
                } else {
                    camera.setPreviewDisplay(sh);
                }


                Log.d(TAG, "starting preview...");
                camera.startPreview();
                previewStarted = true;


                // success is set only here, so an exception from the exposure lock call also
                // counts as failure and leads to cleanup.
                try {
                    if (parms.isAutoExposureLockSupported()) {

                        parms.setAutoExposureLock(false);
                        Log.d(TAG, "auto exp lock set to false");
                    }
                    success = true;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    errorStatus = e.toString();
                }


            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                errorStatus = e.toString();
            }

            if (success != true) {
                if (camera != null) {
                    if (previewStarted) {
                        camera.stopPreview();
                    }
                    Log.d(TAG, "2 releasing camera object after exception");
                    camera.release();
                    camera = null;
                }
                throw new Exception("camera/capture failed ");
            } else {
                return success;
            }
        } else {
            Log.d(TAG, "no cameras found");
            errorStatus = "No Camera was found. Did you grant the camera privilege to the app? ";
            camera = null;
            throw new Exception("3 camera failed ");
        }

    }

    /**
     * Expects a preview started by initCamera4Photo. A 3-second timer and the autofocus callback
     * race, and whichever sees done_autofocus still false calls takePicture with jpegCallback.
     * Returns false only when scheduling or autoFocus throws a RuntimeException.
     */
    public boolean captureJPEG() throws Exception, RuntimeException {

        Camera.AutoFocusCallback afcb = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {

                Log.d(TAG, ">>>>>>>>>>> autoFocus.onAutoFocus");

                if (!done_autofocus) {
                    Log.d(TAG, "<<<<<CLICK>>>> af complete - take photo");
                    done_autofocus = true;
                    // Cancelling without interrupting stops a timer that has not fired yet; if it
                    // is already running, the flag keeps it from taking a second picture.
                    focusTimeoutFuture.cancel(false);
                    camera.takePicture(shutterCallback, null, jpegCallback);

                } else {
                    Log.e(TAG, "ignore repeated autofocus");
                }

            }
        };

        try {
            ScheduledExecutorService afTimeout = new ScheduledThreadPoolExecutor(1);
            // The timer holds this reference, so it fires the shot on the camera that was open
            // when it was scheduled.
            final Camera finalCamera = camera;
            // take the picture anyway if autofocus has not completed within 3 seconds
            focusTimeoutFuture = afTimeout.schedule(new Runnable() {
                public void run() {
                    Log.d(TAG, "<<<<<<<CLICK>>>>>>> scheduled pic ");
                    if (!done_autofocus) {
                        finalCamera.takePicture(shutterCallback, null, jpegCallback);
                    }
                    done_autofocus = true;
                }
            }, 3, TimeUnit.SECONDS);
            afTimeout.shutdown(); // the timer still fires, then its thread ends

            if (!skipAutoFocus) {
                Log.d(TAG, "attempting autofocus");
                camera.autoFocus(afcb);
            }

        } catch (RuntimeException ex) {
            Log.d(TAG, " oops");
            errorStatus = ex.toString();
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.d(TAG, ">>>>>>>>>>>>>>> onShutter <<<<<<<<<<<");

        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "onPictureTaken - raw");
        }
    };

    /**
     * The preview stops and the camera is released before the save starts. Decoding, motion
     * comparison and writing run on an AsyncTask, off the camera callback.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            camera.stopPreview();
            Log.d(TAG, "releasing camera object after jpegcallback");
            camera.release();
            new SaveJpegUponMotionTask().execute(new byte[][]{data});
            Log.d(TAG, "onPictureTaken - jpeg");
        }
    };


    /**
     * Loads every setting and derived value once. It also creates renderTools, which the camera
     * init methods need.
     */
    public static boolean initSettings(Context ctx) {

        if (initSettingsOK) {
            return true;
        }
        mPrefs = ctx.getSharedPreferences("prirotra.com.crittercam_preferences", Context.MODE_PRIVATE);

        camChoice = mPrefs.getInt("camChoice", 0);

        try {
            // A stored value of the wrong type leaves flash at its current value.
            flash = mPrefs.getInt("flash", FLASH_OFF);
        } catch (ClassCastException e) {

        }
        camScene = mPrefs.getString("camScene", SCENE_AUTO);
        PicTaker.imageRotate = mPrefs.getInt("imageRotate", PicTaker.IMAGE_ROTATE_AUTO);
        PicTaker.interval = mPrefs.getInt("interval", 30);
        // The stored interval is in seconds, so the default 30 gives an alarm period of 30000 ms.
        currInterval = interval * 1000;
        PicTaker.rate = mPrefs.getFloat("rate", 0.10f);
        PicTaker.lapseType = mPrefs.getInt("lapseType", 0);

        castDest = mPrefs.getString("castDest", null);
        if ("none".equalsIgnoreCase(castDest))
            castDest = null;
        adminUrl = mPrefs.getString("adminUrl", null);

        restartUponBoot = mPrefs.getBoolean("restartUponBoot", false);
        baitImage = mPrefs.getString("baitImage", null);


        PicTaker.sens = mPrefs.getInt("sens", MOTION_SENSITIVITY_MED);
        triggerMethod = mPrefs.getInt("triggerMethod", 0);
        // For example sens 3 gives a threshold of 150. HIGH also turns off the second check
        // against the reference frame.
        motionSensitivity = sens * MOTION_SENS_MULTIPLIER;
        staticFrameCompare = true;
        if (sens == MOTION_SENSITIVITY_HIGH)
            staticFrameCompare = false;

        GeneralizedCaptureTrigger.setGeneralSensitivity(sens);

        noob = mPrefs.getBoolean("noob", true);
        immediate = mPrefs.getString("immediate", "0");
        startHH = mPrefs.getString("startHH", "00");
        // The "000" minute defaults still work, because only the last two characters of a minute
        // string are read.
        startMM = mPrefs.getString("startMM", "000");
        endHH = mPrefs.getString("endHH", "24");
        endMM = mPrefs.getString("endMM", "000");

        renderTools = new RenderTools(ctx);
        initSettingsOK = true;
        return true;

    }

    /**
     * Writes the current static settings to the same preference file that initSettings reads, and
     * returns the result of commit.
     */
    public static boolean storeParameters(Context ctx) {
        Log.d(TAG, "STORING PARAMETERS");
        mPrefs = ctx.getSharedPreferences("prirotra.com.crittercam_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("camChoice", camChoice);
        editor.putInt("flash", flash);
        editor.putInt("imageRotate", imageRotate);
        editor.putString("camScene", camScene);
        editor.putInt("interval", interval);
        editor.putFloat("rate", rate);

        editor.putInt("lapseType", lapseType);
        // null is saved as "none", which the loaders read back as null.
        if (castDest != null)
            editor.putString("castDest", castDest);
        else
            editor.putString("castDest", "none");

        // A null adminUrl writes nothing, so any value saved earlier stays in the file.
        if (adminUrl != null)
            editor.putString("adminUrl", adminUrl);

        editor.putBoolean("noob", noob);

        editor.putBoolean("restartUponBoot", restartUponBoot);

        editor.putInt("sens", sens);
        editor.putInt("triggerMethod", triggerMethod);

        editor.putString("immediate", immediate);
        // A non-numeric immediate throws here, before commit, so none of these edits are saved.
        Integer.parseInt(immediate);
        editor.putString("startHH", startHH);
        editor.putString("startMM", startMM);
        editor.putString("endMM", endMM);
        editor.putString("endHH", endHH);
        return editor.commit();
    }

    /**
     * Returns null for a missing or null key. Values of other types are converted with toString,
     * so a stored int 30 comes back as "30".
     */
    public static String getParameterStringValue(SharedPreferences prefs, String key) {
        if (!prefs.contains(key)) {
            return null;
        }
        Object value = prefs.getAll().get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        return value.toString();
    }

    /**
     * Keys are matched ignoring case, and unknown keys are ignored. A numeric key with a
     * non-numeric value throws NumberFormatException, except for "sens".
     */
    public static void setParameter(String key, String value) {
        if ("cameraradio".equalsIgnoreCase(key)) {
            if ("selfiecam".equalsIgnoreCase(value)) {
                camChoice = 1;
            } else if ("alternate".equalsIgnoreCase(value)) {
                camChoice = -1;
            } else {
                camChoice = 0;
            }
        } else if ("flash".equalsIgnoreCase(key)) {
            // The last character is read as a digit, so "flash2" sets 2 (continuous).
            flash = Integer.parseInt(value.substring(value.length() - 1));
        } else if ("rotate".equalsIgnoreCase(key)) {
            // For example "rotate3" gives 3 quarter turns, which is 270 degrees. "rotateauto" or
            // null selects auto.
            if (!"rotateauto".equalsIgnoreCase(value) && value != null) {
                imageRotate = Integer.parseInt(value.substring(value.length() - 1));
            } else {
                imageRotate = IMAGE_ROTATE_AUTO;
            }
        } else if ("scene".equalsIgnoreCase(key)) {
            if (value != null) {
                camScene = value;
            }
        } else if ("interval".equalsIgnoreCase(key)) {
            interval = Integer.parseInt(value);
            currInterval = interval * 1000;
        } else if ("rate".equalsIgnoreCase(key)) {
            rate = Float.parseFloat(value);
        } else if ("lapseradio".equalsIgnoreCase(key)) {
            if ("lapse".equalsIgnoreCase(value)) {
                lapseType = LAPSE_TYPE_TIME;
            } else if ("motion".equalsIgnoreCase(value)) {
                lapseType = LAPSE_TYPE_MOTION;
            } else if ("continuous".equalsIgnoreCase(value)) {
                lapseType = LAPSE_TYPE_CONTINUOUS;
            } else if ("video".equalsIgnoreCase(value)) {
                lapseType = LAPSE_TYPE_VIDEO;
            } else if ("record".equalsIgnoreCase(value)) {
                lapseType = LAPSE_TYPE_RECORD;
            } else if ("recordlapse".equalsIgnoreCase(value)) {
                lapseType = LAPSE_TYPE_RECORDLAPSE;
            } else if ("burst".equalsIgnoreCase(value)) {
                lapseType = LAPSE_TYPE_BURST;
            } else if ("stop".equalsIgnoreCase(value)) {
                // Choosing stop also cancels the alarm, stops any recording, clears the images and
                // calls the callback with null.
                lapseType = LAPSE_TYPE_STOP;
                resetAll(ctx);
                if (cb != null) {
                    cb.callBackToActivityUponVideoCompletion(null);
                }
            }
        } else if ("cast".equalsIgnoreCase(key)) {
            if ("none".equalsIgnoreCase(value)) {
                castDest = null;
            } else {
                castDest = value;
            }
        } else if ("restartuponboot".equalsIgnoreCase(key)) {
            // The flag is true only when the value equals the key text "restartuponboot".
            restartUponBoot = "restartuponboot".equalsIgnoreCase(value);
        } else if ("triggermethod".equalsIgnoreCase(key)) {
            triggerMethod = Integer.parseInt(value);
            GeneralizedCaptureTrigger.setCurrentTriggerType(triggerMethod);
        } else if ("sens".equalsIgnoreCase(key)) {
            // A non-numeric value leaves the sensitivity and its derived threshold unchanged.
            try {
                sens = Integer.parseInt(value);
                GeneralizedCaptureTrigger.setGeneralSensitivity(sens);
                motionSensitivity = sens * MOTION_SENS_MULTIPLIER;
                staticFrameCompare = true;
                if (sens == MOTION_SENSITIVITY_HIGH)
                    staticFrameCompare = false;
            } catch (NumberFormatException e) {
            }
        } else if ("noob".equalsIgnoreCase(key)) {
            noob = Boolean.parseBoolean(value);
        } else if ("immediate".equalsIgnoreCase(key)) {
            // The "00" prefix makes an empty value parse as 0. For "90" at 14:45: hrs=1 and
            // mins=30; because 45+30 >= 60, addHrs=2, so the end is (14+2)%24 = 16 and 75%60 = 15,
            // giving a window from 14:45 to 16:15.
            immediate = "00" + value;
            int totalMins = Integer.parseInt(immediate);
            if (totalMins > 0) {
                // converts the minute count into a start/end window beginning now
                int hrs = totalMins / 60;
                int mins = totalMins - hrs * 60;
                Date curr = new Date();
                startMM = "00" + formatMins.format(curr);
                startHH = "00" + formatHours.format(curr);
                int addHrs = Integer.parseInt(formatMins.format(curr)) + mins >= 60 ? hrs + 1 : hrs;
                endHH = "00" + Integer.toString((Integer.parseInt(formatHours.format(curr)) + addHrs) % 24);
                endMM = "00" + Integer.toString((Integer.parseInt(formatMins.format(curr)) + mins) % 60);
                Log.d(TAG, " Minutes=" + immediate);
                Log.d(TAG, "converted to  - " + startHH + ":" + startMM + " --- " + endHH + ":" + endMM);
            }
        } else if ("startHH".equalsIgnoreCase(key) && Integer.parseInt(immediate) == 0) {
            startHH = "00" + value;
        } else if ("startMM".equalsIgnoreCase(key) && Integer.parseInt(immediate) == 0) {
            startMM = "00" + value;
        } else if ("endHH".equalsIgnoreCase(key) && Integer.parseInt(immediate) == 0) {
            endHH = "00" + value;
        } else if ("endMM".equalsIgnoreCase(key) && Integer.parseInt(immediate) == 0) {
            endMM = "00" + value;
        } else if ("deletephotos".equalsIgnoreCase(key) && "deletephotos".equalsIgnoreCase(value)) {
            Log.d(TAG, "deleting all images");
            try {
                deleteDirectory(imageDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the folder's contents depth-first, and returns only whether the top folder itself
     * was deleted. When listFiles returns null, it returns true without deleting anything.
     */
    static boolean deleteDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Cancels the alarm, stops any recording through the shared instance, ends the preview loop
     * and clears the image state.
     */
    public static void resetAll(Context ctx) {
        Log.d(TAG, "RESET static values");
        errorStatus = null;
        cancelAlarm();
        if (isRecording() && runningInstance != null) {
            runningInstance.stopRecording();
        }
        continuousLoopActive = false;

        resetImages();
    }

    /**
     * Does the same as resetAll but keeps the alarm, so restartAlarm can reset the capture state
     * while still scheduling a wake-up at the window start.
     */
    public static void resetExceptAlarm(Context ctx) {
        Log.d(TAG, "RESET EXCEPT ALARM -static values");
        errorStatus = null;
        continuousLoopActive = false;

        if (isRecording() && runningInstance != null) {
            runningInstance.stopRecording();
        }

        resetImages();

    }

    /**
     * Zeroes the photo counter, clears the reference frame and both JPEG references, puts the 1x1
     * placeholder back in prevMotionImg, and empties the burst buffer.
     */
    static void resetImages() {

        MainActivity.picCnt = 0L;
        firstStaticFrame = null;
        prevBitmap[0]=null;
        prevBitmap[1]=null;
        prevMotionImg = new BitmapContainer(Bitmap.createBitmap(1, 1, cfg));

        BurstContainer.reset();
        videoFileUri = null;

    }

    public static String getCastDest() {
        return castDest;
    }

    public static boolean getRestartUponBoot() {
        return restartUponBoot;
    }

    /**
     * Shows green when an alarm, the continuous loop or a recording is active, and pink when none
     * is. Free storage, battery level and any errorStatus are added.
     */
    public static String getCurrentStatusHTML(Context ctx) {
        String chargeState = MainActivity.charging == 0 ? "DISCHARGING" : "charging";
        String runningPrefix;
        String runningColor;
        if (!isAlarmActive() && !isContinuousCaptureActive() && !isRecording()) {
            runningPrefix = "NOT ";
            runningColor = "LightPink";
        } else {
            runningPrefix = "";
            runningColor = "LightGreen";
        }
        String chargeColor = MainActivity.charging == 0 ? "LightPink" : "LightGreen";
        String html = "<div style=\"background: " + runningColor + "\"><b>Image Capture is " + runningPrefix
                + "running.    Free Storage: " + CommsUtil.getFreeStoragePercentage(ctx) + "% or  "
                + CommsUtil.getFreeGigbytesStorage(ctx) + "Gb free.</b></div> <div style=\"background: "
                + chargeColor + "\"><b> Battery level " + MainActivity.battery + "%. Battery is " + chargeState
                + "</b></div><br></br>  ";
        if (errorStatus != null)
            return html + "<div style=\"background: LightPink\"><b> " + errorStatus + " </b></div><br></br>  ";
        return html;
    }

    public static boolean isNoob() {
        return noob;
    }

    /**
     * The front camera (camChoice 1) adds 3 quarter turns and the others add 1. Physical
     * orientation 0 gives 1 on the back camera (90 degrees) and 3 on the front (270 degrees).
     */
    public static void setOrientation(int physicalOrientation) {
        Log.d(TAG, "      orient=" + physicalOrientation);
        lastPhysicalOrientation = physicalOrientation;
        if (camChoice == 1) {
            orientation = (physicalOrientation + 3) % 4;
        } else {
            orientation = (physicalOrientation + 1) % 4;
        }
        Log.d(TAG, "      final orient=" + orientation);
    }

    /**
     * Clearing alarmManager is what makes isAlarmActive report false. pendingIntent is kept for
     * the next cancel call.
     */
    static synchronized void cancelAlarm() {
        Log.d(TAG, "cancel alarm");
        try {
            if (alarmManager != null && pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        alarmManager = null;
    }

    static boolean isAlarmActive() {
        return alarmManager != null;
    }

    static boolean isContinuousCaptureActive() {
        return continuousLoopActive;

    }

    static void setContinuousLoopActive(boolean con) {
        continuousLoopActive = con;
    }

    // lengthens the alarm interval as the battery drains and restores it once the battery recovers
    public static MainActivity.PowerMode degradeInterval(Context ctx, int battery, MainActivity.PowerMode powerMode) {
        // Switches only when the power mode changes, so the alarm restarts once per change. Below
        // 10 is CRITICAL with Wi-Fi off, 10 to 19 is LOW, and above 30 is NORMAL with Wi-Fi on.
        // Between 20 and 30 the mode stays as it was. NORMAL restores the 30-second default, not
        // the user's interval.
        MainActivity.PowerMode pm = powerMode;
        if (battery < 10 && powerMode != MainActivity.PowerMode.CRITICAL) {
            currInterval = superSlowTimerInterval;
            restartAlarm(ctx);
            pm = MainActivity.PowerMode.CRITICAL;
            Log.d(TAG, "critical  batt => Wifi  off");
            MainActivity.toggleWifi(ctx, false);
        } else if (battery >= 10 && battery < 20 && powerMode != MainActivity.PowerMode.LOW) {
            currInterval = slowTimerInterval;
            restartAlarm(ctx);
            pm = MainActivity.PowerMode.LOW;
        } else if (battery > 30 && powerMode != MainActivity.PowerMode.NORMAL) {
            currInterval = defaultTimerInterval;
            pm = MainActivity.PowerMode.NORMAL;
            restartAlarm(ctx);
            MainActivity.toggleWifi(ctx, true);
        }
        return pm;
    }

    /**
     * Schedules one exact wake-up at the end of the immediate window, with a DO_NOT_RESTART extra.
     * Errors are only printed.
     */
    public static synchronized void immediateAlarm(Context ctx) {
        Date curr = new Date();
        Log.d(TAG, "IMMEDIATE starting alarm.." + formatter.format(curr));

        try {

            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
                Log.d(TAG, "cancel previous alarm ");
            }

            // For example immediate "0090" is 90 minutes, so the alarm fires 5,400,000 ms from
            // now.
            final long time = System.currentTimeMillis() + Integer.parseInt(immediate) * 60 * 1000;


            alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            AlarmManager.AlarmClockInfo curAlm = alarmManager.getNextAlarmClock();

            if (curAlm != null) {
                long t = curAlm.getTriggerTime();
                Log.d(TAG, " prior alarm time was set for :" + t);
            }

            Intent intent = new Intent(ctx, TakePictureAlarmReceiver.class);
            intent.putExtra("DO_NOT_RESTART", true);

            // Request code 42 is also used by restartAlarm, and FLAG_CANCEL_CURRENT cancels that
            // pending intent and puts this one in its place.
            pendingIntent = PendingIntent.getBroadcast(ctx, 42, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing for STOP or an interval under 3 seconds. Otherwise it cancels the previous
     * alarm and schedules the next one currInterval from now, or at the next window start when the
     * time is outside the window.
     */
    public static synchronized void restartAlarm(Context ctx) {

        Log.d(TAG, "Reset alarm" +
                " lapseType=" + lapseType + ", interval=" + interval);
        if (lapseType == LAPSE_TYPE_STOP) {
            return;
        }

        if (interval < 3)
            return;


        Date curr = new Date();

        Log.d(TAG, "restarting alarm.." + formatter.format(curr) + ",  interval=" + currInterval);


        int hh = Integer.parseInt(formatHours.format(curr));
        int mm = Integer.parseInt(formatMins.format(curr));

        // This branch only logs the hour.
        if (hh > 07 && hh < 20 && MainActivity.currPowerMode != MainActivity.PowerMode.CRITICAL) {
            Log.d(TAG, "hour of day = " + hh + ", BT on");

        } else {
            Log.d(TAG, "hour of day = " + hh + ", BT OFF");
        }

        try {
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
                Log.d(TAG, "cancel previous alarm ");
            }

            long time = System.currentTimeMillis() + currInterval;

            if (!timeOfDayToRun(curr)) {

                // Once an immediate window has passed, the stored window is reset to the full day,
                // the alarm is cancelled and the loop stops, and no new alarm is set. The
                // in-memory window fields are not changed here.
                if (Integer.parseInt(immediate) > 0) {
                    mPrefs = ctx.getSharedPreferences("prirotra.com.crittercam_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("startHH", "00");
                    editor.putString("startMM", "000");
                    editor.putString("endMM", "000");
                    editor.putString("endHH", "24");
                    editor.commit();

                    cancelAlarm();
                    if (isContinuousCaptureActive()) {
                        setContinuousLoopActive(false);
                    }
                    return;
                }
                // outside the capture window: sleep until the window starts
                int minl = Integer.parseInt(formatMins.format(curr));
                int hhnow = Integer.parseInt(formatHours.format(curr));
                time = System.currentTimeMillis() + computeSleepTimeToStartWindow(hhnow, minl);
                if (getLapseType() >= PicTaker.LAPSE_TYPE_CONTINUOUS) {
                    // Loop modes clear their state while they wait, but the alarm stays set so
                    // capture resumes when the window opens.
                    resetExceptAlarm(ctx);
                }
            }

            alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            AlarmManager.AlarmClockInfo curAlm = alarmManager.getNextAlarmClock();

            if (curAlm != null) {
                long t = curAlm.getTriggerTime();
                Log.d(TAG, " prior alarm time was set for :" + t);
            }


            Intent intent = new Intent(ctx, TakePictureAlarmReceiver.class);

            // The extra tells the receiver which mode to run. TIME and MOTION send no extra.
            if (getLapseType() == LAPSE_TYPE_CONTINUOUS) {
                intent.putExtra("CONTINUOUS", true);
            }
            if (getLapseType() == LAPSE_TYPE_VIDEO) {

                intent.putExtra("VIDEO", true);
            }
            if (getLapseType() == LAPSE_TYPE_RECORD) {

                intent.putExtra("RECORD", true);
            }
            if (getLapseType() == LAPSE_TYPE_RECORDLAPSE) {

                intent.putExtra("RECORDLAPSE", true);
            }

            if (getLapseType() == LAPSE_TYPE_BURST) {

                intent.putExtra("BURST", true);
            }


            // Keeping request code 42 with FLAG_UPDATE_CURRENT reuses the same pending intent and
            // replaces its extras.
            pendingIntent = PendingIntent.getBroadcast(ctx, 42, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // NORMAL power uses exact alarms. The other modes use inexact ones, which the system
            // may delay in order to batch them.
            if (MainActivity.currPowerMode == MainActivity.PowerMode.NORMAL) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                } else
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                } else
                    alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Times are compared as HHMM numbers. With a 22:00 to 06:00 window (2200 > 600), 01:30 becomes
     * 130+2400 = 2530, which lies between 2200 and 3000, so it returns true; 23:00 gives 2300,
     * also true; 12:00 gives false. Equal start and end always return false.
     */
    public static boolean timeOfDayToRun(Date curr) {

        int mins = Integer.parseInt(formatMins.format(curr));
        int hh = Integer.parseInt(formatHours.format(curr));

        int minsNow = (hh * 100) + mins;


        int minsStart = Integer.parseInt(startHH + startMM.substring(startMM.length() - 2));
        int minsEnd = Integer.parseInt(endHH + endMM.substring(endMM.length() - 2));


        Log.d(TAG, "curr=" + minsNow + ", s=" + minsStart + ", e=" + minsEnd);

        if (minsStart < minsEnd) {
            if ((minsNow >= minsStart) && (minsNow < minsEnd)) {   // also include start minute
                return true;
            }
        } else if (minsStart > minsEnd) {
            // window wraps past midnight
            if (minsNow < minsEnd) {
                minsNow = minsNow + (24 * 100);
                if (minsNow >= minsStart) {
                    minsEnd = minsEnd + (24 * 100);
                    if (minsNow < minsEnd) {
                        return true;
                    }
                }
            } else if (minsNow >= minsStart) {
                if (minsNow >= minsStart) {
                    minsEnd = minsEnd + (24 * 100);
                    if (minsNow < minsEnd) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the milliseconds until the window start, today if it is still ahead, otherwise
     * tomorrow. At 23:10 with a 06:00 start: 6+24-23 = 7 hours, 0-10 = -10 minutes, borrowed to 6
     * hours 50 minutes, which is 24,600,000 ms.
     */
    public static long computeSleepTimeToStartWindow(int hh, int mins) {

        int minsStart = 0;
        int hrsStart = 0;

        long sleepTime = 0;
        if (Integer.parseInt(startHH) * 100 + Integer.parseInt(startMM.substring(startMM.length() - 2)) > hh * 100 + mins) {
            hrsStart = Integer.parseInt(startHH) - hh;
            minsStart = Integer.parseInt(startMM.substring(startMM.length() - 2)) - mins;

            if (minsStart < 0) {
                minsStart = minsStart + 60;
                hrsStart = hrsStart - 1;
            }

        } else {
            hrsStart = Integer.parseInt(startHH) + 24 - hh;
            minsStart = Integer.parseInt(startMM.substring(startMM.length() - 2)) - mins;

            if (minsStart < 0) {
                minsStart = minsStart + 60;
                hrsStart = hrsStart - 1;
            }
        }
        // millis conversion for intervals
        sleepTime = hrsStart * 3600000L + minsStart * 60000L;

        Log.d(TAG, "wait time hours=" + hrsStart + ", mins=" + minsStart + ", alarm set for secs=" + sleepTime / 1000);
        return sleepTime;
    }

    public static void setLapseType(int lapseType) {
        PicTaker.lapseType = lapseType;
    }

    /**
     * Decodes the JPEG and, for modes other than TIME, scores it against the previous shot from
     * the same camera. It keeps a copy as the next reference and writes the file only when the
     * mode or the score allows it.
     */
    private class SaveJpegUponMotionTask extends AsyncTask<byte[], Void, Void> {

        @Override
        protected Void doInBackground(byte[]... imageData) {


            Log.d(TAG, "begin save Jpeg task");
            File file = null;
            Uri fUri = null;
            try {
                imageDir.mkdirs();

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opt.inDither = false;
                opt.inMutable = true;
                Bitmap bmImage = BitmapFactory.decodeByteArray(imageData[0], 0, imageData[0].length, opt);
                Log.d(TAG, "bitmap created from  bytes w=" + bmImage.getWidth() + ", h" + bmImage.getHeight() + ", cam=" + currCamChoice);

                float tscr = -1.0f;
                // compare for motion capture trigger (if needed)
                if (lapseType != LAPSE_TYPE_TIME) {
                    if (prevBitmap[currCamChoice] != null && bmImage != null) {

                        // The old reference is recycled right after scoring, and the copy made
                        // below takes its place.
                        tscr = renderTools.compare4Motion(prevBitmap[currCamChoice], bmImage);
                        Log.d(TAG, "Motion result 3= " + tscr);
                        try {
                            prevBitmap[currCamChoice].recycle();
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }
                    }
                }

                prevBitmap[currCamChoice] = bmImage.copy(opt.inPreferredConfig, false);
                if (prevBitmap[currCamChoice] == null)
                    Log.d(TAG, "bitmap Copy failed - Low on memory??");

                // TIME and TEST always save. MOTION saves when the score is above the threshold,
                // or when it is -1 because no reference existed yet. For example, with threshold
                // 100, a score of 150 saves and 80 does not. Other modes write nothing here.
                if (lapseType == LAPSE_TYPE_TIME || lapseType == LAPSE_TYPE_TEST || (lapseType == LAPSE_TYPE_MOTION && (tscr > motionSensitivity || tscr < 0.0f))) {
                    if (lapseType == LAPSE_TYPE_MOTION)
                        msg += " M=" + tscr;

                    String fn = formatter.format(new Date()) + (".jpg");

                    file = new File(imageDir, fn);

                    FileOutputStream out = new FileOutputStream(file);

                    // With a short caption, the camera's original JPEG bytes are written
                    // unchanged; otherwise the decoded bitmap is watermarked and re-encoded at
                    // quality 90.
                    if (PicTaker.this.msg.length() > 1) {
                        String watermark = "Critter-Cam by Tallpine Apps available on Google Play - " + getDeviceName() + "-" + PicTaker.this.msg;

                        Canvas canvas = new Canvas(bmImage);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setColor(Color.WHITE);
                        if (bmImage.getWidth() > 1500)
                            paint.setTextSize(40);
                        else
                            paint.setTextSize(15);
                        paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
                        Rect textRect = new Rect();
                        paint.getTextBounds(watermark, 0, watermark.length(), textRect);
                        // Text is right-aligned 100 px from the edge, and its baseline is height +
                        // textHeight - 50. A 3000-pixel-high image with 30-pixel text gets its
                        // baseline at 2980.
                        int x = (bmImage.getWidth() - textRect.width() - 100);
                        int y = bmImage.getHeight() + textRect.height() - 50;
                        prevX = x;
                        prevY = y;
                        canvas.drawText(watermark, x, y, paint);
                        bmImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } else
                        out.write(imageData[0]);

                    out.flush();
                    out.close();

                    Log.d(TAG, "onPictureTaken - motion. wrote bytes: " + imageData[0].length + " to " + file.getAbsolutePath());

                    fUri = Uri.fromFile(file);

                } else {
                    Log.d(TAG, "onPictureTaken - no motion detected image not saved. result= " + tscr);
                }
                if (bmImage != null)
                    bmImage.recycle();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The callback always runs, with null when nothing was saved or the write failed.
                cb.callBackToActivityUponVideoCompletion(fUri);
            }
            return null;
        }
    }

    /**
     * Optionally rotates and watermarks a bitmap, then saves it as a timestamped JPEG. A Uri is
     * returned whenever the file object was created.
     */
    public Uri saveImageWithMsg(Bitmap img, String msg) {
        File file = null;
        try {
            imageDir.mkdirs();
            String fn = formatter.format(new Date()) + (".jpg");
            file = new File(imageDir, fn);

            FileOutputStream out = new FileOutputStream(file);

            if (imageRotate != -1) {  // -1 is default auto rotate
                // The fixed setting is applied as quarter turns; for example 1 gives 90 degrees,
                // which swaps width and height in the new bitmap.
                final float angle = 90 * imageRotate;
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                img = Bitmap.createBitmap(img, 0, 0,
                        img.getWidth(), img.getHeight(), matrix, true);
            }

            if (msg != null && msg.length() > 1) {
                String watermark = "Critter-Cam by Tallpine Apps available on Google Play - " + getDeviceName() + " " + msg;

                Canvas canvas = new Canvas(img);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                if (img.getWidth() > 1500)
                    paint.setTextSize(40);
                else
                    paint.setTextSize(15);
                paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
                Rect textRect = new Rect();
                paint.getTextBounds(watermark, 0, watermark.length(), textRect);
                int x = (img.getWidth() - textRect.width() - 100);
                int y = img.getHeight() + textRect.height() - 50;
                prevX = x;
                prevY = y;
                canvas.drawText(watermark, x, y, paint);
            }
            img.compress(Bitmap.CompressFormat.JPEG, 90, out);

            out.flush();
            out.close();

            Log.d(TAG, "onPictureTaken - wrote jpeg to " + file.getAbsolutePath());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (file != null)
            return Uri.fromFile(file);
        else
            return null;
    }


    /**
     * Stops the preview and detaches the callback before release; a failed stop is logged and the
     * camera is released anyway.
     */
    public void release() {

        if (camera != null) {
            Log.d(TAG, "releasing camera object - called from another thread ");
            try {
                camera.stopPreview();
                camera.setPreviewCallback(null);
            } catch (Exception e) {
                Log.d(TAG, "stop preview when it wasnt active");
            }
            camera.release();

        }

    }

    /**
     * Writes raw bytes under a random UUID name at the root of external storage; the stream closes
     * automatically.
     */
    private void saveImageToDisk(byte[] data) {
        String name = UUID.randomUUID().toString();
        File file = new File(Environment.getExternalStorageDirectory() + "/" + name + "_pic.jpg");
        Log.d(TAG, " writing image  " + file.getAbsolutePath());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Exception occurred while saving picture to external storage ", e);
        }
    }

    public void stopPreview() {
        if (camera != null)
            camera.stopPreview();
    }

    /**
     * Returns the model alone when it already begins with the manufacturer's name, so the name is
     * not repeated; otherwise it joins the two with a space.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }


}
