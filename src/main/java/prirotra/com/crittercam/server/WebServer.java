package prirotra.com.crittercam.server;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Process;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.util.CommsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * Web Server instance
 */
public class WebServer extends Thread {

    private static String TAG = "WebServer";

    // Static members
    private static final String ASSETS_PATTERN = "/html/*";
    private static Context context = null;
    private static NotificationManager notifyManager = null;
    private static final String SERVER_NAME = "CritterCamServer";
    /**
     * Cleared by stopThread, and when run exits its try block while it still holds that server.
     */
    private static volatile WebServer runningInstance = null;
    private static volatile boolean receivingEnabled = false;
    private static volatile boolean pairingEnabled = false;
    private static boolean appLaunchEnabled = false;
    private static boolean pairingConfirmationEnabled = false;
    private static volatile HttpRequestHandlerRegistry registry = null;
    /**
     * True after the server fell back to listening on all local addresses.
     */
    public static volatile boolean isBoundToWildcard = false;
    /**
     * True tells the accept loop to rebind to CommsUtil.bestAddr once its socket is closed. False
     * means a close is treated as a stop.
     */
    public static volatile boolean triggerRestart = true;
    public static volatile boolean isRunning = false;
    public static volatile InetAddress serverAddress = null;
    public static HttpService httpService = null;
    public static int serverPort = 8000;
    static ServerSocket serverSocket = null;

    // NOT a static
    public String lastMsg = null;

    private BasicHttpProcessor httpproc = null;
    private BasicHttpContext httpContext = null;

    // SSL
    private SSLServerSocketFactory sslServerSocketFactory;
    private SSLServerSocket sslServerSocket;
    private boolean useSSL = false;
    private String PKCS12_FILENAME = "";
    private String PKCS12_PASSWORD = "";

    // Constants that define the action code returned from web server
    public static int RECV_AUTO = 2;
    public static int RECV_MAN = 1;

    public enum SHARE_TYPE {
        ANDROID_P2P, ANDROID_WEB_CLIENT
    }

    // Paths in URI that are used to detect specific file sharing operations
    public static final String APPLIST_QUERY_PATTERN = "/query";
    public static final String APP_LAUNCH_PATTERN = "/launch";
    public static final String PAIR_PATTERN = "/pair";
    public static final String PAIR_CONFIRMATION_PATTERN = "/confirm";
    public static final String BROWSER_CLIENT_PATTERN = "/A";
    public static final String BROWSER_LONG_POLL_PATTERN = "/B";
    public static final String SHARE_PATTERN = "/Upload.";
    public static final String PLAYBACK_CONFIRMATION_PATTERN = "/notify";
    public static final String CAPTIVE_PORTAL_PATTERN = "/generate_204";

    /**
     * Static method that returns the previously created WebServer instance, or a newly instantiated one if there is no instance, or the prior
     * instance has been closed.
     */
    public synchronized static WebServer retrieveRunningInstance(Context cxt, NotificationManager nm, boolean useSSL)
            throws Exception {

        Log.d(TAG, "web svr retrieve singleton instance");

        // If there is no prior instance, or the prior instance's thread has
        // terminated, then construct a new instance
        if ((runningInstance != null)
                && (runningInstance == null || (runningInstance.getState() != Thread.State.TERMINATED))) {
            // An existing instance is reused unless its thread has terminated. A terminated Thread
            // cannot be started again, so it has to be replaced.
            Log.d(TAG, "web svr :runnning prev instance found ");
        } else {
            Log.d(TAG, "web svr : no valid prev instance. call constructor.");

            // The constructor overwrites the static context, notifyManager, httpService and
            // registry, which all instances share.
            runningInstance = new WebServer(cxt, nm, useSSL);
        }

        return runningInstance;
    }

    /**
     * Constructor.
     *
     * Calls a constructor for the Thread superclass, with a name for the thread.
     */
    public WebServer(Context cxt, NotificationManager nm, boolean useSSL) {
        super(SERVER_NAME);

        try {
            Log.d(TAG, " **************** webserver constructed");

            // === SSL ===
            this.useSSL = useSSL;
            if (this.useSSL == true) {
                // If loading the keystore fails, the error is only logged and
                // sslServerSocketFactory stays null.
                try {
                    SSLContext sslContext;
                    sslContext = SSLContext.getInstance("TLS");
                    KeyManagerFactory kmf = KeyManagerFactory
                            .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    KeyStore kStore = KeyStore.getInstance("PKCS12");
                    AssetFileDescriptor fd = cxt.getAssets().openFd(PKCS12_FILENAME);
                    InputStream kis = fd.createInputStream();

                    kStore.load(kis, PKCS12_PASSWORD.toCharArray());
                    kmf.init(kStore, PKCS12_PASSWORD.toCharArray());
                    sslContext.init(kmf.getKeyManagers(), null, null);
                    sslServerSocketFactory = sslContext.getServerSocketFactory();
                } catch (Exception e) {

                    Log.printStackTrace(TAG, e);
                }

            }

            setContext(cxt);
            setNotifyManager(nm);

            // Set up the HTTP protocol processor
            httpproc = new BasicHttpProcessor();
            httpContext = new BasicHttpContext();

            // Set protocol interceptors
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseServer());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseConnControl());
            // Alternative implementation of connection header:
            // force 'Connection: Close' on every response
            httpproc.addInterceptor(new ResposeCloseHeaderMod());

            // Set up the HTTP service
            httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());

            // Set up request handlers
            registry = new HttpRequestHandlerRegistry();
            WebAssetsHandler webAssetHandler = new WebAssetsHandler(cxt);
            // The /html/ assets handler is registered once here and never removed.
            registry.register(ASSETS_PATTERN, webAssetHandler);

            // Captive portal check requests are answered by a dedicated handler
            WebGenerate204Handler web204Handler = new WebGenerate204Handler(cxt);
            registry.register(CAPTIVE_PORTAL_PATTERN, web204Handler);

            httpService.setHandlerResolver(registry);

            Log.d(TAG, "WebServer construct finished");
        } catch (Exception e) {
            Log.printStackTrace(TAG, e);
        }
    }

    /**
     * Closes the listening socket and reports the death to the controller. serverSocket is cleared
     * even if closing or the callback throws.
     */
    void abandonShip() {
        try {
            // force server socket closure
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException closeEx) {
                    // squelch on exit
                    Log.d(TAG, "abandon ship Inner IOException in web server. " + closeEx.toString());
                    Log.printStackTrace(TAG, closeEx);
                }
            }

            WebServerController.callBackServerHasDied(lastMsg, false);

        }

        catch (Exception ex) {
            Log.printStackTrace(TAG, ex);
        } finally {
            serverSocket = null;
        }

    }

    /**
     * Override Thread.run. Method is overridden (and called internally) when thread is started.
     */
    @Override
    public void run() {
        // Thread.run does nothing here because no Runnable was passed to the constructor.
        super.run();

        // Without an address the server reports failure and returns before the try, so this path
        // does not clear runningInstance.
        if (serverAddress == null) {
            isRunning = false;
            lastMsg = "Server Failed to Start : server IP address is null";
            Log.d(TAG, "Server IP address is null. ");
            WebServerController.callBackServerHasDied(lastMsg, true);
            return;
        }

        Log.d(TAG, " **************** webserver run method, server IP=" + serverAddress.toString());

        InetAddress failAddr = null;
        // the listening socket this thread last bound; serverSocket may meanwhile be a newer server's
        ServerSocket ownSocket = null;
        isBoundToWildcard = false;
        serverSocket = null;
        try {

            // Handler registrations are reapplied from the flags at every start, so flags set
            // before the registry existed take effect here. Registering a pattern again replaces
            // the earlier handler.
            if (receivingEnabled == false) {
                // de-register patterns for
                // 1. Native Android, PC-mediated file sync
                // 2. Web Browser sharing approach
                Log.d(TAG, "unregister patterns");
                registry.unregister(SHARE_PATTERN + "*");
                registry.unregister(BROWSER_CLIENT_PATTERN + "*");
                registry.unregister(BROWSER_LONG_POLL_PATTERN + "*");

            } else {
                // register patterns .
                Log.d(TAG, "Register patterns");
                registry.register(SHARE_PATTERN + "*", new WebSharingHandler(context, notifyManager, SHARE_TYPE.ANDROID_P2P));

                registry.register(BROWSER_CLIENT_PATTERN + "*", new WebSharingHandler(context, notifyManager,
                        SHARE_TYPE.ANDROID_WEB_CLIENT));
                registry.register(BROWSER_LONG_POLL_PATTERN + "*", new WebLongPollHandler(context, notifyManager,
                        SHARE_TYPE.ANDROID_WEB_CLIENT));

            }

            // register/de-register app launch handler
            // De-registered handlers will return 404
            if (appLaunchEnabled == false) {
                registry.unregister(APPLIST_QUERY_PATTERN + "*");
                registry.unregister(APP_LAUNCH_PATTERN + "*");

                Log.d(TAG, " Air Launch is NOT enabled. unregister patterns. ");
            } else {
                registry.register(APP_LAUNCH_PATTERN + "*", new LaunchHandler(context));

                Log.d(TAG, " Air Launch IS enabled. register patterns. ");
            }

            Log.d(TAG, "\n\nwebserver begins running pairing=" + pairingEnabled + ", receving=" + receivingEnabled + ",pairconfirm="
                    + pairingConfirmationEnabled);

            if (useSSL == true) {
                try {
                    // The TLS socket always listens on 8080, not on serverPort, and is never
                    // assigned to serverSocket.
                    ownSocket = sslServerSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(8080);
                    sslServerSocket.setReuseAddress(true);
                } catch (Exception e) {
                    Log.d(TAG, "Error: " + e);
                    // The server has not started: like a failed bind, the death is reported before
                    // returning. The finally block still clears runningInstance.
                    isRunning = false;
                    lastMsg = "Server Failed to Start :" + e.toString();
                    WebServerController.callBackServerHasDied(lastMsg, false);
                    return;
                }
            } else {
                // A null bind address means all local addresses. The backlog holds at most 3
                // pending connections.
                serverSocket = ownSocket = new ServerSocket(serverPort, 3, null);
                serverSocket.setReuseAddress(true); // TCP is allowed to re bind
                // to previous local IP_Port
                // when it might normally be
                // disallowed
            }

            if (serverSocket == null && sslServerSocket == null) {
                isRunning = false;
            }

            // startThread sets isRunning before the thread starts, and stopThread clears it. The
            // loop only ends through that flag or through a break after a failed rebind.
            while (isRunning) {

                if (useSSL == false) {
                    Log.d(TAG, "serverSocket accept begins on IP " + serverSocket.getInetAddress().getHostAddress());
                }

                // blocks on socket open. Awakened to close...
                Socket socket = null;

                try {
                    if (useSSL == true) {
                        socket = sslServerSocket.accept();
                    } else {
                        // Closing serverSocket from another thread makes this throw a
                        // SocketException, handled by the first catch below. Any other IOException
                        // lands in the second catch.
                        socket = serverSocket.accept();
                        Log.d(TAG, "incoming socket ; server ip=" + socket.getLocalAddress().toString() + ", dest IP="
                                + socket.getInetAddress().toString());
                    }

                    DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                    conn.bind(socket, new BasicHttpParams());
                    Log.d(TAG, "\nhttp request receved; creating worker thread");
                    // Start worker thread
                    Thread t = new WorkerThread(this, httpService, conn);
                    // Workers are daemon threads, so open connections do not keep the JVM from
                    // exiting.
                    t.setDaemon(true);
                    t.start();
                } catch (SocketException socketEx) {
                    // may have had network change event
                    // retrieve new local address on semaphore trigger

                    if (triggerRestart) {
                        // Requested restart: rebind to the best network address. If that bind
                        // fails, fall back to all local addresses and leave triggerRestart set. If
                        // the wildcard bind fails too, the loop ends.
                        lastMsg = "1Wifi network change has occurred; moving from 0.0.0." + "0 " + " to ";

                        Log.d(TAG, "1Wifi network change has occurred; moving from 0.0.0." + "0 " + " to ");

                        try {
                            failAddr = serverAddress = CommsUtil.bestAddr.getInetAddress();
                            serverSocket = ownSocket = new ServerSocket(serverPort, 3, serverAddress);
                            serverSocket.setReuseAddress(true); // TCP is
                            // allowed to
                            // re bind to
                            // previous
                            // local
                            // IP_Port
                            // when it
                            // might
                            // normally
                            // be
                            // disallowed

                            triggerRestart = false;
                            isBoundToWildcard = false;

                        } catch (Exception bindEx) {

                            // bind to wildcard; stop serving if that fails too
                            try {
                                serverSocket = ownSocket = new ServerSocket(serverPort, 3, null);
                                serverSocket.setReuseAddress(true); // TCP is allowed
                                // to re bind to
                                // previous local
                                // IP_Port when it
                                // might normally
                                // be disallowed

                                isBoundToWildcard = true;
                                triggerRestart = true;
                            } catch (Exception wildcardEx) {
                                break;
                            }
                            failAddr = null;

                        }

                    } else {
                        // Reached after stopThread closed the socket. A wildcard socket is opened
                        // anyway, but isRunning is false by then, so the loop exits at its next
                        // check and the socket is closed after the loop.
                        lastMsg = "Wifi network change has occurred; can no longer accept sockets on IP "
                                + serverAddress.toString();
                        Log.d(TAG, lastMsg);

                        // bind to wildcard; stop serving if that fails
                        try {
                            serverSocket = ownSocket = new ServerSocket(serverPort, 3, null);
                            serverSocket.setReuseAddress(true); // TCP is allowed
                            // to re bind to
                            // previous local
                            // IP_Port when it
                            // might normally
                            // be disallowed

                            isBoundToWildcard = true;
                        } catch (Exception wildcardEx) {
                            break;
                        }
                        failAddr = null;
                    }
                } catch (IOException ioEx) {
                    // socket probably closed from inside stack
                    // (network change semaphore set)
                    if (isRunning == true && triggerRestart == false) {

                        // this is real IO problem
                        lastMsg = "Client Request error : " + ioEx.toString();
                        // No restart was requested, so this is treated as a failed client request
                        // and the loop keeps accepting.
                        Log.printStackTrace(TAG, ioEx);
                    } else if (triggerRestart && isRunning == true) {
                        // server IP address changed with no intervening close
                        // of serverSocket.
                        // Bind to new server IP address
                        lastMsg = "2Wifi network change has occurred; moving from 0.0.0." + "0 " + " to "
                                + (CommsUtil.bestAddr == null ? null : CommsUtil.bestAddr.getInetAddress());
                        Log.d(TAG, lastMsg);

                        try {
                            // If no best address is known yet, the interface lookup runs before
                            // the address is read. Any failure in this rebind ends the loop.
                            if (CommsUtil.bestAddr == null) {
                                CommsUtil.getBestNetworkInterface(context);
                            }

                            failAddr = serverAddress = CommsUtil.bestAddr.getInetAddress();
                            serverSocket = ownSocket = new ServerSocket(serverPort, 3, serverAddress);
                            serverSocket.setReuseAddress(true); // TCP is
                            // allowed
                            // to re bind
                            // to
                            // previous
                            // local
                            // IP_Port
                            // when it
                            // might
                            // normally
                            // be
                            // disallowed

                            triggerRestart = false;
                            isBoundToWildcard = false;

                        } catch (Exception e) {
                            // rebind failed; stop serving
                            break;
                        }

                    }
                }

            }// end while

            // A socket this thread bound during the last catch pass may still be open, so it is
            // closed here before the death is reported. A newer server's socket is left alone.
            if ((ownSocket != null) && !(ownSocket.isClosed())) {
                ownSocket.close();
            }
            if (serverSocket == ownSocket) {
                serverSocket = null;
            }

            Log.d(TAG, " **************** webserver run method exiting");

            // Notify controller that server thread has died
            WebServerController.callBackServerHasDied(lastMsg, true);

        } catch (BindException ioException) {

            // BindException must be caught before SocketException, and SocketException before
            // IOException, since each extends the next.
            isRunning = false;
            lastMsg = "Server Failed to Start :" + ioException.toString();
            if (failAddr == null) {
                Log.d(TAG, "BindException in web server. Cannot bind to null server address");
            } else {
                Log.d(TAG, "BindException in web server. Cannot bind to " + failAddr.toString() + ".  " + ioException.toString());
            }

            // TODO : this may, exceptionally, kill singleton service
            Log.printStackTrace(TAG, ioException);

            try {
                triggerRestart = false;
                isBoundToWildcard = false;
                abandonShip();
            } catch (Exception closeEx) {

                abandonShip();

            }

        } catch (SocketException socketException) {

            isRunning = false;
            Log.printStackTrace(TAG, socketException);
            lastMsg = "Server SocketException :" + socketException.toString();
            Log.d(TAG, "SocketException in web server. " + socketException.toString());

            abandonShip();

        } catch (IOException ioException) {

            isRunning = false;

            Log.printStackTrace(TAG, ioException);
            lastMsg = "Server Failed to Start :" + ioException.toString();
            Log.d(TAG, "IOException in web server. " + ioException.toString());

            WebServerController.callBackServerHasDied(lastMsg, false);

        } catch (NullPointerException npException) {

            isRunning = false;
            Log.printStackTrace(TAG, npException);
            lastMsg = "NullPtrException :" + npException.toString();
            Log.d(TAG, "NullPtrException in web server. " + npException.toString());

            abandonShip();

        } finally {
            // Clearing the singleton lets retrieveRunningInstance build a fresh server on every
            // path out of the try block, including the early return after a TLS socket failure. A
            // newer server that has already taken the singleton keeps it.
            synchronized (WebServer.class) { if (runningInstance == this) runningInstance = null; }

        }
    }

    /**
     * Returns if already running, so start() is not called twice on the same thread.
     */
    synchronized public void startThread() {
        if (isRunning == true) {
            return;
        }

        // isRunning must be true before start() because the accept loop in run checks it.
        isRunning = true;

        Log.d(TAG, " thread state=  " + super.getState());

        if (!super.isAlive() && !super.isInterrupted()) {

            // WARNING
            // Repeated start calls will cause IllegalThreadStateException

            super.start();

        }
    }

    /**
     * The flag must be set before the socket is closed. Closing it makes the blocked accept() in
     * run throw, and that catch reads triggerRestart to decide whether to rebind to
     * CommsUtil.bestAddr instead of only falling back to all local addresses.
     */
    synchronized public static void setTriggerRestart() {

        triggerRestart = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.printStackTrace(TAG, e);
        }
    }

    /**
     * Closing the socket unblocks accept() in run. With triggerRestart false, the loop then sees
     * isRunning false and exits. Clearing runningInstance here means the next
     * retrieveRunningInstance call builds a new server, even while this thread is still winding
     * down.
     */
    synchronized public static void stopThread() {
        Log.d(TAG, "webserver stop thread");

        isRunning = false;
        runningInstance = null;

        // need close serverSocket to unblock 'accept()' that
        // is blocking in 'run'
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.printStackTrace(TAG, e);
        }
    }


    /**
     * Accept notification manager
     */
    public void setNotifyManager(NotificationManager nm) {
        notifyManager = nm;
    }


    /**
     * Accept context
     */
    public void setContext(Context cxt) {
        context = cxt;
    }

    /**
     * Return context
     */
    public Context getContext() {
        return context;
    }


    /**
     * Accept configured port
     */
    public static void setServerPort(int port) {
        serverPort = port;
    }

    /**
     * Return server address
     */
    public static InetAddress getServerAddress() {
        return serverAddress;
    }

    /**
     * Accept server address
     *
     * @return address changed
     * @throws UnknownHostException
     */
    public static boolean setServerAddress(String strIPAddr) throws UnknownHostException {

        // An address equal to the current one returns false and leaves the server running. The
        // first address ever set always counts as a change. getByName parses literal addresses and
        // resolves host names.
        if ((serverAddress != null) && (serverAddress == null || InetAddress.getByName(strIPAddr).equals(serverAddress))) {
            Log.d(TAG, "server address appears unchanged :" + strIPAddr);
            serverAddress = InetAddress.getByName(strIPAddr);
            return false;
        }

        Log.d(TAG, " === AirShare Server address changes from " + serverAddress + " to  " + strIPAddr);

        // The new address is stored before stopThread, so the next run sees it.
        serverAddress = InetAddress.getByName(strIPAddr);

        // force shutdown of web server, if address has changed.
        stopThread();

        return true;
    }


    /**
     * Accept receiving enabled configuration
     */
    public static void setReceivingEnabled(boolean enabled) {

        receivingEnabled = enabled;

        Log.d(TAG, "WebServer receiving  is " + receivingEnabled);

        // Before the first WebServer exists the registry is null. The flag is still stored, and
        // run applies it when the server starts.
        if (registry != null) {
            if (receivingEnabled == false) {
                // de-register patterns for file uploads;
                // will send 404 to those requests
                registry.unregister(SHARE_PATTERN + "*");
                registry.unregister(BROWSER_CLIENT_PATTERN + "*");
                registry.unregister(BROWSER_LONG_POLL_PATTERN + "*");

            } else {
                // register patterns for file uploads
                registry.register(SHARE_PATTERN + "*", new WebSharingHandler(context, notifyManager, SHARE_TYPE.ANDROID_P2P));
                registry.register(BROWSER_CLIENT_PATTERN + "*", new WebSharingHandler(context, notifyManager,
                        SHARE_TYPE.ANDROID_WEB_CLIENT));
                registry.register(BROWSER_LONG_POLL_PATTERN + "*", new WebLongPollHandler(context, notifyManager,
                        SHARE_TYPE.ANDROID_WEB_CLIENT));
            }
        }
        // TODO: flag may need to be picked up on command to list handlers
    }

    /**
     * Accept air launch enabled configuration
     */
    public static void setAppLaunchEnabled(boolean enabled) {
        appLaunchEnabled = enabled;

        // Same rule as receiving: with no registry yet, only the flag is kept until run applies
        // it.
        if (registry != null) {
            if (appLaunchEnabled == false) {
                // de-register patterns for air launch endpoints
                // will send 404 to those requests
                registry.unregister(APPLIST_QUERY_PATTERN + "*");
                registry.unregister(APP_LAUNCH_PATTERN + "*");

            } else {
                // register pattern for app launch
                registry.register(APP_LAUNCH_PATTERN + "*", new LaunchHandler(context));
            }
        }
    }


    /**
     * Accept pairing enabled configuration
     */
    public static void setPairingEnabled(boolean enabled) {
        pairingEnabled = enabled;

        Log.d(TAG, "WebServer pairing is " + pairingEnabled);
    }


    /**
     * Accept pairing confirmation enabled configuration
     */
    public static void setPairingConfirmationEnabled(boolean enabled) {
        pairingConfirmationEnabled = enabled;

        Log.d(TAG, "WebServer confirmpairing is " + pairingConfirmationEnabled);
    }

    class WorkerThread extends Thread {

        private final HttpService httpservice;
        private final HttpServerConnection conn;
        private final WebServer server;

        public WorkerThread(final WebServer server, final HttpService httpservice, final HttpServerConnection conn) {
            super();
            this.httpservice = httpservice;
            this.conn = conn;
            this.server = server;
        }

        @Override
        public void run() {
            Log.d(TAG, "New connection worker thread");
            try {

                // Android thread priorities are niceness values, so -10 raises this thread above
                // the default of 0.
                Process.setThreadPriority(-10);

                HttpContext context = new BasicHttpContext(null);

                Log.d(TAG, "thread prior = " + Process.getThreadPriority(Process.myTid()));

                // Because every response carries Connection: Close, a connection usually serves
                // one request, then closes and ends this loop.
                while (!Thread.interrupted() && this.conn.isOpen()) {
                    Log.d(TAG, "handleRequest WebServer=" + httpservice.hashCode() + ",");
                    this.httpservice.handleRequest(this.conn, context);

                }

            } catch (ConnectionClosedException ex) {
                Log.e(TAG, "Client closed connection");
            } catch (IOException ex) {
                Log.e(TAG, "I/O error: " + ex.toString());
            } catch (HttpException ex) {
                Log.printStackTrace(TAG, ex);
                Log.e(TAG, "Unrecoverable HTTP protocol violation: " + ex.toString());
            } catch (Exception ex) {
                Log.printStackTrace(TAG, ex);
                Log.e(TAG, ex.toString());
            } finally {
                // The connection is shut down whatever the outcome, including protocol errors and
                // client disconnects.
                try {
                    this.conn.shutdown();
                } catch (IOException ignore) {
                }
            }
            Log.d(TAG, "finished worker connection thread");
        }

    }

    // if no "Close" header in response, add it
    class ResposeCloseHeaderMod implements HttpResponseInterceptor {
        /**
         * Any Connection value other than Close, such as Keep-Alive, is overwritten. Close in any
         * letter case is left as it is.
         */
        @Override
        public void process(final HttpResponse r, HttpContext context) throws HttpException, IOException {
            // get "Connection" header that is destined for browser
            Header conhead = r.getFirstHeader("Connection");
            // if no value, or no Close, set value
            if (conhead == null) {
                r.setHeader("Connection", "Close");
            } else if ("Close".equalsIgnoreCase(conhead.getValue())) {
                // already set. do nothing
            } else {
                // bad value. reset to 'close'
                r.setHeader("Connection", "Close");
            }
        }
    } // ResponseCloseHeaderMod

}
