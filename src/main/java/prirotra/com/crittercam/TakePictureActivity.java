package prirotra.com.crittercam;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import prirotra.com.crittercam.chromecast.CastController;
import prirotra.com.crittercam.server.BrowserShareThread;
import prirotra.com.crittercam.server.HTTPService;
import prirotra.com.crittercam.server.LongPollList;
import prirotra.com.crittercam.server.WebSharingHandler;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class TakePictureActivity extends AppCompatActivity implements MyCallBack, KeyEvent.Callback,
        TextureView.SurfaceTextureListener,
        android.content.ComponentCallbacks2
{
    PowerManager.WakeLock wakeLock;
    private AutoFitTextureView mTextureView;
    private SurfaceTexture surfaceTexture;
    private static final String TAG = "TakePicActivity";
    public static boolean memoryIsLow = false;
    public static boolean screenIsLocked = false;

    static PicTaker pt;
    static Boolean inUse = false;
    static GeneralizedCaptureTrigger captureTrigger = null;
    public static volatile boolean vidRecording = false;
    public static volatile boolean M_OR_LATER = false; // set on API 23 or later, where a TextureView preview is used

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        Log.d(TAG, "2 inUSE="+inUse);


        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "crittercam:MyWakeLock");
        wakeLock.acquire();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("MyKeyguardLock");
        keyguardLock.disableKeyguard();

        WindowManager.LayoutParams winParams = new WindowManager.LayoutParams();
        winParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        boolean flashPreview = false; // full screen brightness and the alternate layout when flash is on
        if ( PicTaker.getLapseType() != PicTaker.LAPSE_TYPE_STOP && PicTaker.flash!=PicTaker.FLASH_OFF &&
                PicTaker.camChoice == 1 )
        {
            winParams.screenBrightness = 1.0f;
            flashPreview = true;
        }
        else
        {
            winParams.screenBrightness = 0.0f;
        }
        getWindow().setAttributes(winParams);

        if ( flashPreview )
        { setContentView(R.layout.activity_take_picture2); }
        else
        { setContentView(R.layout.activity_take_picture); }

        Log.d(TAG,"SDK level = " +Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            Log.d(TAG, "............... preparing a surface TEXTURE VIEW");
            M_OR_LATER = true;
            mTextureView = findViewById(R.id.texture);
            mTextureView.setSurfaceTextureListener(this);
            surfaceTexture = mTextureView.getSurfaceTexture();

        }
        else
        {
            Log.d(TAG,".will use a surface holder..");
        }

        View decorView = getWindow().getDecorView();
        // Dim the system bars.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);

    } // end onCreate

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG,"onStop");
        Log.d(TAG,"5 inUSE="+inUse);

        if ( pt != null)
        { pt.release(); }
        if ( wakeLock != null )
        {
            try
            { wakeLock.release(); }
            catch (Throwable th)
            { Log.d(TAG,"tried releasing wakelock; but it was released already"); }
        }
        if (PicTaker.isRecording())
        {
            PicTaker.resetAll(this);
        }
        if ( !inUse && !isFinishing() )
        { finish(); }
    }

    protected void onPause()
    {
        super.onPause();
        if ( captureTrigger != null  )
        {
            captureTrigger.onPause();
        }
        Log.d(TAG,"onPause");
        Log.d(TAG,"3 inUSE="+inUse);

    }

    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        Log.d(TAG,">>>>>>>>>>>>>>>>>>>> onTrimMemory level "+level);
        memoryIsLow = true;
        BurstContainer.reInit(4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            int memClass = activityManager.getLargeMemoryClass();
            Log.d(TAG, "mem class="+memClass);
        }
    }

    String overlayMsg = "";
    boolean video=false, continuousCapture = false, recordLapse = false;
    public static String testPhoto = null;

    // Web request handler: takes a test photo and answers with an HTML page showing it
    public static boolean webTestPhoto(Context ctx, HttpRequest req, HttpResponse res)
    {
        String htmlContent;
        try
        {
            testPhoto="wait_some_more";
            PicTaker.setLapseType(PicTaker.LAPSE_TYPE_TEST);
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock tmpWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                     PowerManager.ON_AFTER_RELEASE, "crittercam:AlarmWakeLock");
            tmpWakeLock.acquire(); // release when done
            Intent mIntent = new Intent();
            mIntent.setClassName("prirotra.com.crittercam",
                    "prirotra.com.crittercam.TakePictureActivity");
            mIntent.putExtra("EXIT_WHEN_DONE", true);
            String caption = PicTaker.formatter.format(new Date());
            caption += " Pic# " + (++MainActivity.picCnt) +", ";
            caption += "Batt ";
            if (MainActivity.charging == 0)
            { caption += "-"; }
            else
            { caption += "+"; }
            caption += MainActivity.battery+"% ";
            caption += "Temp "+ MainActivity.temp + "C ";
            caption += "A";
            mIntent.putExtra("EXTRA_MSG", caption);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(mIntent);
            try
            {
                Thread.sleep(3000);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            String path = req.getRequestLine().getUri();
            Log.d(TAG,"req:     "+path);
            Uri parsed = Uri.parse(path);
            List<String> paths = parsed.getPathSegments();
            String domainName = paths.size() > 0 ? paths.get(0) : path;
            // the request path is echoed into a quoted JS string and attribute, so the apostrophe,
            // which Uri.encode leaves as it is, is escaped too
            String basePath = Uri.encode(
                    parsed.getEncodedPath().substring(0, parsed.getEncodedPath().lastIndexOf("/")),
                    "/%-._~!$()*+,;=:@").replace("'", "%27");
            htmlContent = "<!DOCTYPE html><html><head>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                    "<style type=\"text/css\"></style><title>Critter-Cam - by Northwood</title>" +
                    "<script>\n function action(fileName, isDir) {\n" +
                    " \n if ( ! isDir ) { window.open( \"FileList.html?\"+fileName ); return true; } \n" +
                    " else { window.location.href = \"FileList.html?\"+fileName;  return true;  }\n }\n" +
                    " function histUpdate() { window.history.replaceState( {} , 'home', '" +
                    basePath +
                    "' ); }" +
                    "</script></head><body><H3>Critter-Cam by Northwood</H3>" +
                    "<A href='"+ basePath +"'>" +
                    "<img src=\"/html/Help/CritterCam-256.png\" > </A>" +
                    "+WWWW+ \n" +
                    "+UUUU+\n" +
                    "</body></html>";
            int retry=15;
            while ( "wait_some_more".equalsIgnoreCase(testPhoto) && retry > 0  )
            {
                Thread.sleep(250);
                retry--;
            }
            PicTaker.setLapseType(PicTaker.LAPSE_TYPE_STOP);

            HttpEntity entity = WebSharingHandler.createStringMsgEntity(
                    htmlContent.replace("+WWWW+", PicTaker.getCurrentStatusHTML(ctx) ).replace("+UUUU+",
                            "<img style='height: 100%; width: 100%; object-fit: contain' " +
                                    "src=\"/"
                                    + TextUtils.htmlEncode(domainName) +"/FileList.html?/"+ testPhoto+
                                    "\" /> "
                    )
            );
            res.setStatusCode(HttpStatus.SC_OK);
            res.setEntity( entity );
            tmpWakeLock.release();
            return true;
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        return false;
    }



    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG,"onResume");
        Log.d(TAG,"4 inUSE="+inUse);
        Log.d(TAG, "EXTRAs = "+getIntent().getExtras().toString());
        if ( getIntent().hasExtra("EXTRA_MSG") )
        { overlayMsg = getIntent().getStringExtra("EXTRA_MSG"); }
        else
        { overlayMsg = ""; }
        if ( PicTaker.lapseType == PicTaker.LAPSE_TYPE_CONTINUOUS )
        { continuousCapture = true; }
        if ( PicTaker.lapseType == PicTaker.LAPSE_TYPE_VIDEO )
        { continuousCapture = true; }
        if ( PicTaker.lapseType == PicTaker.LAPSE_TYPE_BURST )
        { continuousCapture=true; }


        if ( PicTaker.lapseType == PicTaker.LAPSE_TYPE_RECORD )
        {
            continuousCapture = false;
            video = true;
        }
        if ( PicTaker.lapseType == PicTaker.LAPSE_TYPE_RECORDLAPSE )
        {
            continuousCapture = false;
            video = true;
            recordLapse = true;
        }

        Log.d(TAG,"LapseType="+PicTaker.lapseType);
        captureTrigger = new GeneralizedCaptureTrigger(this.getApplicationContext() );
        GeneralizedCaptureTrigger.setCurrentTriggerType( PicTaker.triggerMethod );
        captureTrigger.onResume();

        if ( M_OR_LATER && mTextureView.isAvailable() )
        {
            Log.d(TAG,"getting surface texture in onresume");
            mTextureView.setSurfaceTextureListener(this);
        }

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            if (keyguardManager.isKeyguardLocked())
            {
                Log.d(TAG, "SCREEN IS LOCKED - Window will not revceive focus");
                // show the activity over the keyguard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(true);
                    setTurnScreenOn(true);
                    keyguardManager.requestDismissKeyguard(this, null);
                }
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (wakeLock != null && wakeLock.isHeld())
                { wakeLock.release(); }
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "crittercam:MyWakeLock");
                wakeLock.acquire();
                KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("MyKeyguardLock");
                keyguardLock.disableKeyguard();

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                screenIsLocked = true;
            }
            else
            {
                Log.d(TAG, "screen unlocked");
                screenIsLocked = false;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            Log.d(TAG, "window has focus");
            Log.d(TAG, "6 inUSE=" + inUse);
            WindowManager m = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display d = m.getDefaultDisplay();
            PicTaker.setOrientation(d.getRotation());
            Log.d(TAG,"preview now  invisible");
            View v = findViewById(R.id.texture);
            if ( v != null)
            { v.setVisibility(View.INVISIBLE);  }
            ImageView i = findViewById(R.id.imageView);
            if ( PicTaker.baitImage != null && i != null )
            {
                if ( PicTaker.baitImage.toLowerCase().endsWith(".gif") )
                { Glide.with(this).load(new File(PicTaker.baitImage)).into(i); }
                else
                { i.setImageURI(Uri.parse(PicTaker.baitImage)); }
                i.setVisibility(View.VISIBLE);
            }
            else
            {
                if ( i != null )
                { i.setVisibility(View.INVISIBLE); }
            }
            View decorView = getWindow().getDecorView();
            // Hide the status and navigation bars.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);

            synchronized (inUse) {
                if (!inUse) {
                    inUse = true;
                    Log.d(TAG, "7 setting  inUSE=" + inUse+", video="+video+", contCap="+continuousCapture +
                            ", interval="+ PicTaker.interval);
                    if ( pt == null && ! video &&
                            ( ( ! continuousCapture && PicTaker.interval > 3 ) ||
                            ! continuousCapture && PicTaker.interval == -1 )
                       )
                    {
                        Log.d(TAG,"taking lapse pic");
                        pt = new PicTaker(this, overlayMsg, false);
                        pt.setCallBack(this);
                        try
                        {
                            boolean ok = false;
                            if (M_OR_LATER)
                            { ok = pt.initCamera4Photo(false, mTextureView.getSurfaceTexture()); }
                            else // original implementation for Android <6 (API <23 )
                            { ok = pt.initCamera4Photo(false, null); }
                            if (ok)
                            {
                                pt.captureJPEG();
                            }
                        }
                        catch ( Exception e )
                        {
                            e.printStackTrace();
                            inUse = false;
                            finish();
                        }
                        catch ( OutOfMemoryError oom )
                        {
                            memoryIsLow = true;
                            oom.printStackTrace();
                            inUse = false;
                            finish();
                        }
                    }
                    else
                    if ( pt == null && video && !continuousCapture && PicTaker.interval > 3 )
                    {
                        Log.d(TAG,"record video");
                        pt = new PicTaker(this, overlayMsg, false, recordLapse);
                        pt.setCallBack(this);
                        try
                        {
                            boolean ok = false;
                            if (M_OR_LATER)
                            { ok = pt.initCamera4Video( mTextureView.getSurfaceTexture() ); }
                            else // original implementation for Android <6 (API <23 )
                            { ok = pt.initCamera4Video(null); }
                            if ( ok && M_OR_LATER )
                            { pt.startRecording( mTextureView.getSurfaceTexture() ); }
                            else if (ok)
                            { pt.startRecording(null); }

                        } catch (Exception e)
                        {
                            PicTaker.errorStatus = e.toString();
                            e.printStackTrace();
                            inUse = false;
                            finish();
                        }
                    }
                    if ( continuousCapture )
                    {
                        new PreviewContinuousCaptureLoop(this).execute();
                    }
                } else {
                    Log.d(TAG, "8  inUSE=" + inUse);
                    if ( PicTaker.getLapseType() < PicTaker.LAPSE_TYPE_CONTINUOUS )
                    { inUse = false; }
                }
            }

        }
    }
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h)
    {
        Log.d(TAG,"SurfaceTexture available; w="+w+", h="+h);
        surfaceTexture = st;

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h)
    {
        Log.d(TAG,"SurfaceTexture sz chg; w="+w+", h="+h);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        Log.d(TAG,"SurfaceTexture destroyed");
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
        Log.d(TAG,"SurfaceTexture updated");
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        Log.d(TAG, "onAttached");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(TAG,"onKeyDown "+keyCode);
        return MainActivity.main.onKeyDown(keyCode,event);
    }

    @Override
    public void callBackToActivityUponVideoCompletion(Uri outFileURI)
    {
        Log.d(TAG, "call back and finish activty");


        if ( PicTaker.isRecording() )
        {
            pt.stopRecording();
            if ( captureTrigger != null && PicTaker.triggerMethod !=0 )
            { captureTrigger.onResume(); }
        }

        if ( PicTaker.lapseType == PicTaker.LAPSE_TYPE_TEST && outFileURI != null )
        {
            int slashLoc = outFileURI.getPath().lastIndexOf('/');
            if (  slashLoc != -1 )
            {
                testPhoto = "DCIM/CritterCam/"+outFileURI.getPath().substring( slashLoc+1 );
            }
        }




        if ( outFileURI != null )
        { MainActivity.callBackPicUri(outFileURI); }

        synchronized (inUse)
        {
            inUse = false;
            Log.d(TAG, "1 setting  inUSE=" + inUse);

            if (pt != null)
            {
                pt.release();
            }
            pt = null;
        }
        finish();
    }

/*
CONTINUOUS CAPTURE LOOP //////////////////////////////////
*/
    class PreviewContinuousCaptureLoop extends AsyncTask<Void, Void, Void> implements
            MyCallBack
    {
        TakePictureActivity context;
        CastController cCtrl= null;
        PreviewContinuousCaptureLoop me = null;
        volatile boolean success = false;
        volatile long intervalCount = 0;
        public PreviewContinuousCaptureLoop(TakePictureActivity ctx)
        {
            context = ctx;
            cCtrl = null;
            me = this;
            if ( PicTaker.getCastDest() != null )
            { cCtrl = CastController.retrieveRunningInstance(ctx); }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Log.d(TAG,"Continuous preview method begins");
            pt = new PicTaker(context, "", true);

            try
            {
                if ( PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_CONTINUOUS ||
                        PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_BURST )
                {
                    pt.setCallBack(context);
                    if (M_OR_LATER)
                    { success = pt.initCamera4Photo(true, surfaceTexture); }
                    else // original implementation for Android <6 (API <23 )
                    { success = pt.initCamera4Photo(true, null); }
                }
                else
                    if ( PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_VIDEO )
                {
                    pt.setCallBack(this);
                    success = pt.initCamera4Video(M_OR_LATER ? mTextureView.getSurfaceTexture() : null);
                }
                Log.d(TAG,"entering loop success="+success+",  loopflag="+PicTaker.isContinuousCaptureActive() );
                intervalCount = 0;
                Date msgChange= new Date();
                Uri lastSharedUri = null;
                int lastMotionPicHash = 0;
                boolean loopTick = true;
                while ( success && PicTaker.isContinuousCaptureActive() )
                {
                    if ( PicTaker.interval > 3 && PicTaker.prevMotionImg != null )
                    {
                        int motionPicHash = PicTaker.prevMotionImg.hashCode();
                        if ( lastMotionPicHash != motionPicHash
                                && PicTaker.prevMotionImg.getWidth() > 1)
                        {
                            Log.d(TAG, " MOTION in Loop modulus =" + (intervalCount % PicTaker.interval));
                            Uri lastImageUri = null;
                            // save a motion pic once the interval has elapsed
                            if ((  PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_CONTINUOUS
                                || PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_BURST
                                   ) &&
                                    PicTaker.interval > 3 && intervalCount != 0 &&
                                    (intervalCount % PicTaker.interval) == 0)
                            {
                                HTTPService.retrieveInstance().showMotionNotification();

                                synchronized (PicTaker.prevMotionImg)
                                {
                                    if ( PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_BURST &&
                                            PicTaker.isBursting )
                                    {
                                        Log.d(TAG,"ignore motion save - burst mode in progress");
                                    }
                                    else
                                    {
                                        Log.d(TAG, "saving pic...");
                                        BitmapContainer burstPic = BurstContainer.getGreatestMotionBitmap();
                                        BurstContainer.reset();
                                        if ( burstPic != null )
                                        {
                                            lastImageUri = pt.saveImageWithMsg(burstPic.getBitmap(),
                                                    burstPic.getMsg() );
                                        }
                                        else
                                        {
                                            lastImageUri = pt.saveImageWithMsg(PicTaker.prevMotionImg.getBitmap(),
                                                    PicTaker.prevMotionImg.getMsg());
                                        }
                                    }
                                    lastMotionPicHash = motionPicHash;
                                    lastSharedUri = null;
                                }
                            }
                            else
                            if ( PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_VIDEO &&
                                    ! vidRecording &&
                                    ( ( intervalCount > 2 && lastMotionPicHash !=0 &&
                                        PicTaker.prevMotionImg.getHeight() != 1 )
                                        || GeneralizedCaptureTrigger.getCurrentTriggerType() != 0 )
                               )
                            {
                                Log.d(TAG,"MOTION - begin recording video");
                                vidRecording = true;
                                if ( GeneralizedCaptureTrigger.getCurrentTriggerType() != 0 )
                                { captureTrigger.onPause(); }
                                try
                                {
                                    if (M_OR_LATER)
                                    { pt.startRecording(surfaceTexture);  }
                                    else // original implementation for Android <6 (API <23 )
                                    { pt.startRecording(null); }
                                    lastMotionPicHash = PicTaker.prevMotionImg.hashCode(); // mark this motion pic as handled
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else
                            if ( PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_VIDEO )
                            {
                                lastMotionPicHash = motionPicHash;
                            }

                            if ( lastImageUri != null && lastSharedUri != lastImageUri
                                    && LongPollList.getLongPollListSize() > 0
                                   )
                            {
                                BrowserShareThread bst = new BrowserShareThread(lastImageUri, context);
                                bst.run(); // runs on this thread
                            }
                            if ( lastImageUri != null && lastSharedUri != lastImageUri && cCtrl != null &&
                                    !"none".equalsIgnoreCase(PicTaker.getCastDest() ) )
                            {
                                Log.d(TAG,"prep for casting");
                                final Uri finalFileLocn = lastImageUri;
                                new Handler(Looper.getMainLooper()).post (new Runnable()
                                {
                                        @Override
                                        public void run()
                                        {
                                            Log.d("UI thread", "I am the UI thread");
                                            cCtrl.silentCast(finalFileLocn.toString(), PicTaker.getCastDest(), false);
                                        }
                                });
                                lastSharedUri = lastImageUri;
                            }
                            if ( lastImageUri != null && lastSharedUri != lastImageUri &&
                                    captureTrigger != null && PicTaker.triggerMethod !=0 )
                            {
                                new Handler(Looper.getMainLooper() ).post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Log.d("UI thread", "resuming trigger poll loop");
                                        captureTrigger.onResume();
                                    }
                                });
                            }
                        }
                    }
                    Thread.sleep(500); // check 2/sec

                    HTTPService.retrieveInstance().cancelMotionNotification();

                    loopTick = ! loopTick;
                    if ( loopTick )
                    { intervalCount++; }
                    Log.d(TAG,"continuous capture loop tick.."+intervalCount);

                    if ( (intervalCount % 60) == 0 )
                    {
                        Date now = new Date();
                        if ( ! PicTaker.timeOfDayToRun( now ) )
                        {
                            PicTaker.setContinuousLoopActive(false);
                            PicTaker.restartAlarm( context );
                        }
                    }
                }

                Log.d(TAG,"Exiting continuous loop");
                if ( cCtrl != null )
                {
                    new Handler(Looper.getMainLooper()).post (new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.d("UI thread", "stopping cast");
                            cCtrl.stopSilentCast();
                        }
                    });
                }
                synchronized (inUse)
                {
                    inUse = false;

                    Log.d(TAG, "3 setting  inUSE=" + inUse);
                    pt.torchOff();
                    if ( PicTaker.isRecording() )
                    {
                        vidRecording = false;
                        pt.stopRecording();
                        pt = null;
                    } else {
                        pt.stopPreview();
                    }
                }
                context.callBackToActivityUponVideoCompletion(null);

            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            return null;
        }

        // rebuilds pt after a video recording completes so the loop can go on.
        @Override
        public void callBackToActivityUponVideoCompletion(Uri outFileURI)
        {
            Log.d(TAG, "callback locally to Contloop task from Video record completion");
                vidRecording = false;
                intervalCount = 0;

                // WIPE and REBUILD pt (PicTaker)
                if ( PicTaker.isContinuousCaptureActive() )
                {
                    if ( captureTrigger !=null && PicTaker.triggerMethod !=0 )
                    { captureTrigger.onResume(); }
                    if ( pt != null )
                    { pt.release();} // need to FULLY RELEASE so we can REBUILD
                    pt = new PicTaker(context,null,true);
                    pt.setCallBack(me);
                    success = pt.initCamera4Video(M_OR_LATER ? mTextureView.getSurfaceTexture() : null);
                }
            if ( outFileURI != null && LongPollList.getLongPollListSize() > 0 )
            {
                BrowserShareThread bst = new BrowserShareThread(outFileURI, context);
                bst.run(); // runs on this thread
            }
            if ( cCtrl != null && outFileURI != null && PicTaker.getCastDest() != null )
            {
                new Handler(Looper.getMainLooper()).post (new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("UI thread", "I am the UI thread");
                        cCtrl.silentCast(outFileURI.toString(), PicTaker.getCastDest(), true);
                    }
                });
            }
        }

    }

}
