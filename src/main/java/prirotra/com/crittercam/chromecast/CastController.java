package prirotra.com.crittercam.chromecast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaSessionStatus;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.server.SharableDeviceActiveList;
import prirotra.com.crittercam.server.ShareableDevice;

/**
 * Casts each new photo or clip, without a screen, to the cast device the settings name. One
 * instance runs per app; it starts route discovery, so that found devices enter
 * SharableDeviceActiveList, and receives the callbacks of the casts it starts.
 */
public class CastController implements CastCallbackReceiver {
    static String TAG = "CastController";
    static CastController instance;

    private final Context ctx;
    private MediaRouterManager mrm;

    private CastController(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * The running instance, made on the first call.
     */
    public static CastController retrieveRunningInstance(Context ctx) {
        if (instance == null) {
            instance = new CastController(ctx);
        }
        return instance;
    }

    /**
     * Starts route discovery through the MediaRouterManager, listing the devices found.
     *
     * @return true when discovery runs, so casting can go on
     */
    public boolean init() {
        mrm = MediaRouterManager.getInstance(ctx);
        if (!mrm.initOK) {
            return false;
        }
        mrm.registerRouteDiscoveryCallback(true);
        return mrm.beginDiscovery();
    }

    /**
     * Casts one photo or clip to the named device through a one-shot URL of the web server. An
     * unknown device is reported and nothing is cast.
     */
    public void silentCast(String uri, String deviceName, boolean isVideo) {
        ShareableDevice device = SharableDeviceActiveList.getDeviceByName(deviceName);
        if (device == null || !device.isChromeCast()) {
            callBackOnError("Cast device " + deviceName + " not found", null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(uri), isVideo ? "video/mp4" : "image/jpeg");
        try {
            PackageCastableMedia media = new PackageCastableMedia(this, device, intent);
            Log.d(TAG, "casting " + uri + " to " + deviceName);
            media.play();
        } catch (Exception e) {
            callBackOnError(e.getMessage(), null);
        }
    }

    /**
     * Ends the active cast.
     */
    public void stopSilentCast() {
        PackageCastableMedia media = PackageCastableMedia.getActiveCast();
        if (media != null) {
            media.cleanUp();
        }
    }

    /**
     * Stops route discovery.
     */
    public void onDestroy() {
        if (mrm != null) {
            mrm.stopDiscovery();
        }
    }

    @Override
    public Context getApplicationContext() {
        return ctx;
    }

    @Override
    public void callBackPlayBackcomplete(String mediaId, String id) {
        Log.d(TAG, "cast " + mediaId + " done");
    }

    @Override
    public void callBackPlayBackStarting(String mediaId, String sessionId, MediaSessionStatus sessionState, String item, MediaItemStatus itemStatus) {
        Log.d(TAG, "cast " + mediaId + " starting: " + itemStatus);
    }

    @Override
    public void callBackStatusUpdate(String mediaId, String sessionId, MediaSessionStatus sessionState, String item, MediaItemStatus itemStatus) {
        Log.d(TAG, "cast " + mediaId + " status: " + itemStatus);
    }

    @Override
    public void callBackOnError(String error, Bundle b) {
        Log.e(TAG, "cast error: " + error);
        Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
    }
}
