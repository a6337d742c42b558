package prirotra.com.crittercam.util;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.server.WebServer;
import prirotra.com.crittercam.server.WebServerController;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** Helpful utilities for various device actions */
public class CommsUtil {
    private static final String TAG = "CommsUtil";


    public static final String IPV4_PATTERN =
            "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";

    /**
     * Only lowercase and the full eight groups are matched. "fe80:0:0:0:0:0:0:1" matches, but the
     * compressed form "fe80::1" does not.
     */
    public static final String IPV6_PATTERN =
            "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";

    /**
     * quickly tells if device is likely to rarely run on battery.
     *
     * Since androiod doesn't explicitly say "yes this device needs to be plugged in to work" or not
     * this hack tries to see if the device is plugged in at the time, if it has attached
     * ehternet or if the device hosts a TV style user interface.
     *
     * @param context the context.
     * @return boolean
     */
    public static boolean isHardWiredDevice(Context context) {
        if (context == null)
            return false;

        int plugInStatus = -1;
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything. If that is not allowed from this context, the status stays -1
            // and only ethernet or TV mode can make the result true.
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            plugInStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        catch (ReceiverCallNotAllowedException onetime) {
        }
        catch (NullPointerException nolibs) {
            // no battery status available, treat the device as plugged in
            plugInStatus = BatteryManager.BATTERY_PLUGGED_AC;
        }

        boolean hasEthernet = isEthernetConnected(context);
        boolean isAndroidTv = isAndroidTVDevice(context);

        Log.d(TAG, "Battery plugged status is " + plugInStatus + ", ethernet status is "+hasEthernet+", TV status is " +
                isAndroidTv);

        boolean isWireConnected = plugInStatus == BatteryManager.BATTERY_PLUGGED_AC || plugInStatus == BatteryManager.BATTERY_PLUGGED_USB;


        // Wireless charging counts as wired only on API levels above JELLY_BEAN_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isWireConnected = isWireConnected || plugInStatus ==  BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }

        return isWireConnected || hasEthernet || isAndroidTv;
    }

    /**
     * These statics are written by getBestNetworkInterface, which findNetworkInterfaceAsync runs
     * on its own thread, so readers on other threads see the values of the last completed (or
     * in-progress) search.
     */
    public static boolean addrIsWifiDirect = false;
    public static boolean isHostingHotspot = false;
    public static  boolean addrIsEthernet = false;
    public static boolean VPNDetected = false;
    public static MyIpAddr bestAddr = null;

    public static MyIpAddr p2pOwnerIP = null;
    public static boolean isP2PGroupOwner = false;

    public static MyIpAddr getBestNetworkInterface(Context context) throws Exception  {
        // These flags describe only the most recent search. isHostingHotspot(Context) and
        // isWifiDirectConnected() report whatever this call last left in them.
        isHostingHotspot = false;
        addrIsWifiDirect = false;
        addrIsEthernet = false;
        MyIpAddr lowlevelWifiAddr = null;
        if (isWifiConnected(context)) {
            lowlevelWifiAddr = CommsUtil.getLocalWifiIpAddress(context);
            lowlevelWifiAddr.setWifiAddr(true);
        }


        Enumeration<NetworkInterface> netInterfaces = null;
        try {
            netInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            throw new Exception("problem getting net interfaces."+e.getMessage(),e);
        }

        try {
            // VPNDetected is set by any "tun" interface, including ones that are skipped below for
            // other reasons.
            VPNDetected=false;
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface netInterf = netInterfaces.nextElement();

                Enumeration<InetAddress> addresses = netInterf.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    String nicName = netInterf.getName();
                    Log.d(TAG, "  === Found NI named "+nicName + ", with IP "+addr.toString());
                    if (nicName != null && nicName.startsWith("tun"))
                        VPNDetected = true;



                    // ignore the local host address
                    if (addr.equals(InetAddress.getLocalHost()))
                        continue;

                    // ignore IPv6 addresses
                    if (addr.getHostAddress().contains(":"))
                        continue;

                    // ignore Nic's that don't seem to be gateway interfaces
                    if ( nicName == null || !(nicName.startsWith("eth") || nicName.startsWith("wlan") || nicName.startsWith("p2p")))
                        continue;

                    String hostName = addr.getHostName();
                    if (hostName==null)
                        hostName=addr.getHostAddress();

                    // prioritize our confirmed wifi address first
                    if ( lowlevelWifiAddr != null && addr.getHostAddress().equalsIgnoreCase(lowlevelWifiAddr.getStringIpAddr()) ) {
                        lowlevelWifiAddr.setNetworkInterface(netInterf);
                        lowlevelWifiAddr.setCompositeHostName(getDeviceName(context)+" @ "+hostName);
                        bestAddr = lowlevelWifiAddr;
                        continue;
                    }

                    // with a confirmed wifi address, other interfaces are only taken on TV devices
                    if (lowlevelWifiAddr != null && !isAndroidTVDevice(context))
                        continue;

                    MyIpAddr newAddr = new MyIpAddr(addr.getHostAddress());
                    newAddr.setWifiAddr(false);
                    newAddr.setNetworkInterface(netInterf);
                    newAddr.setCompositeHostName(getDeviceName(context)+" @ "+hostName);
                    bestAddr = newAddr;
                    // From here on this address is what later addresses are compared against, so
                    // on a non-TV device the first accepted address is kept and later ones are
                    // skipped; on a TV device each later accepted address replaces it.
                    lowlevelWifiAddr = newAddr;

                    if ( nicName.contains("p2p") )
                        addrIsWifiDirect = true;
                    else
                        addrIsWifiDirect = false;

                    if ( nicName.contains("eth") )
                        addrIsEthernet = true;

                    // an address on a "wlan" interface that is not the confirmed wifi address
                    // is taken to mean this device is hosting a hotspot
                    if ( nicName.startsWith("wlan")) {
                        isHostingHotspot = true;
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // if all else fails, this is better than null
        if ( lowlevelWifiAddr == null) {
            lowlevelWifiAddr = new MyIpAddr("0.0.0.0");
        }
        // a confirmed wifi address that no interface carries is still the best one
        bestAddr = lowlevelWifiAddr;


        return lowlevelWifiAddr;
    }


    /**
     * Retrieves the local Wifi IP address,
     * returns null if it can't be read
     *
     * @return The local Wifi Ip Address, or null
     */
    public static MyIpAddr getLocalWifiIpAddress(Context context) {
        try  {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE) ;
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            int ipAddress = wifiInfo.getIpAddress();
            return new MyIpAddr(ipAddress);
        } catch (Exception ex)  {
            Log.e(TAG, ex.toString());
        }

        return null;
    }


    /**
     * checks to see if connected to WIFI
     *
     * @param context
     * @return the answer
     */
    public static boolean isWifiConnected(Context context) {
        if (context==null)
            return false;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm==null)
            return false;

        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info==null)
            return false;

        return info.isConnected();
    }

    /**
     * checks to see if connected to ethernet
     *
     * @param context
     * @return the answer
     */
    public static boolean isEthernetConnected(Context context) {
        if (context==null)
            return false;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm==null)
            return false;

        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if (info==null) {
            // try another API call
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getTypeName() != null && cm.getActiveNetworkInfo().getTypeName().startsWith("Ethernet"))
                return true;
            else
                return false;
        }

        return info.isConnected();
    }

    /**
     * checks to see if we are hosting a wireless hotspot: not connected to wifi,
     * a hotspot address was found and the web server is running.
     *
     * @param context
     * @return the answer
     */
    public static boolean isHostingHotspot(Context context) {
        if (context==null)
            return false;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm==null)
            return false;

        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info==null)
            return false;

        if (info.isConnected())
            return false;

        // This relies on the flag left by the last getBestNetworkInterface call, so it is false
        // until a search has run.
        return isHostingHotspot && WebServer.isRunning;
    }

    /**
     * Returns true when the best address found is on a Wi-Fi Direct (p2p) interface
     * @return Returns true when the best address is a Wi-Fi Direct one.
     */
    public static boolean isWifiDirectConnected() {
        return addrIsWifiDirect;
    }

    /**
     * Returns true when a "tun" interface was seen during the last interface search
     */
    public static boolean isVPNConnected(Context context) {
        return VPNDetected;
    }

    /**
     * checks to see if the active network is a mobile data connection
     *
     * @param context
     * @return the answer
     */
    public static boolean isDataConnected(Context context) {
        if (context==null)
            return false;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm==null)
            return false;

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info==null)
            return false;

        // Only the active network is checked, so mobile data sitting behind an active Wi-Fi
        // connection gives false.
        return info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Gets the Gateway address of your LAN.
     *
     * @param context the Application context, so we cna get a WifiManager
     * @return the gateway IP address reported by DHCP, or null on failure
     */
    public static InetAddress getGatewayAddress(Context context) {
        InetAddress gatewayAddr = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // DhcpInfo.gateway is a packed int. Any failure along the way returns null.
            MyIpAddr addr = new MyIpAddr(dhcpInfo.gateway);
            Log.d(TAG, "gateway IP = "+addr.toString());

            gatewayAddr = addr.getInetAddress();
        } catch (Exception ex)  {
            Log.e(TAG, ex.toString());
        }

        return gatewayAddr;
    }


    /**
     * Check to see if this device IS an amazon fire or other amazon device
     *
     * @return true if this is amazon.
     */
    public static boolean isAmazonDevice(Context context) {
        // An exact, case-sensitive match on the manufacturer string.
        if (Build.MANUFACTURER.equals("Amazon"))
            return true;
        else
            return false;
    }

    /**
     * Reads to end of stream and leaves closing the stream to the caller.
     */
    public static String inputStreamToUTF8String(InputStream is) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }


    /**
     * Returns all available addresses.
     */
    public static Set<InetAddress> getLocalAddresses() {
        Set<InetAddress> set = new HashSet<InetAddress>();
        Enumeration<NetworkInterface> netInterfaces = null;
        try {
            netInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            Log.d(TAG, "getNetworkInterfaces(): " + e.getMessage(), e);
            // null means the interfaces could not be listed, which is different from an empty set.
            return null;
        }
        while (netInterfaces.hasMoreElements()) {
            NetworkInterface netInterf = netInterfaces.nextElement();
            Enumeration<InetAddress> addresses = netInterf.getInetAddresses();
            while (addresses.hasMoreElements()) {
                set.add(addresses.nextElement());
            }
        }

        return set;
    }


    /**
     * Helper to fetch a system service as a WifiManager.
     *
     * @param name the service name
     * @param context your activity/application context
     */
    static public WifiManager getSystemService(String name, Context context) {
        // name must be a service that returns a WifiManager, or the cast throws
        // ClassCastException.
        return (WifiManager)context.getSystemService(name);
    }


    /**
     * Sends a bare request to the server at the given address on a background thread.
     *
     * @param ipAddress
     * @param port
     */
    static public void putFinalBulletInServer(String ipAddress, int port){
        // FinalBullet is an inner, non-static class, so it needs a throwaway CommsUtil instance.
        // The call returns at once and the request is sent on the new thread.
        Thread tPingAndDie=new Thread(new CommsUtil().new FinalBullet(ipAddress,port));
        try {

            tPingAndDie.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class FinalBullet implements Runnable {

        String ipAddress;
        int port;

        public FinalBullet(String ipAddress, int port)  {
            this.ipAddress=ipAddress;
            this.port=port;
        }

        @Override
        public void run() {
            // connect with a timeout and send a bare GET to the server
            if (ipAddress==null)
                return;
            try {
                Socket sock = new Socket();
                SocketAddress sockAddr = new InetSocketAddress(ipAddress, port);
                // The connect times out after 2000 ms. A refused connection is ignored silently
                // because no server is listening.
                sock.connect(sockAddr, 2000);
                final OutputStream os = sock.getOutputStream();
                // Only this fixed request is sent. No response is read before the socket closes.
                os.write("GET \n\n\n".getBytes()); os.flush();
                sock.close();
            } catch (ConnectException ign) {
            } catch (IOException ign) {
                ign.printStackTrace();
            }
        }
    }


    static public boolean isAndroidTVDevice(Context context) {
        if (((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()
                == Configuration.UI_MODE_TYPE_TELEVISION) {
            Log.d(TAG, "Running on Android TV");
            return true;
        } else {
            return false;
        }
    }

    static public boolean isAmazonTVDevice(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature("amazon.hardware.fire_tv")) {
            return true;
        } else {
            return false;
        }
    }

    static public boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return true;
        // FEATURE_CAMERA can be absent on devices that still have cameras, so the counted cameras
        // decide.
        return  (Camera.getNumberOfCameras() > 0);
    }

    static public boolean hasRearCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            int numCams = Camera.getNumberOfCameras();
            // With a front camera present, a rear one is assumed only when more than one camera
            // exists. Without the front feature, the camera feature alone counts as rear.
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) && numCams > 1)
                return true;
            else if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) && numCams <= 1)
                return false;
            return true;
        }
        return false;
    }

    /**
     * Get Device Name
     *
     * @return String
     */
    static public String getDeviceName(Context context) {
        // first check if user set a name for us
        SharedPreferences preferences = context.getSharedPreferences("prirotra.com.crittercam_preferences",
                                                                     Context.MODE_PRIVATE);
        // A user-set "deviceName" preference overrides the build name, even when it is empty.
        String alterName = preferences.getString("deviceName", null);
        if (alterName != null)
            return alterName;

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. For example, manufacturer "Google" with model "Pixel"
        // gives "Google Pixel", while model "Google Pixel" is returned as is.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Only the first character is upper-cased, and null or empty becomes "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    } // capitalize()


    /**
     * Creates a PNG image of a QR code for the given string
     *
     * @param strToEncode
     * @param destFile
     * @return true if the image was written
     * @throws WriterException
     */
    public static boolean generateQrImage(String strToEncode, String destFile) throws WriterException {
        FileOutputStream out = null;
        boolean written = false;
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // Error correction level M and a quiet zone of 3 modules. The encoder scales the code
            // to fit 540x540, so the matrix width may differ slightly from 540.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 3);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(strToEncode, BarcodeFormat.QR_CODE, 540, 540, hints);

            int width = bitMatrix.getWidth();
            // QR matrices are square, so the width is used for both sides.
            int height = width;
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < height; x++){
                for (int y = 0; y < width; y++){
                    bmp.setPixel(y, x, bitMatrix.get(x,y) ? Color.BLACK: Color.WHITE);
                }
            }

            File destFileHandle = new File(destFile);
            // The old file is deleted before writing, so if encoding succeeds but writing fails,
            // no file is left.
            if (destFileHandle.exists())
                destFileHandle.delete();

            out = new FileOutputStream(destFileHandle);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            written = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null){
                try{
                    out.close();
                } catch(IOException e) {
                    e.printStackTrace();
                    // A close failure makes the result false even if the PNG was already
                    // compressed into the stream.
                    return false;
                }
            }
        }

        return written;
    }


    /**
     * Run this to get the QR code image once, caution don't call this from the UI thread.
     *
     * @param urlStr
     * @param destFile
     */
    public static void retrieveQRImage(String urlStr, String destFile) {
        try {
            Thread getQRImage=new Thread(new CommsUtil().new RetrieveQRThread(urlStr,destFile));
            try {
                getQRImage.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // wait up to about 2 seconds for the download
            int sleeping=0;
            // The wait is 20 polls of 100 ms, so about 2 s. The method then returns even if the
            // download thread is still running, and that thread may go on to write destFile later.
            while (getQRImage.isAlive() && sleeping < 20) {
                sleeping++;
                try {
                    // An interrupt is logged and does not end the wait. The poll count still
                    // limits the wait to 20 rounds.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads the content at a URL into a file. (Blocking, called from another thread)
     **/
    public class RetrieveQRThread implements Runnable {

        String url=null;
        String destFile=null;
        public boolean complete=false;

        public RetrieveQRThread(String url, String destFile) {
            this.url=url;
            this.destFile=destFile;

        }

        public void run() {
            HttpParams httpParams = new BasicHttpParams();
            // Connect and read timeouts are 5000 ms each, which is longer than the roughly 2 s
            // retrieveQRImage waits.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);

            HttpClient httpclient = new DefaultHttpClient(httpParams);

            try {
                URI inUrl = new URL(url).toURI();

                HttpGet request = new HttpGet(inUrl);
                HttpResponse     response = null;

                response = httpclient.execute(request);
                HttpEntity httpEntity=response.getEntity();
                // BufferedHttpEntity reads the whole response body into memory, so the length
                // check below sees a known size.
                BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(httpEntity);
                if (bufferedHttpEntity.getContentLength() >= 0) {
                    InputStream is = bufferedHttpEntity.getContent();

                    File file = new File(destFile);
                    // Any existing file is deleted only after a response arrives. A failed request
                    // therefore leaves the old file in place.
                    if (file.exists())
                        file.delete();

                    OutputStream output = new FileOutputStream(file);

                    int numOfBytes = 0;
                    byte[] bytes = new byte[1024];
                    while ((numOfBytes = is.read(bytes)) > 0) {
                        output.write(bytes, 0, numOfBytes);
                    }

                    output.flush();
                    output.close();

                    is.close();
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            // complete is set after failures too, so it means only that the attempt has finished,
            // not that the file was written.
            complete=true;
            return;
        }
    }

    /**
     * Finds the best network interface on a background thread and passes its
     * address to controller.callBackWithIpAddr().
     *
     * @param context
     * @param controller
     */
    static public void findNetworkInterfaceAsync(Context context, WebServerController controller) {
        Thread t = new Thread(new CommsUtil().new BestNetInterfaceFinder(context, controller));
        try {
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    class BestNetInterfaceFinder implements Runnable {
        Context context = null;
        WebServerController controller = null;

        public BestNetInterfaceFinder(Context context, WebServerController controller) {
            this.context = context;
            this.controller = controller;
        }

        public void run() {
            try {
                // If the search or the callback throws, the exception is only printed. In that
                // case the controller is not called with an address.
                controller.callBackWithIpAddr(getBestNetworkInterface(context));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    static public String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The locale's country is also the fallback when there is no TelephonyManager.
            String localeCountry=  context.getResources().getConfiguration().locale.getCountry();
            if (tm == null)
                return localeCountry.toUpperCase(Locale.US);
            // The order is SIM country, then network country (skipped on CDMA), then the locale's
            // country. Only two-character codes are accepted from telephony. Any exception gives
            // null.
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toUpperCase(Locale.US);
            }
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is not used on CDMA phones
                final String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
            return localeCountry.toUpperCase(Locale.US);
        }
        catch (Exception e) {
            return null;
        }
    }

    static public String getUserLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.US);
    }


    /**
     * Gets the system MAC address of a client who you have communicated with,
     * can be used to check if you have previously talked to the client
     * @param ipAddress the address of the client we want to look up the MAC address
     * @return MAC address or null
     */
    public static String getMacFromArpCache(String ipAddress) {
        if (ipAddress == null)
            return null;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // /proc/net/arp columns are IP address, HW type, Flags, HW address, and so on,
                // split on runs of spaces. Index 3 is the MAC. The header line never matches
                // because its first token is not an IP address.
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4 && ipAddress.equals(splitted[0])) { //correct IP
                    String mac = splitted[3];
                    if (mac.matches("..:..:..:..:..:..")) //good mac address
                    {
                        return mac;
                    }
                    // Only the first line for this IP is considered. If its MAC field is not in
                    // the six-pair colon form, the result is null without looking further.
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * checks to see if Google Play services are available on this device,
     * showing the error dialog when the problem can be resolved by the user.
     *
     * @param act the application parent activity
     * @return true if service is available and implemented correctly
     */
    public  static boolean isGooglePlayServicesAvailable(Activity act) {
        try {
            final GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            final int resultCode = instance.isGooglePlayServicesAvailable(act);
            if (ConnectionResult.SUCCESS == resultCode) {
                return true;
            } else {
                if (instance.isUserResolvableError(resultCode)) {
                    // 2404 is the request code the dialog's result comes back with, in the
                    // activity's onActivityResult. Showing the dialog needs the activity's UI
                    // thread.
                    instance.getErrorDialog(act, resultCode, 2404).show();
                }

                return false;
            }
        }
        // ignore logging these exceptions
        catch (Exception e) {
            return false;
        }
    }


    /**
     * bad code for when you have not called "URLConnection.guessContentTypeFromName(filename)"
     * or that failed
     *
     * @param urlParam the URL/URI/filepath/bufferpath arg
     * @return the string/enum of MIME type
     */
    public static String guessTypeByExt(String urlParam) {
        // The lookahead splits only at the last dot, because the text after it must contain no
        // dot. For example, "a.b.mp4" becomes ["a.b", "mp4"]. A name with no dot, or one ending in
        // a dot, gives one element and so null.
        Pattern p = Pattern.compile("\\.(?=[^\\.]+$)");
        String[] extension = p.split(urlParam);
        if (extension.length == 1)
            return null;
        if (extension[1] == null || extension[1].isEmpty())
            return null;

        // Any extension not listed falls back to this. That includes extensions followed by query
        // text, such as "mp4?x=1".
        String mimeType = "application/octet-stream";
        if (extension[1].equalsIgnoreCase("apk")) {
            mimeType = "application/vnd.android.package-archive";
        } else if (extension[1].equalsIgnoreCase("zip")) {
            mimeType = "application/zip";
        } else if (extension[1].equalsIgnoreCase("jpg")) {
            mimeType = "image/jpeg";
        } else if (extension[1].equalsIgnoreCase("png")) {
            mimeType = "image/png";
        } else if (extension[1].equalsIgnoreCase("gif")) {
            mimeType = "image/gif";
        } else if (extension[1].equalsIgnoreCase("mp3")) {
            mimeType = "audio/mpeg";
        } else if (extension[1].equalsIgnoreCase("mp4")) {
            mimeType = "video/mp4";
        } else if (extension[1].equalsIgnoreCase("mkv")) {
            mimeType = "video/x-matroska";
        } else if (extension[1].equalsIgnoreCase("m3u8")) {
            mimeType = "application/x-mpegURL";
        } else if (extension[1].equalsIgnoreCase("pdf")) {
            mimeType = "application/pdf";
        } else if (extension[1].equalsIgnoreCase("html")) {
            mimeType = "text/html";
        } else if (extension[1].equalsIgnoreCase("htm")) {
            mimeType = "text/html";
        } else if (extension[1].equalsIgnoreCase("docx")) {
            mimeType = "application/vnd.openxmlformats-officedocument."
                    + "wordprocessingml.document";
        } else if (extension[1].equalsIgnoreCase("doc")) {
            mimeType = "application/msword";
        } else if (extension[1].equalsIgnoreCase("pptx")) {
            mimeType = "application/vnd.openxmlformats-officedocument."
                    +"presentationml.presentation";
        } else if (extension[1].equalsIgnoreCase("ppt")) {
            mimeType = "application/vnd.ms-powerpoint";
        } else if (extension[1].equalsIgnoreCase("xlsx")) {
            mimeType = "application/vnd.openxmlformats-officedocument."
                    +"spreadsheetml.sheet";
        } else if (extension[1].equalsIgnoreCase("xls")) {
            mimeType = "application/vnd.ms-excel";
        }

        return mimeType;
    }


    /**
     * returns the integer percentage of storage left
     *
     * @param context to use
     * @return the percentage of usable space in the files directory
     */
    public static int getFreeStoragePercentage(Context context) {
        File filePath = new File(context.getFilesDir().getAbsoluteFile().toString());
        double freeBytes = filePath.getUsableSpace();
        double totBytes = filePath.getTotalSpace();
        // For example, 8e9 usable of 32e9 total gives 25.0 and returns 25, since the cast
        // truncates. A total of 0 gives NaN, which casts to 0.
        double result = (freeBytes / totBytes) * 100.0;
        Log.d(TAG, " storage freebytes="+freeBytes+",  tot bytes="+totBytes+" %="+result);
        return (int)result;
    }

    /**
     * returns a string to represent the GB free
     *
     * @param context to use
     * @return a pretty string
     */
    public static String getFreeGigbytesStorage(Context context) {
        File filePath = new File(context.getFilesDir().getAbsoluteFile().toString());
        double freeBytes = filePath.getUsableSpace();
        // Decimal gigabytes are used, so 12,345,678,901 bytes gives "12.35". String.format uses
        // the default locale, so the decimal separator can be a comma.
        double result = freeBytes / 1000000000.0;
        Log.d(TAG, " freebytes="+freeBytes+",  freeGb="+result);
        return String.format("%.2f", result);
    }

}
