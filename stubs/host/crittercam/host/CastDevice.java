/*
 * Publishes one route descriptor for its TV route, builds it again when the volume changes, and
 * serves that route's requests through an inner controller. All playback state lives in fields
 * that the controller and the fetch results change on the provider's handler. PLAY starts a
 * background fetch, and the fetch posts its result back to that handler. The result is dropped
 * when the item id has changed meanwhile, and it moves the item to playing or error. The finish
 * callback is scheduled only while playing, and it is removed on each state change and on each new
 * PLAY.
 */
package crittercam.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for a Chromecast on the network (a device): a MediaRouteProvider publishing one
 * remote-playback TV route named by the system property {@code crittercam.castDevice} (default
 * "Living Room TV"). On PLAY it fetches the URL it was given over HTTP, reports the item playing,
 * and after {@code crittercam.castPlayMs} ms of unpaused play (default 10000) reports it finished.
 * It answers pause, resume, stop, status and volume, and prints what it did. State changes
 * are also sent to the status receiver the app gave with PLAY, as a device does.
 */
public class CastDevice extends MediaRouteProvider {
    public static final String ROUTE_ID = "cast-stand-in";
    public static final int VOLUME_MAX = 20;

    private static CastDevice installed;

    private final String name;
    private final long playMs = Long.getLong("crittercam.castPlayMs", 10000);
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private int volume = VOLUME_MAX / 2;
    private int sessionCount, itemCount;
    private String sessionId, itemId;
    private PendingIntent itemReceiver;
    private int state = -1;
    private long playedMs, playingSince;
    private volatile byte[] fetched;
    private volatile String fetchedUrl;
    private final Runnable finish = () -> setState(MediaItemStatus.PLAYBACK_STATE_FINISHED);

    /** Adds a stand-in Chromecast to the app's MediaRouter (call on the main thread). */
    public static CastDevice install(Context context) {
        installed = new CastDevice(context.getApplicationContext(),
                System.getProperty("crittercam.castDevice", "Living Room TV"));
        MediaRouter.getInstance(context).addProvider(installed);
        return installed;
    }

    /** The stand-in last installed. */
    public static CastDevice get() {
        return installed;
    }

    CastDevice(Context context, String name) {
        super(context);
        this.name = name;
        publish();
    }

    public String getName() { return name; }
    /** What it did, in order: "select", "play URL TYPE", "fetched N bytes", "playing", "pause", ... */
    public List<String> events() { synchronized (events) { return new ArrayList<>(events); } }
    /** The bytes of the last fetch, null before one finished. */
    public byte[] fetched() { return fetched; }
    public String fetchedUrl() { return fetchedUrl; }
    public int volume() { return volume; }
    /** The MediaItemStatus playback state of the current item, -1 before any. */
    public int state() { return state; }

    private void say(String what) {
        events.add(what);
        System.out.println("[cast " + name + "] " + what);
    }

    private void publish() {
        IntentFilter f = new IntentFilter();
        f.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        for (String a : new String[]{MediaControlIntent.ACTION_PLAY, MediaControlIntent.ACTION_SEEK,
                MediaControlIntent.ACTION_GET_STATUS, MediaControlIntent.ACTION_PAUSE,
                MediaControlIntent.ACTION_RESUME, MediaControlIntent.ACTION_STOP}) {
            f.addAction(a);
        }
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, name)
                .setDescription("stand-in cast device")
                .addControlFilter(f)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(VOLUME_MAX)
                .setVolume(volume)
                .setEnabled(true)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return ROUTE_ID.equals(routeId) ? new Controller() : null;
    }

    private long position() {
        return playedMs + (state == MediaItemStatus.PLAYBACK_STATE_PLAYING ? SystemClock.uptimeMillis() - playingSince : 0);
    }

    private MediaItemStatus itemStatus() {
        return new MediaItemStatus.Builder(state).setContentPosition(position()).setContentDuration(playMs).build();
    }

    private Bundle result() {
        Bundle b = new Bundle();
        b.putString(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        b.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS,
                new MediaSessionStatus.Builder(MediaSessionStatus.SESSION_STATE_ACTIVE).build().asBundle());
        if (itemId != null) {
            b.putString(MediaControlIntent.EXTRA_ITEM_ID, itemId);
            b.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, itemStatus().asBundle());
        }
        return b;
    }

    /** Moves the current item to a new state, keeps the play clock and tells the app. */
    private void setState(int newState) {
        if (itemId == null) {
            return;
        }
        getHandler().removeCallbacks(finish);
        playedMs = position();
        state = newState;
        if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
            playingSince = SystemClock.uptimeMillis();
            getHandler().postDelayed(finish, Math.max(0, playMs - playedMs));
        }
        say(new String[]{"pending", "playing", "paused", "buffering", "finished", "canceled", "invalidated", "error"}[state]);
        if (itemReceiver != null) {
            Intent update = new Intent();
            update.putExtras(result());
            try {
                itemReceiver.send(getContext(), 0, update);
            } catch (PendingIntent.CanceledException e) {
                say("status receiver gone");
            }
        }
    }

    private void fetch(String id, String url) {
        new Thread(() -> {
            byte[] body = null;
            String err = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(15000);
                if (c.getResponseCode() != 200) {
                    err = "HTTP " + c.getResponseCode();
                } else {
                    try (InputStream in = c.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        in.transferTo(out);
                        body = out.toByteArray();
                    }
                }
                c.disconnect();
            } catch (Exception e) {
                err = e.toString();
            }
            final byte[] got = body;
            final String error = err;
            getHandler().post(() -> {
                if (!id.equals(itemId)) {
                    return;     // replaced or stopped meanwhile
                }
                if (got == null) {
                    say("fetch failed: " + error);
                    setState(MediaItemStatus.PLAYBACK_STATE_ERROR);
                    return;
                }
                fetchedUrl = url;
                fetched = got;
                say("fetched " + got.length + " bytes");
                setState(MediaItemStatus.PLAYBACK_STATE_PLAYING);
            });
        }, "cast-stand-in-fetch").start();
    }

    private class Controller extends RouteController {
        @Override
        public void onSelect() {
            say("select");
        }

        @Override
        public void onUnselect(int reason) {
            say("unselect");
        }

        @Override
        public void onSetVolume(int v) {
            volume = Math.max(0, Math.min(VOLUME_MAX, v));
            say("volume " + volume);
            publish();
        }

        @Override
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            if (!intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                return false;
            }
            String action = intent.getAction();
            String sid = intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
            if (MediaControlIntent.ACTION_PLAY.equals(action)) {
                Uri uri = intent.getData();
                if (uri == null) {
                    return false;
                }
                if (sid == null || !sid.equals(sessionId)) {
                    sessionId = String.valueOf(++sessionCount);
                }
                getHandler().removeCallbacks(finish);
                itemId = sessionId + "-" + (++itemCount);
                itemReceiver = intent.getParcelableExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER);
                state = MediaItemStatus.PLAYBACK_STATE_PENDING;
                playedMs = 0;
                say("play " + uri + " " + intent.getType());
                fetch(itemId, uri.toString());
                callback.onResult(result());
                return true;
            }
            if (sid == null || !sid.equals(sessionId)) {
                callback.onError("no such session " + sid, null);
                return true;
            }
            String iid = intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID);
            if (MediaControlIntent.ACTION_GET_STATUS.equals(action) && (itemId == null || !itemId.equals(iid))) {
                callback.onError("no such item " + iid, null);
                return true;
            }
            if (MediaControlIntent.ACTION_PAUSE.equals(action)) {
                say("pause");
                if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING) {
                    setState(MediaItemStatus.PLAYBACK_STATE_PAUSED);
                }
            } else if (MediaControlIntent.ACTION_RESUME.equals(action)) {
                say("resume");
                if (state == MediaItemStatus.PLAYBACK_STATE_PAUSED) {
                    setState(MediaItemStatus.PLAYBACK_STATE_PLAYING);
                }
            } else if (MediaControlIntent.ACTION_STOP.equals(action)) {
                say("stop");
                if (state == MediaItemStatus.PLAYBACK_STATE_PENDING || state == MediaItemStatus.PLAYBACK_STATE_PLAYING
                        || state == MediaItemStatus.PLAYBACK_STATE_PAUSED) {
                    setState(MediaItemStatus.PLAYBACK_STATE_CANCELED);
                }
                itemId = null;
            } else if (!MediaControlIntent.ACTION_GET_STATUS.equals(action)) {
                return false;
            }
            callback.onResult(result());
            return true;
        }
    }
}
