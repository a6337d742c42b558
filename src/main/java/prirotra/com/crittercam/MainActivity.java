/*
 * Hosts the app's main screen and ties together battery monitoring, runtime permissions, the
 * embedded web server, casting and the capture scheduler in PicTaker. onCreate sets up the shared
 * lists, asks for permissions and, once enough are granted, starts the cast and web server
 * controllers. onResume restarts the web server, hands on the last captured photo held in the
 * static picUri and, after a boot, restarts the capture loop. Static helpers such as
 * takePicViaIntent, toggleWifi and launchApp accept any Context, so they start activities in a new
 * task and use the application context for system services. Battery readings are kept in static
 * fields that the capture messages and the power mode read.
 */
package prirotra.com.crittercam;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ImageReader;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import prirotra.com.crittercam.chromecast.CastController;
import prirotra.com.crittercam.chromecast.MediaRouterManager;
import prirotra.com.crittercam.server.BrowserShareThread;
import prirotra.com.crittercam.server.LongPollList;
import prirotra.com.crittercam.server.SharableDeviceActiveList;
import prirotra.com.crittercam.server.WebPairsList;
import prirotra.com.crittercam.server.WebServerController;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.io.FileUtils;

public class MainActivity extends AppCompatActivity implements android.view.KeyEvent.Callback, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int REQUEST_PERMS = 1;
    private static final String TAG = "CritterCam_Main";
    /**
     * The EXTRA_PLUGGED value from the last battery broadcast; 0 means unplugged.
     */
    public static int charging;
    public static int battery;
    /**
     * Battery temperature in whole degrees Celsius, from the battery receiver.
     */
    public static int temp;
    private static long lastTimer;
    /**
     * Five minutes in milliseconds: 1000*60*5 = 300000.
     */
    private static long fiveMins = 1000*60*5;
    /**
     * Ten minutes in milliseconds: 1000*60*10 = 600000.
     */
    private static long proxInterval = 1000*60*10;
    private static long lastProxPhoto;
    public static final String APP_SHARED_PREFS = "prirotra.com.crittercam_preferences";

    /**
     * Holds the last captured photo until onResume hands it on and clears it.
     */
    private static Uri picUri;
    private static WebServerController wCtrl;
    private static CastController cCtrl;
    public static long picCnt;
    static ComponentName mReceiverComponent;
    static AudioManager mAudioManager;
    /**
     * Runs on every battery change broadcast and refreshes the static battery fields that the
     * capture messages print.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
            battery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,0);
            // The temperature extra is in tenths of a degree, so integer division gives whole
            // degrees, e.g. 287 becomes 28. A broadcast without the extra falls back to 99, which
            // gives 9.
            if (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE ,99) == 0)
                temp = 0;
            else
                temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE ,99) / 10;
            Log.d(TAG," battery level="+battery);
            // The power mode is re-evaluated only when the device is unplugged and below 15, or
            // when the level is above 25 whatever the plug state. Between 15 and 25, or when
            // plugged in below 15, the mode stays as it is. degradeInterval returns the new mode.
            if (charging == 0 && battery < 15)
                currPowerMode = PicTaker.degradeInterval(context,battery,currPowerMode);
            else if (battery > 25)
                currPowerMode = PicTaker.degradeInterval(context,battery,currPowerMode);
        }
    };

    public static void callBackPicUri(Uri uri) {
        picUri = uri;
    }

    /**
     * Set in onCreate when the activity was started after a boot; onResume acts on it once and
     * then clears it.
     */
    private boolean restartAfterBoot;
    static MediaRouterManager mrm;
    /**
     * The most recently created instance of this activity, set in onCreate.
     */
    public static MainActivity main;
    public static long lastPicTimestamp;
    static ScheduledExecutorService timer;

    static ScheduledFuture focusTimeoutFuture;

    public static void setMrm(MediaRouterManager mrm) {
        MainActivity.mrm = mrm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismisses the keyguard and sets full screen brightness, so the screen is usable without
        // unlocking.
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        layout.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        layout.screenBrightness = 1.0F;
        getWindow().setAttributes(layout);
        setContentView(R.layout.activity_main);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        main = this;

        // The shared lists are set up before promptPermissions, because when permissions are
        // already granted it starts the web server straight away.
        WebPairsList.init(this);
        SharableDeviceActiveList.init(this,true);
        promptPermissions();
        PicTaker.initSettings(this);
        cCtrl = CastController.retrieveRunningInstance(this);
        cCtrl.init();
        // Clears the app cache directory on each create; a failed delete is ignored.
        FileUtils.deleteQuietly(this.getCacheDir());

        // Marks a restart only when the boot extra is present and no capture alarm is already
        // running, so a live schedule is not started twice.
        if (getIntent().hasExtra("RESTART_CAPTURE_AFTER_BOOT") && !PicTaker.isAlarmActive()) {
            Log.d(TAG,"restarting timer loop after boot");
            restartAfterBoot = true;
        }
        // Registered once, as onDestroy unregisters it once; it keeps watching while paused.
        registerReceiver(mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The number of granted entries decides what happens. The rationale path asks for three
        // permissions, so all three must be granted. The direct path asks for four, so any three
        // are enough. An empty result, as when the dialog is cancelled, counts as 0 and starts
        // nothing.
        if (requestCode == REQUEST_PERMS) {
            int gres = 0;
            for (int g=0;g<grantResults.length;g++) {
                if (grantResults[g] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG," permission "+g+"has now been granted.");
                    gres++;
                } else
                    Log.i(TAG," permission was NOT granted.");
            }

            // Continue only once more than two permissions have been granted
            if (gres > 2) {
                cCtrl = CastController.retrieveRunningInstance(this);
                cCtrl.init();
                try {
                    wCtrl = WebServerController.retrieveRunningInstance(this,false);
                    wCtrl.startWebServer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private void promptPermissions() {
        // All four permissions must already be granted to skip the prompt; if any one is missing,
        // the request path runs.
        if ((ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            && (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            && (ActivityCompat.checkSelfPermission(this, CAMERA) == PackageManager.PERMISSION_GRANTED)
            && (ActivityCompat.checkSelfPermission(this, RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED))
        {
            // Permission has already been granted
            Log.i(TAG," permissions have already been granted. ");
            // Starts the same cast and web server sequence that onRequestPermissionsResult runs
            // after a grant. A web server failure is printed and does not stop the activity.
            cCtrl = CastController.retrieveRunningInstance(this);
            cCtrl.init();
            try {
                wCtrl = WebServerController.retrieveRunningInstance(this,false);
                wCtrl.startWebServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
            View lay = findViewById(R.id.mainlay);
            lay.getLayoutParams();
            lay.requestLayout();
        } else {
            // Permission is missing and must be requested.
            requestPermission();
        }
    }

    private void requestPermission() {
            Log.i(TAG, " permission has NOT been granted. Requesting permission.");
            try {
                // When a rationale should be shown, the Snackbar's OK button asks for three
                // permissions, without location; otherwise all four are requested at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                    // Provide an additional rationale to the user if the permission was not granted
                    // and the user would benefit from additional context for the use of the permission.
                    // Display a SnackBar with a button to request the missing permission.
                    Log.i(TAG, "Displaying  permission rationale to provide additional context.");
                    Snackbar.make(findViewById(R.id.mainlay), "Permissions to access camera and storage ",
                            Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO},
                                    REQUEST_PERMS);
                        }
                    }).show();
                } else {
                    // Request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, CAMERA, RECORD_AUDIO},
                            REQUEST_PERMS);
                }
            } catch (Exception ex) { ex.printStackTrace();}
    }

    /**
     * Battery-driven capture level, kept in currPowerMode and updated by the battery receiver
     * through PicTaker.degradeInterval.
     */
    public enum PowerMode {
        CRITICAL,LOW,NORMAL
    }

    public static PowerMode currPowerMode = PowerMode.NORMAL;

    /**
     * Restarts the capture alarm first, then opens TakePictureActivity, which exits when it is
     * done. The message is built as time, then "Pic# N, Batt ±L% Temp TC", then last. For example,
     * the sixth call while unplugged at 42% and 28C with last "Km" reads "... Pic# 6, Batt -42%
     * Temp 28C Km". picCnt is incremented before use, so the first picture is number 1.
     */
    public static void takePicViaIntent(Context ctx, String last) {
        PicTaker.restartAlarm(ctx);
        Intent intent = new Intent();
        intent.setClassName("prirotra.com.crittercam", "prirotra.com.crittercam.TakePictureActivity");
        intent.putExtra("EXIT_WHEN_DONE", true);
        String eMsg = PicTaker.formatter.format(new Date()) + " Pic# " + ++picCnt + ", Batt " + (charging == 0 ?  "-" : "+") + battery + "% Temp " + temp + "C "+last;
        intent.putExtra("EXTRA_MSG", eMsg);
        // A new task is needed because ctx may be a broadcast receiver or another context that is
        // not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Works like takePicViaIntent but adds the VIDEO extra, does not restart the alarm, and leaves
     * the temperature out of the message.
     */
    public static void takeVideoViaIntent(Context ctx, String last) {
        Intent intent = new Intent();
        intent.setClassName("prirotra.com.crittercam", "prirotra.com.crittercam.TakePictureActivity");
        intent.putExtra("EXIT_WHEN_DONE", true);
        intent.putExtra("VIDEO", true);
        String eMsg = PicTaker.formatter.format(new Date())+ " Pic# " + ++picCnt + ", Batt " + (charging == 0 ?  "-" : "+") + battery + "% "+last;
        intent.putExtra("EXTRA_MSG", eMsg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Launches an external camera activity by its explicit class name, with request code 100. From
     * API 22 on, it also adds front-camera and take-photo extras, the shared picture count and the
     * battery level; below that, only the camera-facing extra is sent. Any launch failure is
     * printed and ignored.
     */
    private synchronized void takePic(boolean video) {
        Intent intent = new Intent();
        intent.setClassName("net.sourceforge.opencamera", "net.sourceforge.opencamera.MainActivity");

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1){
            intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            intent.putExtra("net.sourceforge.opencamera.TAKE_PHOTO", true);
            intent.putExtra("EXIT_WHEN_DONE", true);
            intent.putExtra("BATTERY", "Pic# " + ++picCnt + ", Batt " + battery + "%");
            if (video)
                intent.putExtra("TAKE_VIDEO", true);
        }else {
            intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the first byte array it is given as a JPEG in a crittercam folder under external
     * storage. The folder is created if needed, and the file is named after
     * System.currentTimeMillis().
     */
    private class SaveImageTask extends AsyncTask<byte[], Void, Void> {

        @Override
        protected Void doInBackground(byte[]... data) {
            FileOutputStream outStream = null;
            // Write to SD Card
            try {
                File outFile = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath()+"/crittercam");
                outFile.mkdirs();

                String fileName = String.format("%d.jpg", System.currentTimeMillis());
                File outputFile = new File(outFile, fileName);
                outStream = new FileOutputStream(outputFile);
                outStream.write(data[0]);
                outStream.flush();
                outStream.close();

                Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length + " to "
                        + outputFile.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Uses the application context for the system service. The Wi-Fi state is changed only when it
     * differs from the requested one, and a missing WifiManager makes the call do nothing.
     */
    public static void toggleWifi(Context ctx, boolean on) {
        if (!(ctx instanceof Application))
            ctx = ctx.getApplicationContext();
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return;
        if (on) {
            if (!wifiManager.isWifiEnabled())
                wifiManager.setWifiEnabled(true);
        } else {
            if (wifiManager.isWifiEnabled())
                wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * Returns true only when Wi-Fi is on and the reported SSID is an empty string, after asking
     * the manager to reconnect. Any other case, or any exception, returns false.
     */
    public static boolean reConnectWifi(Context ctx){
        if (!(ctx instanceof Application))
            ctx = ctx.getApplicationContext();
        try {
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                if (wifiInfo.getSSID().length() < 1) {
                    wifi.reconnect();
                    return true;
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int req, int result, Intent intent) {
        super.onActivityResult(req,result,intent);
        Log.d(TAG,"req="+req+" result Code ="+result+", intent="+intent);
        // Sets the navigation host background to black each time an activity returns a result.
        findViewById(R.id.nav_host_fragment).setBackgroundColor(Color.BLACK);
        if ((req == 999 && result == Activity.RESULT_OK)) {
            intent.getData();
        }
    }

    /**
     * The order matters. The web server comes first, then the last photo is
     * delivered (return to main, long-poll share, cast), then picUri is cleared. After that come
     * the boot restart and the return to the first fragment.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
        boolean navToFirst = getIntent().hasExtra("NAV_TO_FIRSTFRAG");

        try {
            // Each resume fetches the running web server controller, turns receiving back on,
            // checks whether the Wi-Fi address has changed and starts the server. Failures are
            // printed and the rest of onResume still runs.
            wCtrl = WebServerController.retrieveRunningInstance(this,false);
            wCtrl.setReceivingEnabled(true);
            wCtrl.checkResetWifiAddress();
            wCtrl.startWebServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharableDeviceActiveList.init(this,false);

        // In test lapse mode, a new photo sends the second fragment back to its main view.
        if (picUri!= null && PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_TEST) {
            SecondFragment.returnToMain();
        }

        //if mode is share after each photo -- long poll shared photo to listening chrome browser
        if (picUri != null && LongPollList.getLongPollListSize() > 0) {
            (new BrowserShareThread(picUri,this)).run();
        }

        // cCtrl.init() runs as part of the test, so casting is attempted only when it reports
        // success, and only when a cast destination other than "none" is set.
        if (picUri != null && cCtrl != null && cCtrl.init()) {
            if (mrm == null)
                mrm = MediaRouterManager.getInstance(this);
            if (PicTaker.getCastDest() != null && !PicTaker.getCastDest().equalsIgnoreCase("none"))
                cCtrl.silentCast(picUri.toString(),PicTaker.getCastDest(),false);
        }
        // Clearing the photo here keeps the next resume from sharing or casting it again.
        picUri = null;

        if (restartAfterBoot) {
            restartAfterBoot = false;
            Log.d(TAG,"Restarting timer/capture after a boot. lapse type="+PicTaker.getLapseType());
            PicTaker.restartAlarm(this);
            // Only lapse types whose constant is at or above LAPSE_TYPE_CONTINUOUS start a capture
            // activity directly. The lower types rely on the alarm restarted above.
            if (PicTaker.getLapseType() >= PicTaker.LAPSE_TYPE_CONTINUOUS){
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The wake lock turns the screen on and keeps it bright while the capture activity
                // starts. ON_AFTER_RELEASE keeps the screen on for a short time after release.
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "crittercam:AlarmWakeLock");
                wakeLock.acquire();

                Intent intent = new Intent();
                intent.setClassName("prirotra.com.crittercam", "prirotra.com.crittercam.TakePictureActivity");
                // Passes the lapse type as a matching boolean extra, and EXIT_WHEN_DONE is false,
                // so the capture activity keeps running.
                intent.putExtra("EXIT_WHEN_DONE", false);
                if (PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_CONTINUOUS)
                    intent.putExtra("CONTINUOUS", true);
                if (PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_VIDEO)
                    intent.putExtra("VIDEO", true);
                if (PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_RECORD)
                    intent.putExtra("RECORD", true);
                if (PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_BURST)
                    intent.putExtra("BURST", true);
                if (PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_RECORDLAPSE)
                    intent.putExtra("RECORDLAPSE", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Blocks this thread for 3 seconds while holding the wake lock, so the launched
                // activity can come up before the lock is released.
                try { Thread.sleep(3000); } catch (InterruptedException e) {e.printStackTrace();}
                wakeLock.release();
            }
        }
        // Whenever a capture mode is running, or the intent asked for it, the display returns to
        // the first fragment.
        if (navToFirst || PicTaker.isAlarmActive() || PicTaker.isContinuousCaptureActive() || PicTaker.isRecording()) {
            Log.d(TAG,"return display to first frag");
            SecondFragment.returnToFirst();
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so Back does not close the activity. It only stops the running
        // alarm, continuous capture or recording.
        if (PicTaker.isAlarmActive() || PicTaker.isContinuousCaptureActive() || PicTaker.isRecording()) {
            PicTaker.resetAll(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the single registration in onCreate.
        unregisterReceiver(mBatInfoReceiver);
        CastController cCtrl = CastController.retrieveRunningInstance(this);
        if (cCtrl != null) {
            cCtrl.stopSilentCast();
            cCtrl.onDestroy();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are applied again each time the window gets focus back.
        if (hasFocus)
            hideSystemUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG,"onKeyDown "+keyCode);
        WifiManager mWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // Every key press first vibrates any connected game controller.
            vibrate();
            // Returning true for the keys listed here consumes them, so their default handling,
            // such as volume changes, does not run. Other keys, or a thrown exception, go to the
            // default handling.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mWifi.isWifiEnabled();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                 || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                 || keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_CAMERA) {
                return true;
            } else  if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                 || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                 || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_BUTTON_A
                 || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_X
                 || keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                return true;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Vibrates each input device for one second if its source mask contains all the gamepad bits
     * or all the joystick bits, or if its name contains "Game".
     */
    private void vibrate() {
        List<Integer> ids = new ArrayList<Integer>();

        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            Log.d(TAG,"found input device="+device.getName()+","+device.getSources());
            int sources = device.getSources();
            if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                    || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                    || device.getName().contains("Game")){
                Log.d(TAG,"vibrate on dev "+device.getName());
                Vibrator v = device.getVibrator();
                v.vibrate(1000);
                if (!ids.contains(id)) ids.add(id);
            }
        }
    }

    /**
     * Starts the launch activity of the named package in a new task, so any Context can call it; a
     * launch failure is printed and ignored.
     */
    public static void launchApp(Context ctx,String uri) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(uri);
        // package not installed
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars are hidden.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Calls PowerManager.goToSleep(long) through reflection with the current uptime. A
     * SecurityException from the call arrives wrapped in InvocationTargetException; this and every
     * lookup failure are printed and ignored.
     */
    public static void goToSleep(Context ctx) {
        PowerManager powerMgr = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
        try {
            Method method = powerMgr.getClass().getMethod("goToSleep", new Class[]{long.class});
            method.invoke(powerMgr, new Object[]{SystemClock.uptimeMillis()});
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // Returns true without inflating anything, so the options menu has no items.
       return true;
    }

    private final ImageReader.OnImageAvailableListener onImageAvailableListener = reader -> {
        Log.d(TAG," !! image is available ");
    };

}
