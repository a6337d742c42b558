/*
 * Runs the embedded web server as an Android foreground service and keeps its status
 * notifications. startServer creates or reuses the static WebServer, posts the ongoing "active"
 * notification through startForeground, fetches the cast manager and re-reads the auto-sharing
 * settings; stopServer undoes those steps and clears the static references. Auto-sharing watches
 * the folder stored in shared preferences with a FileObserver, so mPrefs must be loaded by
 * onCreate before startAutoSharing runs. The server, notification manager, cast manager and
 * service instance are static volatile fields, so retrieveInstance and the timer task reach the
 * one live service, while casting and motion notifications use their own IDs beside the server
 * one.
 */
package prirotra.com.crittercam.server;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.FileObserver;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.MainActivity;
import prirotra.com.crittercam.R;
import prirotra.com.crittercam.TakePictureActivity;
import prirotra.com.crittercam.chromecast.ChromeCastActivity;
import prirotra.com.crittercam.chromecast.MediaRouterManager;
import prirotra.com.crittercam.chromecast.PackageCastableMedia;

import java.io.File;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Class implementing the Server Service
 */
public class HTTPService extends Service {
	/**
	 * Channel shared by every notification this service posts; getNotificationChannel registers it
	 * on API 26 and later.
	 */
	public static String CHANNEL_ID = "bird_channel_01";
	public static final String INTENT_ACTION_BIND_MESSAGE_SERVICE = "prirotra.com.intent.action.bindMessageService";
	/**
	 * Three distinct IDs let the server, casting and motion notifications be shown and cancelled
	 * independently, and they double as PendingIntent request codes so FLAG_UPDATE_CURRENT on one
	 * does not overwrite another's intent.
	 */
	private static final int NOTIFICATION_STARTED_ID=9999;
	private static final int NOTIFICATION_CASTING_ID=8888;
	private static final int NOTIFICATION_MOTION_ID=7777;

	private long THIRTY_SECONDS = 30000;

	String defaultNotifyMsg = "CritterCam server running";
	String autoSharingNotify = "Server running. Auto-sharing ";
	/**
	 * Static and volatile so the timer task and later service instances see the same manager;
	 * onDestroy nulls it, and the notification helpers then return early.
	 */
	private static  volatile  NotificationManager notifyManager;
	/**
	 * Stays null until startServer runs; isRunning, getServerAddress and lastMsg treat null as "no
	 * server".
	 */
	private static volatile WebServer server=null;
	/**
	 * Set in onCreate and cleared in onDestroy; isInstanceCreated and retrieveInstance read it.
	 */
	private static volatile HTTPService instance=null;
	private String TAG="HTTPSVC";
	private static volatile MediaRouterManager castManager;
	private ClipboardManager mClipboardManager;
	private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener;

	private ExecutorService mThreadPool = Executors.newSingleThreadExecutor();
	private int clipCtr=1000;
	MyFileObserver fileOb=null;
	private SharedPreferences mPrefs=null;

	/**
	 * Copies of the shared preferences, refreshed by startAutoSharing; the file observer treats an
	 * index of -1 as "no destination chosen" and ignores events.
	 */
	boolean autoSharing=false;
	String chosenFolder=".";
	int chosenAutoShareDestDeviceIndex=-1;
	int deviceType=0;
	String text="CritterCam Service";

	public static boolean isInstanceCreated() {
		return instance != null;
	}//instanceCreated

	public static HTTPService retrieveInstance() {
		return instance;
	}

	/**
	 * Asks the ActivityManager for running services and matches this class name, so it works
	 * without holding a reference to the service.
	 */
	public static boolean isSvcStarted(Context ctx) {
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (HTTPService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}//isSvcStarted


	/**
	 * Always returns true; cancels the notifications itself as well, after the server thread and
	 * cast manager are released.
	 */
	public boolean stopServer() {
		Log.d(TAG, "HTTPService stopServer begin");

			stopForeground(true);//calls nm.cancel
		if (server!=null) server.stopThread();

		if(castManager!=null)  castManager.destroy(this);

		castManager = null;

		Log.d(TAG, " HTTPService stopServer nm=" + notifyManager);

		// Fetched again here because onDestroy may already have set the static manager to null.
		notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyManager.cancel(NOTIFICATION_STARTED_ID);
		// The casting notification is only cancelled when media is recorded as playing; currMedia
		// is cleared either way.
		if(currMedia!=null ) {
			notifyManager.cancel(NOTIFICATION_CASTING_ID);
		}currMedia=null;
		server=null;
		return true;
	}//stopServer

	public String getServerAddress() {
		if (server != null) {
			return WebServer.getServerAddress().toString();
		} else {
			return null;
		}
	}//get Server Address
	public boolean isRunning(){
		if (server == null) {
			return false;
		}
		return WebServer.isRunning;
	}


	/**
	 * Returns true when the server was already running or was started here, false if an exception
	 * was thrown before that point.
	 */
	public boolean startServer() {
		boolean wasStarted=false;
		try {
			// Reduces to "no server object, or one that is not running": a stopped server is
			// restarted through WebServer rather than left idle.
			boolean needsStart = (server != null && !WebServer.isRunning) || (server == null);

			// Already running: only re-reads the auto-sharing settings so a changed folder or
			// destination takes effect.
			if (server != null && !needsStart) {
				if (server != null && WebServer.isRunning) {
					Log.d(TAG, "HTTPService startServer:  already running OK");
					startAutoSharing();
					wasStarted=true;
				}
			}

			if (needsStart) {
				Log.d(TAG, "HTTPService startServer:  fresh start =" + (server == null));
				notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel chan1 = getNotificationChannel(true);
					(notifyManager).createNotificationChannel(chan1);
				}
				// a stopped server is being restarted: drop its old notification
				if (server != null) notifyManager.cancel(NOTIFICATION_STARTED_ID);
				// The freshly fetched notification manager is handed to the WebServer.
				server = WebServer.retrieveRunningInstance(this, notifyManager, false);
				server.startThread();

				// Promotes the service to the foreground with the same ID that showNotification
				// uses, so later updateNotification calls replace this notification.
				startForeground(NOTIFICATION_STARTED_ID, showNotification(defaultNotifyMsg, false));
				startAutoSharing();
				wasStarted=true;
			}
			// Runs on both paths, so the cast manager is available whether the server was started
			// now or earlier.
			castManager = MediaRouterManager.getInstance(this); // retrieve the CastManager
		} catch (Exception e) {e.printStackTrace();}
		return wasStarted;
	}//startServer

	public String lastMsg() {
		if (server == null) return "cannot find instance of WebServer";
		else return server.lastMsg;
	}//lastMsg





	/**
	 * If the preference is off nothing changes, including any observer already watching;
	 * stopAutoSharing is the only path that stops it. Always returns true.
	 */
	public boolean startAutoSharing() {

		autoSharing = mPrefs.getBoolean("autoSharing",false);

		if (autoSharing) {
			Log.d(TAG,"start autoSharing ");
			chosenAutoShareDestDeviceIndex = mPrefs.getInt("chosenAutoShareDestDeviceIndex",-1);
			chosenFolder = mPrefs.getString("chosenFolder",".");
			// Stops the previous observer before replacing it so two observers never watch at
			// once.
			if (fileOb!=null) { fileOb.stopWatching(); }
			fileOb = new MyFileObserver(chosenFolder);
			Log.d(TAG,"fileObserver created for "+chosenFolder);
			fileOb.startWatching();
			updateNotification(autoSharingNotify+"\n" +chosenFolder,true);
		}

		return true;
	}//start autoSharing

	/**
	 * Safe to call when no observer exists; the notification falls back to the default text
	 * without the red highlight.
	 */
	public boolean stopAutoSharing() {
		Log.d(TAG,"stop autoSharing ");
		if (fileOb!=null) { fileOb.stopWatching(); }
		Log.d(TAG,"fileObserver : stopped watching");
		fileOb=null;
		updateNotification(defaultNotifyMsg,false);

		return true;
	}//stop autoSharing




	/**
	 * Watches one folder for new, moved-in and finished-writing files and filters out hidden,
	 * unreadable or empty ones before acting on them.
	 */
	private class MyFileObserver extends FileObserver {
		public String absolutePath;

		/**
		 * Matches any path containing a slash followed by a dot, i.e. a hidden entry below the top
		 * level; top-level hidden names are caught by the startsWith check in onEvent.
		 */
		Pattern hiddenFilePattern = Pattern.compile("(\\A.*)/\\.(?!/\\\\:).*");
		Matcher  matcher = hiddenFilePattern.matcher("");

		/**
		 * CREATE and MOVED_TO catch files appearing; CLOSE_WRITE catches a writer finishing, which
		 * matters for files that are still growing after creation.
		 */
		static final int mask = FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE ;


		public MyFileObserver(String path) {
			super(path, mask );
			absolutePath = path;
		}//MyFileObserver

		@Override
		public void onEvent(int event, String path) {
			// FileObserver can report a null path for events on the watched folder itself; those
			// are ignored.
			if (path==null) return;

			Log.d(TAG,"file event  :"+ path+", event ="+event);

			try {
				matcher.reset(path);

				// Keeps only the bits of interest; an event with none of them, or no chosen
				// destination, does nothing.
				final int watchedEvent=event & (FileObserver.CLOSE_WRITE | FileObserver.CREATE | FileObserver.MOVED_TO);
				if ( watchedEvent !=0 &&  chosenAutoShareDestDeviceIndex!=-1 &&
						!matcher.matches() &&  !path.startsWith(".")   ) {
					String src= "file://"+this.absolutePath+"/"+path;
					// MOVED_TO wins if set; "create" only when CREATE is the sole watched bit, so
					// a plain CLOSE_WRITE event such as 8 is labelled "closeWrite".
					String ev= (event & FileObserver.MOVED_TO) !=0 ? "moveTo" : watchedEvent==FileObserver.CREATE?"create" : "closeWrite" ;
					Log.d(TAG,"OBSERVED file  :"+ src+", event ="+ev);
					File tmpFile = new File(this.absolutePath+"/"+path);
					// Video files get a short pause before the checks, giving the writer time to
					// make the file visible and readable.
					if(path.endsWith(".mp4")){
						Thread.sleep(250);
					}

					if ( !tmpFile.exists()  || !tmpFile.isFile() || !tmpFile.canRead() ) {
						Log.d(TAG, "file failed sanity test; not a valid java file object or cannot read file");
						return;
					}
					long filesize=tmpFile.length();
					// An empty file gets one second to fill; if it is still zero bytes or has
					// vanished, the event is dropped.
					if (filesize==0) {
						Thread.sleep(1000);
						filesize=tmpFile.length();
						if (filesize==0 || !tmpFile.exists()) {
							Log.d(TAG, "file has zero bytes");
							return;
						}
					}
				}//postSanityTest
			} catch( Exception e){e.printStackTrace();}

		}//onEvent
	}//MyFileObserver


	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "HTTPService oncreate");
		// Publishing the instance here lets static callers reach the service as soon as it exists,
		// before startServer.
		instance = this;
		server = null;
		// The preferences file that auto-sharing reads; it must be loaded before startAutoSharing
		// is called.
		mPrefs = getSharedPreferences(
				"prirotra.com.crittercam_preferences",
				Context.MODE_PRIVATE);
	}//onCreate
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.d(TAG, " onTask Removed :"+rootIntent.toUri(0));
	}//onTask Removed

	@Override
	public void  onDestroy() {

		Log.d(TAG, "HTTPService ondestroy");
		if(server!=null)  server.stopThread();
		instance=null;
		if(notifyManager!=null) notifyManager.cancel(NOTIFICATION_STARTED_ID);
		if (mClipboardManager!=null)mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
		if (fileOb!=null){
			fileOb.stopWatching();
			fileOb=null;
		}
		// Cleared after use so the notification helpers and timer task see that the service is
		// gone.
		notifyManager=null;
		server=null;

		super.onDestroy();
	}//onDestroy

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"HTTPService onStartCommand startid="+startId);
		// Asks the system to recreate the service if it is killed; the intent is not used, so a
		// null intent on restart is harmless.
		return START_STICKY;
	}//startCmd

	@Override
	public boolean onUnbind (Intent intent) {
		Log.d(TAG, "HTTPService unbind");

		return super.onUnbind(intent);
	}//onUnbind

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "HTTPService onbind. action="+intent.getAction());
		// Only an intent with this action, compared case-insensitively, gets the message binder;
		// any other bind receives null.
		if (INTENT_ACTION_BIND_MESSAGE_SERVICE.equalsIgnoreCase(intent.getAction())) {
			  return new WebMsgService(this);
			}//if
		return null;
	}//onBind

/**
 * Media currently being cast; stopServer uses it to decide whether a casting notification needs
 * cancelling.
 */
PackageCastableMedia currMedia=null;


	/**
	 * Does nothing without a notification manager, media, or media intent; the title and text show
	 * the intent's MIME type and data URI, and tapping reopens ChromeCastActivity with isPlaying
	 * set.
	 */
	public void showPlaybackNotification(PackageCastableMedia currentMedia){
		if(notifyManager==null || currentMedia==null) return;
		this.currMedia=currentMedia;

		Intent intentCommand=  currMedia.getIntent();
		if (intentCommand==null) return;
		String ftype=intentCommand.getType();
		String furl=intentCommand.getData().toString();

		Intent intent = new Intent(this, ChromeCastActivity.class);

		intent.putExtra("isPlaying",true);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				NOTIFICATION_CASTING_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// build notification
		Notification notification  = new NotificationCompat.Builder(this,CHANNEL_ID)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.crittercam_96)
				.setColor(Color.RED)
				.setContentTitle("CritterCam casting "+intentCommand.getType())
				.setContentText("Casting "+intentCommand.getData().toString())
				.build();
		// NO_CLEAR and ONGOING_EVENT together keep the user from swiping the notification away; it
		// stays until cancelled in code.
		notification.flags|=Notification.FLAG_NO_CLEAR;
		notification.flags|=Notification.FLAG_ONGOING_EVENT;
		notifyManager.notify(NOTIFICATION_CASTING_ID, notification);
	}//showPlayBackNotification
	public void cancelPlaybackNotification() {
		if(notifyManager==null ) return;
		notifyManager.cancel(NOTIFICATION_CASTING_ID);
		currMedia=null;
	}
	/**
	 * Returns false when no notification manager exists, true once the notification is posted;
	 * tapping opens TakePictureActivity.
	 */
	public boolean  showMotionNotification(){
		if(notifyManager==null ) return false;

		Intent intent = new Intent(this, TakePictureActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				NOTIFICATION_MOTION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// build notification
		Notification notification  = new NotificationCompat.Builder(this,CHANNEL_ID)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.crittercam_96)
				.setColor(Color.RED)
				.setContentTitle("CritterCam Motion detected")
				.setContentText("Motion detected ")
				.build();
		notification.flags|=Notification.FLAG_NO_CLEAR;
		notification.flags|=Notification.FLAG_ONGOING_EVENT;
		notifyManager.notify(NOTIFICATION_MOTION_ID, notification);
		return true;
	}//showMotionNot
	public void cancelMotionNotification() {
		if(notifyManager==null ) return;
		notifyManager.cancel(NOTIFICATION_MOTION_ID);
		currMedia=null;
	}
	/**
	 * Cancels and reposts under the server's ID so the text and colour change in place; returns
	 * null if the manager is gone.
	 */
	private  Notification updateNotification(final String msg,final boolean heads){
		if(notifyManager==null ) return  null;
		notifyManager.cancel(NOTIFICATION_STARTED_ID);
		return showNotification(msg,heads);
	}//update not
	/**
	 * Posts the notification and also returns it, which startForeground needs for its argument.
	 */
	private  Notification showNotification(final String msg,final boolean heads){
		Intent intent = new Intent(this, MainActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int led=Color.WHITE;
		// heads only changes the accent colour: red while auto-sharing, white otherwise.
		if(heads) led=Color.RED;
		//in case of clicking on notification, call the same activity type as launcher
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				NOTIFICATION_STARTED_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// build notification
		Notification notification  = new NotificationCompat.Builder(this,CHANNEL_ID)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.crittercam_96)
				.setColor(led)
				.setContentTitle("CritterCam active")
				.setContentText(msg)
				.build();
		notification.flags|=Notification.FLAG_NO_CLEAR;
		notification.flags|=Notification.FLAG_ONGOING_EVENT;
		notifyManager
				.notify(NOTIFICATION_STARTED_ID, notification);
		return notification;
	}//showNotification
	/**
	 * Needs API 26 or later because of NotificationChannel; startServer checks the SDK level
	 * before calling it and passes true, so the channel is silent.
	 */
	public static NotificationChannel getNotificationChannel(boolean muteSound) {
		/*
		* These appear as "categories" in the Android system's Settings app,
		* where the user can decide how they want to be notified for each channel from each app installed on the phone.
		* 	Developers can modify channels but cannot view or manage them.
		* 	All notifications posted to channels must have an importance level, which defines how the system
		* can use sound, visuals, and screen space to notify the user of newly posted notifications.
		* */
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "CritterCam",
				NotificationManager.IMPORTANCE_DEFAULT);



		if(muteSound) {
			notificationChannel.setSound(null, null);
		}
		return notificationChannel;
	}//Notification channel

	/**
	 * Cancels one notification by ID when its timer fires.
	 */
	public class RemoveNotificationTimerTask extends TimerTask {
		int notifID;

		public RemoveNotificationTimerTask(int notificationID) {
			this.notifID=notificationID;
		}//constr

		@Override
		public void run()
		{
			try {
				// Fetches a manager if the static one was cleared, so the cancel still runs after
				// the service has been destroyed.
				if (notifyManager == null) {
					notifyManager = (NotificationManager) HTTPService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				}

				notifyManager.cancel(notifID);
			}catch(Exception e){e.printStackTrace();}
		}//run
	}
}//HTTP SERVICE
