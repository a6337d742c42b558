/*
 * Starts and stops the HTTP server hosted by HTTPService on behalf of an activity or service
 * context. retrieveRunningInstance hands out one shared controller under lockObj. Most state
 * (server address, running flag, pending start/stop flags, feature switches, the service intent
 * and the connection) is static, so it outlives any single controller. Starting is asynchronous:
 * startWebServer sets pendingStart and binds through WebServiceConnection, whose connected
 * callback calls callBackServiceConnected to ask the service to start, with the result arriving in
 * callBackServerStarted. Stopping uses pendingStop the same way, and callBackServerStopped then
 * unbinds and stops the service.
 */
package prirotra.com.crittercam.server;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.util.CommsUtil;
import prirotra.com.crittercam.util.MyIpAddr;

import java.net.UnknownHostException;

public class WebServerController {

	/**
	 * Read from WebServer.serverPort when the class loads; setServerPort changes only this copy,
	 * and WebServer receives it when a controller is next constructed.
	 */
	public static int SERVER_PORT = WebServer.serverPort;

	/**
	 * The controller returned by retrieveRunningInstance; cleared by onDestroy and checked by
	 * callBackServerHasDied.
	 */
	private static volatile WebServerController runningInstance = null;
	/**
	 * Every constructor and rebindActivity replace this shared connection, so remote results go to
	 * whichever connection was created last.
	 */
	private static volatile WebServiceConnection webServiceConnection = null;

	/**
	 * Compared by identity in retrieveRunningInstance; also used for preferences, toasts and
	 * startService/stopService.
	 */
	Context parent;
	/**
	 * Feature switches are static and default to false, except pairingEnabled; each is copied into
	 * WebServer by the main constructor and by its setter.
	 */
	private static boolean appLaunchEnabled ;
    private static boolean pairingEnabled = true;
    private static boolean receivingEnabled ;
	private static boolean pairingConfirmationEnabled ;
	/**
	 * Last known server state, updated by the service callbacks and by rebindActivity.
	 */
	private static volatile boolean isRunning = false;
	/**
	 * Set when an address lookup starts and cleared in callBackWithIpAddr; startWebServer polls
	 * it.
	 */
	private static volatile boolean waitingForServerAddress = false;

	private static String TAG = "WebSvrCtrlr";

	private boolean isAutoSharing = false;
	private boolean timerActive = false;

	/**
	 * Serialises retrieveRunningInstance, onDestroy and the main body of startWebServer.
	 */
	static final Object lockObj = new Object();

	// start and stop the web server
	public WebServerController(Context parent) throws Exception {
		this.parent = parent;

		Log.d(TAG, "websvrctrler construct");

		// The lookup runs in the background and answers through callBackWithIpAddr, so
		// serverIPAddr can still be null when the constructor returns.
		checkResetWifiAddress();
		// svcIntent is static, so this also replaces the intent used by retrieveRunningInstance
		// and callBackServerStopped.
		svcIntent = new Intent(this.parent, HTTPService.class);
		svcIntent.setAction("prirotra.com.intent.action.bindMessageService");

		// Reapplies the static settings to WebServer so a new controller keeps earlier choices.
		WebServer.setServerPort(SERVER_PORT);
        WebServer.setPairingEnabled(pairingEnabled);
        WebServer.setAppLaunchEnabled(appLaunchEnabled);
        WebServer.setReceivingEnabled(receivingEnabled);
        WebServer.setPairingConfirmationEnabled(pairingConfirmationEnabled);

		if (parent instanceof Service) {
			Log.d(TAG, " ******** BINIDNG from SERVCE *********");
		}

        // Only creates the connection; the bind happens later in startWebServer or rebindActivity.
        webServiceConnection = new WebServiceConnection(this, this.parent);
		if (webServiceConnection == null) {
			Log.d(TAG, " ******** BINDING to svc via AIDL FAILS *********");
			Thread.dumpStack();
		}

		// if not already running,  automtically start the service.
		ComponentName retName = null;
        try {
			Log.d(TAG, "start svc intent");
			// On Android O and later, startService throws IllegalStateException while the app is
			// in the background; in that case the foreground variant is used. Below O, retName
			// stays null.
			retName =  this.parent.startService(svcIntent);
		} catch (IllegalStateException iex) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Log.d(TAG, "start foregrnd svc intent");
				retName = this.parent.startForegroundService(svcIntent);
			}
		}
       // startService returns null when no matching service is found.
       if (retName == null)
           Log.d(TAG, " ----- startService returned null component ------");
       else
           Log.d(TAG, "startSvc returned component name=" + retName.flattenToString());
	}

	// Constructor used for shutdown only; binds without starting the service.
	public WebServerController(Context parent, boolean shutdownOnly) throws Exception  {
		this.parent = parent;

		Log.d(TAG, "websvrctrler construct for shutdowwn only");
		svcIntent = new Intent(this.parent, HTTPService.class);
		svcIntent.setAction("prirotra.com.intent.action.bindMessageService");

		if (parent instanceof Service) {
			Log.d(TAG, " ******** BINDING from SERVCE *********");
		} else if (parent instanceof Activity) {
			Log.d(TAG, " ******** BINDING from ACTIVITY *********");
		} else {
			Log.d(TAG, " ******** BINDING from UNKNOWN PARENT CONTEXT  *********");
		}
		// No address lookup and no startService here, so a shutdown-only controller never launches
		// the service itself.
		webServiceConnection = new WebServiceConnection(this, this.parent);
		if (webServiceConnection == null) {
			Log.d(TAG, " ******** BINDING to svc via AIDL FAILS *********");
			Thread.dumpStack();
		}
	}

	public void checkResetWifiAddress()  {
		if (serverIPAddr == null || CommsUtil.bestAddr == null
				|| WebServer.isBoundToWildcard ||
				"0.0.0.0".equalsIgnoreCase(CommsUtil.bestAddr.toString())) {
			Log.d(TAG, "updating network info..");
			waitingForServerAddress = true;
			CommsUtil.findNetworkInterfaceAsync(parent, this);
		}
	}

	public void callBackWithIpAddr(MyIpAddr serverAddr) throws UnknownHostException {
		// Cleared even for a null result, so a waiting startWebServer stops polling; a null result
		// keeps the previous serverIPAddr.
		waitingForServerAddress = false;
		if (serverAddr == null) {
			Log.d(TAG, "null server address is returned");
			return;
		}
		if (WebServerController.serverIPAddr != null && !serverAddr.getStringIpAddr().equalsIgnoreCase(WebServerController.serverIPAddr.getStringIpAddr()) )
		{
			Log.d(TAG, "Server Listening IP has changed from =" + WebServerController.serverIPAddr.toString() + " to " + serverAddr.toString() );
		}
		WebServerController.serverIPAddr  = serverAddr;

		// reset from bound to wildcard.
		if (WebServer.isBoundToWildcard) {
			WebServer.isBoundToWildcard = false;
		}
		// the server address is the wildcard address.
		if (serverAddr != null && "0.0.0.0".equalsIgnoreCase(serverAddr.getStringIpAddr())) {
			WebServer.isBoundToWildcard = true;
		}

		Log.d(TAG, "callback with best server IP =" +  serverAddr + " ");

		// A true result from WebServer.setServerAddress is only logged here.
		if (WebServer.setServerAddress(WebServerController.serverIPAddr.getStringIpAddr())) {
			Log.d(TAG, "change in IP Address: restarting a running server");
		}
	}

	/**
	 * Gets the running controller instance, or creates a new one if there is none
	 * or the parent context has changed.
	 */
	public static WebServerController retrieveRunningInstance(Context parent, boolean shutdownOnly) throws Exception {
		synchronized (lockObj) {
			Log.d(TAG, "websvrctrler retrieve instance");

			// An existing controller is reused only when its parent is the very same Context
			// object; any other context gets a new controller that replaces the static instance
			// and connection.
			if (runningInstance != null && (runningInstance == null || runningInstance.parent == parent)) {
				Log.d(TAG, "prev instance found locally. " );

				// previous instance still around.
				if (HTTPService.isInstanceCreated() && webServiceConnection == null) {
					Log.d(TAG, "svc connection is null unexpectedly");
					webServiceConnection = new WebServiceConnection(runningInstance, parent.getApplicationContext());
					if (webServiceConnection == null) {
						Log.d(TAG, " ******** BINDING to svc via AIDL FAILS *********");
						Thread.dumpStack();
					}
				}
				// an instance asked for shutdown only binds; it does not start the service again
				if (!shutdownOnly) {
					Log.d(TAG, "restarting existing svc");
					ComponentName retName = parent.startService(svcIntent);
					if (retName == null)
						Log.d(TAG, "-------- startService failed to return component name.------------");
				}
			} else {
				Log.d(TAG, "websvrctrler: no prev instance or parent activity changes. call constructor.");
				if (!shutdownOnly) {
					runningInstance = new WebServerController(parent);
				} else {
					runningInstance = new WebServerController(parent, shutdownOnly);
				}
			}

			return runningInstance;
		}
	}

	/**
	 * The new connection targets runningInstance rather than necessarily this object, and is bound
	 * on the application context.
	 */
	public boolean rebindActivity(Context parent) {
		Log.d(TAG, "rebinding svc to different activity");

		webServiceConnection = new WebServiceConnection(runningInstance, parent.getApplicationContext());

		if (webServiceConnection == null) {
			Log.d(TAG, " ******** RE-BINDING to svc via AIDL FAILS *********");
			Thread.dumpStack();
			return false;
		}
		// The bind completes later, so unless onServiceConnected has already run, the interface is
		// still null and isRunning becomes false here. The real state arrives afterwards through
		// callBackServiceConnected and safelyIsRunning.
		if (webServiceConnection.safelyConnectTheService()) {
			isRunning = webServiceConnection.immediateIsWebServerRunning();
		}
		return true;
	}
	/**
	 * Releases the running instance and unbinds from the service if bound.
	 */
	public void onDestroy() {
		synchronized(lockObj) {
			Log.d(TAG, " websvcctrl on destroy");

			// Clearing the instance makes the next retrieveRunningInstance build a new controller;
			// a connection still in BINDING state is not unbound, and the service is not stopped.
			runningInstance 	= null;
			if ( webServiceConnection != null
					&& webServiceConnection.retrieveBindingState() == WebServiceConnection.BINDING_STATE.BOUND) {
                webServiceConnection.safelyDisconnectTheService();
            }
		}
	}

	/**
     * Start the Web server.
     */
	public boolean startWebServer() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				SharedPreferences prefs = parent.getSharedPreferences(
						"prirotra.com.crittercam_preferences", Context.MODE_PRIVATE
				);
				// The preference can only clear isBTCapable; nothing in this method sets it to
				// true.
				if (prefs.getBoolean("disableBluetooth", false)) {
					isBTCapable = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		synchronized (lockObj) {
			Log.d(TAG, "starting web server..");

			// wait for server address to be updated.
			// up until 1 second, this is ok.
			int ipWaitCount = 0;
			// Polls while an address lookup is pending: the count reaches 21 before the loop
			// exits, so the wait is at most 21 × 50 ms, about 1.05 s, with lockObj held. An
			// interrupt ends the wait early.
			do {
				try {
					if (waitingForServerAddress) {
						ipWaitCount++;
						Thread.sleep(50);
					}
					else break;
				} catch (InterruptedException iex) {
					iex.printStackTrace();
					break;
				}
			} while (ipWaitCount <= 20);

			if (!isRunning) {
				Log.d(TAG, "web server not running");
				// The checks run in order. If a best address exists but no server address does, a
				// new lookup starts and the caller must retry. If the lookup is still pending
				// after the wait, or there is no address and no Bluetooth, the start is refused.
				// Only the Bluetooth case goes on without an address.
				if (CommsUtil.bestAddr != null && WebServerController.serverIPAddr == null) {
					Log.d(TAG, "recent address change");
                    checkResetWifiAddress();
                    Log.d(TAG, "Server address has changed recently. ");
                    if (parent instanceof Activity )
						if (((Activity) parent).hasWindowFocus()) {
                            Toast.makeText(parent, "Server address has changed recently. Querying new address. Please restart after a few seconds.", Toast.LENGTH_LONG).show();
                    }
                    return false;
				} else if (WebServerController.serverIPAddr == null && waitingForServerAddress) {
					Log.d(TAG, "start setup is delayed waiting for IP;");
					return false;
				} else if (WebServerController.serverIPAddr == null && !isBTCapable) {
					Log.d(TAG, "no wifi network found. giving up. ");
					if (parent instanceof Activity )
						if (((Activity)parent).hasWindowFocus()) {
							Toast.makeText(parent, "No WIFI, Ethernet or Bluetooth connections on this device. No sharing for you!", Toast.LENGTH_LONG).show();
						}
					return false;
				}
                else if (WebServerController.serverIPAddr == null && isBTCapable) {
                    Log.d(TAG, "server start in BT only mode");
                    if (parent instanceof Activity )
                        if (((Activity)parent).hasWindowFocus()) {
                            Toast.makeText(parent, "Running in Bluetooth only mode. No WIFI, Ethernet connections on this device.", Toast.LENGTH_LONG).show();
                        }
                }
				// connect to the service; the server is started from the connected callback.
				try {

					Log.d(TAG, "start setup phase;");
                    // Set before binding because callBackServiceConnected reads it to issue the
                    // start; if the service is already bound, that callback runs synchronously
                    // inside safelyConnectTheService.
                    pendingStart = true;
					// Tried twice. A true result from this method means the start is pending, not
					// that the server is running.
					if (!webServiceConnection.safelyConnectTheService()) {
						if (!webServiceConnection.safelyConnectTheService()) {
							Log.d(TAG, "failed to connect to service; cannot start webserver");
							return false;
						}
					}
					Log.d(TAG, "startup webserver now pending...");
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			} else {
                Log.d(TAG, "web server already running. rebinding.");
                // Reconnecting replays callBackServiceConnected, which refreshes isRunning and
                // repeats any pending start or stop.
                if (!webServiceConnection.safelyConnectTheService()) {
                    return false;
                }
            }

		}
		return true;
	}

	public boolean stopWebServer() {
		// pendingStop blocks repeated requests until callBackServerStopped clears it. If the
		// service is not bound, the call only binds, and the stop is issued from
		// callBackServiceConnected.
		if (!pendingStop) {
			Log.d(TAG, "stopping web server");
			pendingStop = true;
			webServiceConnection.safelyStopServer();
		}
		return true;
	}

	public boolean startAutoSharing() {
		Log.d(TAG, "autoSharing started");
		// The result comes back through callBackAutoSharingStarted; with no bound service, the
		// call only starts a bind.
		webServiceConnection.safelyStartAutoSharing();
		return true;
	}

	public boolean stopAutoSharing() {

		Log.d(TAG, "autoSharing stopped");
		webServiceConnection.safelyStopAutoSharing();
		return true;
	}

	public boolean isWebServerRunning() {
		// Returns the cached flag without asking the service.
		Log.d(TAG, "isWebServerRunning=" + isRunning);
		return isRunning;
	}

	/*************************
	 GETTERS and SETTERS
	 *************************/
	static MyIpAddr serverIPAddr;
	public static MyIpAddr getServerIPAddr() {
		return serverIPAddr;
	}

	public static void setServerIPAddr(MyIpAddr serverIPAddr) {
		WebServerController.serverIPAddr = serverIPAddr;
	}

	public static int getServerPort() {
		return SERVER_PORT;
	}

	/**
	 * Does not reach a server that is already running; only a later constructor passes the value
	 * to WebServer.
	 */
	public static void setServerPort(int serverPort) {
		SERVER_PORT = serverPort;
	}

	public boolean isReceivingEnabled() {
		return receivingEnabled;
	}

	/**
	 * Each setter updates both the static field and WebServer, so the change applies at once and
	 * survives new controllers.
	 */
	public void setReceivingEnabled(boolean receivingEnabled) {
	    Log.d(TAG, " receiving is " + receivingEnabled);
		WebServerController.receivingEnabled = receivingEnabled;
		WebServer.setReceivingEnabled(receivingEnabled);
	}
	public boolean isAppLaunchEnabled() {
		return appLaunchEnabled;
	}
	public void setAppLaunchEnabled(
			boolean appLaunchEnabled) {
		WebServerController.appLaunchEnabled = appLaunchEnabled;
		WebServer.setAppLaunchEnabled(appLaunchEnabled);
	}
	public boolean isPairingEnabled() {
		return pairingEnabled;
	}
	public void setPairingEnabled(boolean pairingEnabled) {
		WebServerController.pairingEnabled = pairingEnabled;
		WebServer.setPairingEnabled(pairingEnabled);
	}
	public boolean isPairingConfirmationEnabled() {
		return pairingConfirmationEnabled;
	}
	public void setPairingConfirmationEnabled(boolean pairingConfirmationEnabled) {
		WebServerController.pairingConfirmationEnabled = pairingConfirmationEnabled;
		WebServer.setPairingConfirmationEnabled(pairingConfirmationEnabled);
	}

	/**************  CALLBACKS from componetn SERVICES/RECEIVERS ************/
	public void callBackServiceConnected() {
		// Runs after each successful bind, and each time safelyConnectTheService finds the
		// interface already present. It refreshes isRunning and then replays pending requests; if
		// both are pending, start is issued before stop.
		Log.d(TAG, " ------- callback from http svc: connected ------ starting =" + pendingStart + ", stopping=" + pendingStop );
                webServiceConnection.safelyIsRunning();
		if (pendingStart ) {
			webServiceConnection.safelyStartServer();
		}
		if ( pendingStop ) {
			webServiceConnection.safelyStopServer();
		}
	}

	public void callBackServerStarted(boolean isStarted) {
		Log.d(TAG, "callback from start web server" );
		// pendingStart is cleared only on success, so a failed start is issued again on the next
		// connect.
		if (isStarted) {
			Log.d(TAG,"started OK");
			pendingStart = false;
			isRunning  = true;
		} else {
			isRunning  = false;
		}
	}

	public static void callBackServerHasDied(String lastMsg, boolean manualShutdown) {
		Log.d(TAG, "web server has died");
		// In Bluetooth mode a server death changes no state.
		if (isBTCapable) {
			Log.d(TAG, "web server stopped. continue running in BT mode");
		    return;
        }
		try {
			if (runningInstance != null) {
				isRunning = false;
				// Only an unexpected death sets pendingStop and asks the service to stop, which
				// leads callBackServerStopped to unbind and stop the service; a manual shutdown
				// only clears isRunning.
				if (!manualShutdown) {
					pendingStop = true;
				}
				// only if death is from some error..
				if (!manualShutdown) {
					webServiceConnection.safelyStopServer();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void callBackServerIsRunning(boolean isRunning) {
		Log.d(TAG, "callback from isListening =" + isRunning);
		WebServerController.isRunning = isRunning;
	}

	public void callBackServerStopped(boolean serverStopped) {
		Log.d(TAG, "callback from stopserver stopped =" + serverStopped);
		isRunning = false;
		// pendingStop takes priority: it unbinds and stops the service, and only without it does a
		// pending restart start the server again.
		if (pendingStop) {
			pendingStop = false;
			try {
				webServiceConnection.safelyDisconnectTheService();
				parent.stopService(svcIntent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (pendingRestart ) {
			pendingRestart  = false;
			startWebServer();
		}
	}

	public void callBackGetServerAddress(String address) {
		// The address is only logged.
		Log.d(TAG, "get server address = " + address.toString());
	}

	public boolean isPendingStart() {
		return pendingStart;
	}

	/**
	 * Static so the flags survive the replacement of the controller and can be read by the static
	 * callBackServerHasDied.
	 */
	static volatile boolean pendingStart = false;
    static volatile boolean pendingStop = false;
    static boolean pendingRestart = false;
    /**
     * Defaults to false; when true, startWebServer proceeds without an IP address and server
     * deaths are ignored.
     */
    static boolean isBTCapable = false;
	public void callBackAutoSharingStarted(boolean isStarted) {
		Log.d(TAG, "callback from startAutoSharing " );
		// Set whatever the service reported; the isStarted result is not checked.
		isAutoSharing = true;
	}

	public void callBackAutoSharingStopped(boolean isStopped) {
		Log.d(TAG, "callback from stopAutoSharing " );
		isAutoSharing = false;
	}

	static Intent svcIntent;

}
