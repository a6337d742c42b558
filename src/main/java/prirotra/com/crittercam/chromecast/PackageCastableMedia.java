package prirotra.com.crittercam.chromecast;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.server.ContentItem;
import prirotra.com.crittercam.server.JSONIntent;
import prirotra.com.crittercam.server.RangeStreamEntity;
import prirotra.com.crittercam.server.ShareableDevice;
import prirotra.com.crittercam.server.WebPairsList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * PackageCastableMedia class holds up the state and the control related to a single casting session.
 * <p>
 * The class implements the Callback interface and is set on the RemotePlayer instance.
 */
public class PackageCastableMedia implements Player.Callback {
    static String TAG = "PkgCastableMedia";

    Intent jsonIntent;     //Intent or ContentItem
    String webPairName = null;

    public String getWebPairName() {
        return webPairName;
    }

    public void setRangeEntity(RangeStreamEntity rangeEntity) {
        this.rangeEntity = rangeEntity;
    }

    public RangeStreamEntity getRangeEntity() {
        return rangeEntity;
    }

    private RangeStreamEntity rangeEntity = null;
    String url;
    ShareableDevice device;
    MediaRouter.RouteInfo routeInfo;
    RemotePlayer remotePlayer;
    boolean cleanUpPending = false;
    volatile boolean isPlaying = false;

    int curvol = -1;


    public Intent getIntent() {
        return jsonIntent;
    }


    public String getUrl() {
        return url;
    }


    public MediaRouter.RouteInfo getRoute() {
        return routeInfo;
    }


    /**
     * Single static slot. Each constructor cleans up the previous occupant before taking the slot.
     * cleanUp clears the slot only if it still points to the object being cleaned.
     */
    static PackageCastableMedia activeCast; //only one active cast is allowed at once
    CastCallbackReceiver parent;
    private String currentSessionID;

    static public PackageCastableMedia getActiveCast() {
        return activeCast;
    }

    public void setParent(CastCallbackReceiver parent) {
        this.parent = parent;
    }

    /*
     * should be called before beginPlayback
     * @param device
     * @param intent
     * @throws Exception
     */
    public PackageCastableMedia(CastCallbackReceiver ctxt, ShareableDevice device, Intent intent) throws Exception {

        // This runs before the new web pair is registered, so the WebPairsList.cleanUp inside the
        // old cast's cleanUp happens before the new entry exists.
        if (activeCast != null) {
            activeCast.cleanUp();   //ensure there is only one playback active at once
        }

        this.device = device;
        this.jsonIntent = intent;
        this.parent = ctxt;
        String name = generateUniqueURIStub();
        // The stub is registered as a one-shot cast share. The URL handed to the player is looked
        // up from it further down.
        WebPairsList.addReplace(name, "{path=\"" + name + "\", longetivity=" + WebPairsList.ONE_SHOT_URL + ", isCastShare=\"true\" }");
        webPairName = name;


        // The device must be a Chromecast whose backing object is a MediaRouter.RouteInfo;
        // otherwise construction throws.
        if (device == null || device.getBackingObject() == null || device.getType() != ShareableDevice.SHARABLE_DEVICE_TYPES.CHROME_CAST) {
            throw new Exception("Uncastable error - is " + device + " available on the network?");
        }
        this.routeInfo = (MediaRouter.RouteInfo) device.getBackingObject();
        // The player reports back to this object. onStop releases it once a cleanup has been
        // requested.
        this.remotePlayer = new RemotePlayer(ctxt.getApplicationContext());
        remotePlayer.setCallback(this);

        String cleanUrl = WebPairsList.getURLByName(name);
        this.url = interpolateDataUrl(intent, cleanUrl);

        // Published as the active cast only after construction fully succeeds.
        activeCast = this;

    }

    /**
     * version for ContentItem; should be refactored to same constructor as above
     *
     * @param device
     * @param contentItem
     */
    public PackageCastableMedia(CastCallbackReceiver ctxt, ShareableDevice device, ContentItem contentItem) throws Exception {
        if (activeCast != null) {
            activeCast.cleanUp();
        }


        this.device = device;
        // The ContentItem is converted to an Intent so the rest of the class treats both
        // constructors alike.
        this.jsonIntent = contentItem.asIntent();
        this.parent = ctxt;
        String name = generateUniqueURIStub();
        WebPairsList.addReplace(name, "{path=\"" + name + "\", longetivity=" + WebPairsList.ONE_SHOT_URL + ", isCastShare=\"true\" }");
        webPairName = name;
        if (device == null || device.getBackingObject() == null || device.getType() != ShareableDevice.SHARABLE_DEVICE_TYPES.CHROME_CAST) {
            throw new Exception("1 Uncastable error");
        }
        this.routeInfo = (MediaRouter.RouteInfo) device.getBackingObject();
        this.remotePlayer = new RemotePlayer(ctxt.getApplicationContext());
        remotePlayer.setCallback(this);

        String cleanUrl = WebPairsList.getURLByName(name);
        this.url = interpolateDataUrl(jsonIntent, cleanUrl);
        activeCast = this;
    }


    /**
     * method returns the best URL for playing a "cast url" . It typically prefers http: protocol URL's , but if that isnt possible will use the "raw" url (from getData()) instead
     *
     * @param intent    - the cast json
     * @param cleanUrl  - the url interpreted/created from the raw data
     * @return the url to cast, or null if none could be found
     */
    public String interpolateDataUrl(Intent intent, String cleanUrl) {
        Uri data = intent.getData();
        if (data != null) {
            if (data.getScheme().startsWith(ContentResolver.SCHEME_CONTENT) || data.getScheme().startsWith(ContentResolver.SCHEME_FILE)) {  //local file or something we have to proxy
                // cleanUrl should be ok here
                if (data.getScheme().startsWith(ContentResolver.SCHEME_CONTENT)) {
                }

            } else {
                cleanUrl = data.toString();    //this is direct, caller has given URI like http://
            }
        } else if (data == null && intent.hasExtra(Intent.EXTRA_STREAM)) {
            Bundle extras = intent.getExtras();
            Object streamObject = extras.get(Intent.EXTRA_STREAM);
            if (streamObject instanceof Uri) {

                data = (Uri) streamObject;
                String scheme = data.getScheme();
                if (scheme.startsWith(ContentResolver.SCHEME_CONTENT) || scheme.startsWith(ContentResolver.SCHEME_FILE)) {  //local file or something we have to proxy
                    // cleanUrl should be ok here
                    if (scheme.startsWith(ContentResolver.SCHEME_CONTENT)) {
                    }

                } else {
                    cleanUrl = data.toString();    //this is direct, caller has given URI like http://
                }

            } else {
                // An EXTRA_STREAM that is not a Uri yields null.
                cleanUrl = null;
            }
        } else if (data == null && intent.hasExtra(Intent.EXTRA_TEXT)) {
            String text_url = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text_url.startsWith("http")) {
                cleanUrl = text_url;
            } else if (!text_url.startsWith("http") && (text_url.contains("http") || text_url.contains("www."))) {
                cleanUrl = JSONIntent.findBuriedURI(text_url);
            } else {
                cleanUrl = null;
            }
        }
        return cleanUrl;
    }


    /**
     * call-back called from MRM when a route/chromecast has been disconnected
     */
    public void cleanUp() {
        Log.d(TAG, " cleanup begins");
        try {
            Log.d(TAG, "deed done by :\n" + android.util.Log.getStackTraceString(new Exception()));
        } catch (Exception e) {
        }


        // onStop reads this flag and releases the player only when a cleanup requested it.
        cleanUpPending = true;
        stop();
        WebPairsList.cleanUp();
        this.currentSessionID = null;
        routeInfo = null;

        // A newer cast may already hold the slot; it is left in place.
        if (this == activeCast) {
            activeCast = null;
        }    //remove my ref to activePlayback if its still the same playback that is expiring
        Log.d(TAG, " cleanup finished");
    }

    /**
     * activate the cast. this will change the play state to "play" or refresh any media UI elements
     */
    public void play() {
        Log.d(TAG, " play  inited");

        try {
            // Selecting a route that is already selected does not trigger onRouteSelected again,
            // so playback is started directly here.
            if (routeInfo != null && routeInfo.isSelected()) {
                Log.d(TAG, "play : route was already selected = " + routeInfo.getName());
                if (routeInfo.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    if (PackageCastableMedia.getActiveCast() != null) {
                        PackageCastableMedia.getActiveCast().beginPlayback(routeInfo);
                    }
                    Log.d(TAG, "playback is support on selected route :" + routeInfo.getName());
                    return;
                }
            }
            if (routeInfo != null) {
                Log.d(TAG, "play method : selecting route " + routeInfo.getName());
                // Selecting the route triggers the manager's onRouteSelected, which calls
                // beginPlayback on the active cast.
                routeInfo.select();
            } else {
                Log.d(TAG, "routInfo is empty ; cannot play media");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void stop() {
        isPlaying = false;
        if (remotePlayer != null) {
            if (!cleanUpPending) { // after a cleanUp, onStop still has to release the player
                remotePlayer.setCallback(null);
            }
            remotePlayer.stop();
        }

        if (routeInfo != null) {
            Log.d(TAG, "playback now stopped. route state =" + routeInfo.getConnectionState());
        } else {
            Log.d(TAG, "playback now stopped. route  is null");

        }

    }

    public void pause() {
        if (remotePlayer != null) {
            remotePlayer.pause();
        }
    }

    public void unpause() {
        if (remotePlayer != null) {
            remotePlayer.resume();
        }
    }

    /**
     * Increase the volume of the Chromecast by one unit. This may need to be repeated/pressed numerous times, to cause a noticeable volume change
     */
    public void volup() {
        if (routeInfo == null) {
            return;
        }
        // Volume changes only on routes with variable volume handling. The step starts from the
        // route's current volume, not from curvol: a volume of 7 requests 8.
        if (routeInfo.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
            curvol = routeInfo.getVolume();
            routeInfo.requestSetVolume(++curvol);
        }
    }

    /**
     * Decrease the volume of the Chromecast by one unit. Refer to the volup method for the caveats on the volume changes
     */
    public void voldn() {
        if (routeInfo == null) {
            return;
        }
        if (routeInfo.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
            curvol = routeInfo.getVolume();
            routeInfo.requestSetVolume(--curvol);
        }

    }


    public void beginPlayback(MediaRouter.RouteInfo route) throws UnsupportedOperationException {
        // remotePlayer is null once onStop has released the player.
        if (remotePlayer != null) {  //the player may already have been released
            remotePlayer.connect(route);
            remotePlayer.play(jsonIntent, url);
        }


    }

    public void playBackHasBegun(Bundle extras) {
        Log.d(TAG, "playback is going fine so far.. ");
        // Null extras leave the previous session and item values in place.
        if (extras != null) {
            currentSessionID = extras.getString(MediaControlIntent.EXTRA_SESSION_ID);
            currentSessionID = extras.getString(MediaControlIntent.EXTRA_SESSION_ID);
            currentItemID = extras.getString(MediaControlIntent.EXTRA_ITEM_ID);
            currentItemStatus = extras.getString(MediaControlIntent.EXTRA_ITEM_STATUS);
            Log.d(TAG, " sessionID = " + currentSessionID);
        }
    }


    private String currentItemID;
    private String currentItemStatus;


    @Override
    public void onError(String mError, Bundle data) {
        Log.d(TAG, "error from remote player = " + mError + "," + data);
        if (parent != null) {
            parent.callBackOnError(mError, data);
        }
        this.isPlaying = false;
        stop();

    }

    @Override
    public void onPlayBackCompletion() {
        Log.d(TAG, "play back completetion from remote player");
        // With no receiver, the manager's playback notification is cancelled instead.
        if (parent != null) {
            parent.callBackPlayBackcomplete(webPairName, currentItemID);
        } else if (parent == null) {
            MediaRouterManager m = MediaRouterManager.getInstance();
            if (m != null) {
                m.cancelPlaybackNotification();
            }
        }
        // This cleans up whichever cast is active, which need not be this object.
        if (activeCast != null) {
            activeCast.cleanUp();
        }
        this.currentItemID = null;
        this.isPlaying = false;

    }


    @Override
    public void onPlayBackBegun(String sessionID, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
        Log.d(TAG, "play back began OK from remote player");
        if (parent != null) {
            parent.callBackPlayBackStarting(webPairName, sessionID, sessionStatus, itemId, itemStatus);
        }
    }

    @Override
    public void onStatusUpdate(Bundle bundle, String sessionID, MediaSessionStatus sessionStatus, String itemID, MediaItemStatus itemStatus) {
        if (parent != null) {
            parent.callBackStatusUpdate(webPairName, sessionID, sessionStatus, itemID, itemStatus);
        }
    }

    @Override
    public void onStop() {

        Log.d(TAG, "play back is stopped from remote player");
        // The player is released only after cleanUp asked for it. Any other stop keeps the player
        // for reuse.
        if (cleanUpPending) {
            cleanUpPending = false;
            if (remotePlayer != null) {

                Log.d(TAG, " rp release begins");

                remotePlayer.release();
                remotePlayer = null;
            }
        }
    }

    @Override
    public void onPlaylistChanged() {
        Log.d(TAG, "playlist change  from remote player");
    }

    @Override
    public void onPlaylistReady() {
        Log.d(TAG, "play list ready  from remote player");

    }


    private static final SecureRandom STUB_RANDOM = new SecureRandom();

    /**
     * Three random bytes encode to four URL-safe Base64 characters with no padding, so a stub is
     * "/A" plus four characters from 2^24 possible values. Candidates are drawn until WebPairsList
     * reports no collision.
     */
    public static String generateUniqueURIStub() {
        String candidate = null;
        boolean inUse = true;

        while (inUse) {
            byte rbytes[] = new byte[3];
            STUB_RANDOM.nextBytes(rbytes);
            String bstring = Base64.encodeToString(rbytes, Base64.URL_SAFE);
            // URL_SAFE encoding without NO_WRAP ends with a line break, which trim removes.
            candidate = "/A" + bstring.trim();    //safety measure incase any additional encoding stays behind, e.g =\n

            inUse = WebPairsList.checkForCollision(candidate);
        }
        return candidate;
    }

    private BufferedInputStream contentStream = null;


    BufferedInputStream extractInputStream(Uri uri, Context ctxt) throws FileNotFoundException {

        try {

            if (uri.toString().startsWith("file://")) {
                Log.d(TAG, "extract stream :" + uri.getPath());

                File f = new File(uri.getPath());

                boolean f_isFile = false;
                if (f.isFile() && f.canRead()) {
                    f_isFile = true;
                }
                if (f_isFile) {
                    Log.d(TAG, "valid file " + f.getCanonicalFile());
                    return new BufferedInputStream(new FileInputStream(f), RangeStreamEntity.RESET_SZ);
                } else {
                    Log.d(TAG, "file fails validity test :" + f);
                }

            }


            InputStream is = ctxt.getContentResolver().openInputStream(uri);
            BufferedInputStream bis = new BufferedInputStream(is);
            Log.d(TAG, " >>>>>>>> mark supported=" + bis.markSupported());

            return bis;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }


    public InputStream getOutGoingContentStream(Context ctxt) throws FileNotFoundException {
        // A share may carry its content as a stream extra instead of the data.
        Uri data = getIntent().getData() != null ? getIntent().getData() : (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        Log.d(TAG, "content = " + contentStream + ", entity=" + rangeEntity + ", data=" + data);
        if (contentStream != null) {
            return contentStream;
        } else if (contentStream == null && rangeEntity == null) {
            return extractInputStream(data, ctxt);


        } else if (contentStream == null && rangeEntity != null) {
            return extractInputStream(rangeEntity.getIntent().getData(), ctxt);
        }

        return null;
    }


    public ContentItem asContentItem() {
        // Requires jsonIntent to carry data.
        return new ContentItem(jsonIntent.getData().toString(), jsonIntent.getType(), this);
    }
}
