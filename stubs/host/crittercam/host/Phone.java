/*
 * Stand-in for the phone and Android's system services around the app (the host's part): it grants
 * the permissions, gives the Wi-Fi stand-in a connection at 127.0.0.1, creates the app's HTTPService
 * and hands its binder to the app's bind calls, delivers started services, launches the activities
 * the app starts in the order it started them (a simple back stack that honours singleTop and
 * reorder-to-front), fires due alarms and keeps the main looper and the clock
 * moving. Used by the interactive start (Start) and by the tests.
 */
package crittercam.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import prirotra.com.crittercam.server.HTTPService;

public final class Phone {

    public static final String LOOPBACK = "127.0.0.1";

    private static Application app;
    private static ServiceController<HTTPService> httpService;
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static long lastPump;
    /**
     * The contexts whose alarm manager the app may set alarms with: Robolectric keeps one per
     * context, while a phone has one alarm service, so all of them are looked at.
     */
    private static final List<Context> alarmSetters = new ArrayList<>();
    /** Intents the app sent to other apps (a share sheet, say), which this phone does not have. */
    public static final List<Intent> elsewhere = new ArrayList<>();

    private Phone() {
    }

    /** Prepares the phone; the app is not started. */
    public static Application setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);

        // Wi-Fi: connected, with this machine's loopback address as the phone's address.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ReflectionHelpers.callInstanceMethod(info, "setInetAddress",
                ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getByName(LOOPBACK)));
        shadowOf(info).setSSID("\"CritterNet\"");
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo wifiNet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNet);
        shadowOf(cm).setActiveNetworkInfo(wifiNet);

        // The app's web server service: Android creates it and hands its binder to bindService.
        Intent bind = new Intent(HTTPService.INTENT_ACTION_BIND_MESSAGE_SERVICE)
                .setClassName(app, HTTPService.class.getName());
        httpService = Robolectric.buildService(HTTPService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HTTPService.class), httpService.get().onBind(bind));
        // As on a phone, unbinding does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        // Robolectric clears the framework media router's state between tests but keeps its service
        // object: a new router gives it state again.
        new android.media.MediaRouter(app);
        // On a phone the public folders (DCIM, Download) lie in the shared storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        alarmSetters.clear();
        alarmSetters.add(app);
        alarmSetters.add(httpService.get());
        ShadowAlarmManager.setAutoSchedule(true);
        lastPump = System.nanoTime();
        return app;
    }

    public static Application app() {
        return app;
    }

    /** Starts an activity as the launcher or another app would, and plays the system until it settles. */
    public static Activity start(Intent intent) {
        launch(intent);
        pump();
        return top();
    }

    /** The activity on top, or null when none is open. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * One turn of the system: the clock moves on with real time, services and activities the app
     * started are delivered, finished activities are closed, and the main looper runs what is due
     * (alarms fall due through the clock).
     */
    public static void pump() {
        long now = System.nanoTime();
        long elapsed = TimeUnit.NANOSECONDS.toMillis(now - lastPump);
        lastPump = now;
        shadowOf(Looper.getMainLooper()).idleFor(elapsed, TimeUnit.MILLISECONDS);
        fireDueWallClockAlarms();
        for (int turn = 0; turn < 20 && deliver(); turn++)
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on by the given time at once, playing the system all along. */
    public static void runFor(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(1000, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
            pump();
        }
    }

    /**
     * Runs a blocking call (an HTTP request, say) on another thread while the phone goes on,
     * and gives back its result.
     */
    public static <T> T inBackground(Callable<T> call) throws Exception {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            Future<T> f = ex.submit(call);
            while (!f.isDone()) {
                pump();
                Thread.sleep(20);
            }
            pump();
            return f.get();
        } finally {
            ex.shutdownNow();
        }
    }

    /** Closes the open activities and stops the web server. */
    public static void tearDown() {
        while (!stack.isEmpty()) {
            try {
                stack.remove(stack.size() - 1).pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        try {
            httpService.get().stopServer();
        } catch (Exception ignored) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * RTC alarms are set in wall-clock time (System.currentTimeMillis), which Robolectric's automatic
     * alarm scheduling takes for elapsed time since boot: fire those that are due by the wall clock.
     */
    private static void fireDueWallClockAlarms() {
        for (Context c : alarmSetters)
            fireDueWallClockAlarms(shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)));
    }

    private static void fireDueWallClockAlarms(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if ((a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP)
                    && a.triggerAtTime <= System.currentTimeMillis())
                alarms.fireAlarm(a);
        }
    }

    private static boolean deliver() {
        boolean any = false;
        Intent svc;
        while ((svc = shadowOf(app).getNextStartedService()) != null) {
            if (HTTPService.class.getName().equals(svc.getComponent() == null ? null : svc.getComponent().getClassName()))
                httpService.startCommand(0, 1);
            any = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i).pause().stop().destroy();
                if (wasTop && !stack.isEmpty())
                    stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
                any = true;
            }
        }
        // Robolectric hands back the most recently started first: launch them in the order started.
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            started.add(0, next);
        for (Intent intent : started)
            launch(intent);
        return any || !started.isEmpty();
    }

    /** Whether the manifest declares the activity launchMode singleTop. */
    private static boolean singleTop(ComponentName activity) {
        try {
            return app.getPackageManager().getActivityInfo(activity, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static void launch(Intent intent) {
        if (intent.getComponent() == null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
            if (r == null || !app.getPackageName().equals(r.activityInfo.packageName)) {
                System.out.println("(to another app) " + intent + " " + intent.getDataString());
                elsewhere.add(intent);
                return;
            }
            intent.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        }
        String cls = intent.getComponent().getClassName();
        Activity top = top();
        if (top != null && top.getClass().getName().equals(cls)
                && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || singleTop(intent.getComponent()))) {
            stack.get(stack.size() - 1).newIntent(intent);
            return;
        }
        for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && i < stack.size() - 1; i++) {
            if (stack.get(i).get().getClass().getName().equals(cls)) {
                stack.get(stack.size() - 1).pause().stop();
                ActivityController<? extends Activity> reordered = stack.remove(i);
                stack.add(reordered);
                reordered.restart().newIntent(intent).resume().windowFocusChanged(true);
                return;
            }
        }
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
            if (top != null)
                stack.get(stack.size() - 1).pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
            stack.add(controller);
            alarmSetters.add(controller.get());
            controller.setup().windowFocusChanged(true);
        } catch (ClassNotFoundException e) {
            System.out.println("no activity " + cls);
        }
    }
}
