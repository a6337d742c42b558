/*
 * Binds a context to HTTPService over AIDL and passes each remote call's result to a
 * WebServerController callback. Each safely* method checks for the interface first. With none, it
 * starts a bind and returns without making the call, leaving callBackServiceConnected to reissue
 * pending start or stop requests. With an interface, it calls the service and hands the result to
 * the matching controller callback. RemoteExceptions are printed and swallowed, so the controller
 * receives no callback for a failed call.
 */
package prirotra.com.crittercam.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ReceiverCallNotAllowedException;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import prirotra.com.crittercam.IWebSvcAidlInterface;
import prirotra.com.crittercam.Log;

// Manages the AIDL connectivity between the parent context and the HTTPService service.
public class WebServiceConnection implements ServiceConnection {

        private String TAG = "WebSvcConn";
        /**
         * BINDING is set when a bind is requested, BOUND in onServiceConnected, and UNBINDING when
         * an unbind is requested. The state returns to UNBOUND once the unbind is done, or in
         * onServiceDisconnected.
         */
        public enum BINDING_STATE {
            UNBOUND, BINDING, BOUND, UNBINDING
        }

    // at what state is the binding between activity-service handled.
        BINDING_STATE boundState  = BINDING_STATE.UNBOUND;
        /**
         * onDestroy reads this to unbind only a fully bound connection.
         */
        public BINDING_STATE retrieveBindingState() { return boundState; }

    @Override
    public void onServiceConnected(ComponentName name, IBinder boundService) {
        Log.d(TAG,"ServiceConnection  serviceConnected");
        // asInterface wraps the binder in a proxy so calls on service cross into HTTPService.
        service = IWebSvcAidlInterface.Stub.asInterface(boundService);
        boundState = BINDING_STATE.BOUND;
        // Lets the controller issue the start or stop it set as pending before binding.
        parent.callBackServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The system calls this when the service's process dies, not after unbindService; clearing
        // the interface makes the next safely* call rebind.
        service = null;
        boundState = BINDING_STATE.UNBOUND;
        Log.d(TAG,"ServiceConnection  service Disconnected");
    }

    /**
     * No bind happens here; safelyConnectTheService starts it.
     */
    public WebServiceConnection(WebServerController svr, Context ctx) {
        this.parent = svr;
        this.ctx = ctx;
    }

    public boolean safelyConnectTheService() {

        // Returns true as soon as bindService accepts the request, before onServiceConnected has
        // run. When already bound, the controller callback runs synchronously instead.
        if (service == null) {
            Log.d(TAG,"WebServiceConnection  try bind ");
            boundState = BINDING_STATE.BINDING;
            Intent bindIntent = new Intent(INTENT_ACTION);
            // The package name plus the class suffix gives the full class name, which makes this
            // an explicit intent.
            bindIntent.setClassName(AIDL_MESSAGE_SERVICE_PACKAGE,
                    AIDL_MESSAGE_SERVICE_PACKAGE + AIDL_MESSAGE_SERVICE_CLASS);
            try {
                // BIND_AUTO_CREATE creates the service if it is not already running.
                if (!ctx.bindService(bindIntent, this, Context.BIND_AUTO_CREATE)) {
                    Log.d(TAG, "BIND to SERVICE HAS FAILED !! from WebServiceConnection ");
                    return false;
                }
            } catch (ReceiverCallNotAllowedException iex) {
                Log.printStackTrace(TAG, iex );
                return false;
            }
        } else {
            Log.d(TAG," service already active");
            parent.callBackServiceConnected();
        }
        return true;
    }
    public void safelyDisconnectTheService() {
            Log.d(TAG,"safely disconnect service");
            // Also unbinds a bind still in progress; any exception from unbindService is printed,
            // and the state is reset either way.
            if (null != service || boundState == BINDING_STATE.BINDING) {
                boundState = BINDING_STATE.UNBINDING;
                try {
                    Log.d(TAG,"unbinding service interface");
                    ctx.unbindService(this); // pass the service connection so that system knows to give rise to onServiceDisconnect
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // unbinding does not call onServiceDisconnected: the interface is let go here
                service = null;
                boundState = BINDING_STATE.UNBOUND;
            }
    }
    public void safelyStartServer() {
        Log.d(TAG,"safely start service");
        if (service == null) {
            Log.d(TAG,"servie interface is null- reconnecting");
            this.safelyConnectTheService();
        } else {
            try {
                Log.d(TAG,"call to start web server");
                // startWebServer's result goes straight to the controller, which clears
                // pendingStart only on true.
                parent.callBackServerStarted(service.startWebServer());
            } catch (RemoteException rex) {
                rex.printStackTrace();
            }
        }
    }
    public void safelyStopServer() {
            Log.d(TAG,"safely stop web server");
            if (service == null) {
                Log.d(TAG,"service interface is null - reconnecting");
                this.safelyConnectTheService();
            } else {
                try {
                    Log.d(TAG, "stopping web server");
                    // callBackServerStopped uses the controller's pending flags to decide whether
                    // to unbind and stop the service or to restart.
                    parent.callBackServerStopped(service.stopServer());
                } catch (RemoteException rex) {
                    rex.printStackTrace();
                }
            }
    }

    public void safelyIsRunning() {
            if (service == null) {
                Log.d(TAG,"service interface is null - reconnecting");
                this.safelyConnectTheService();
            } else {
                try {
                    Log.d(TAG,"is running ?");
                    // Refreshes the controller's shared running flag.
                    parent.callBackServerIsRunning(service.isRunning());
                } catch (RemoteException rex) {
                    rex.printStackTrace();
                }
            }
    }


    public void safelyGetServerAddress() {
            if (service == null) {
                Log.d(TAG,"service interface is null - reconnecting");
                this.safelyConnectTheService();
            } else {
                try {
                    parent.callBackGetServerAddress(service.getServerAddress());
                } catch (RemoteException rex) {
                    rex.printStackTrace();
                }
            }
    }

    public void safelyStartAutoSharing() {
        if (service == null) {
            Log.d(TAG,"service interface is null - reconnecting");
            this.safelyConnectTheService();
        } else {
            try {
                    parent.callBackAutoSharingStarted(service.startAutoSharing());
            } catch (RemoteException rex) {
                rex.printStackTrace();
            }
        }
    }
    public void safelyStopAutoSharing() {
        if (service == null) {
            Log.d(TAG,"service interface is null - reconnecting");
            this.safelyConnectTheService();
        } else {
            try {
                    parent.callBackAutoSharingStopped(service.stopAutoSharing());
            } catch (RemoteException rex) {
                rex.printStackTrace();
            }
        }
    }
    /**
     * A synchronous query: it returns false when unbound or binding (after starting a bind) and
     * when the remote call fails.
     */
    public boolean immediateIsWebServerRunning() {
        if (service == null) {
            Log.d(TAG,"service interface is null - reconnecting");
            this.safelyConnectTheService();
            return false;
        } else {
            try {
                return service.isRunning();
            } catch (RemoteException rex) {
                rex.printStackTrace();
            }
        }
        return false;
    }
    /**
     * ctx is the context used to bind and unbind; parent receives every result.
     */
    Context ctx;
    WebServerController parent;
    /**
     * Null whenever the service is not bound; the safely* methods branch on it.
     */
    private IWebSvcAidlInterface service;
    private static final String INTENT_ACTION = "prirotra.com.intent.action.bindMessageService";
    private static final String AIDL_MESSAGE_SERVICE_PACKAGE = "prirotra.com.crittercam";
    private static final String AIDL_MESSAGE_SERVICE_CLASS = ".server.HTTPService";
}
