/*
 * connect builds a RemotePlaybackClient for one route, dropping any earlier one, and play sends
 * one URL and keeps the item id the device returns. mItemId and mState are the shared state:
 * device pushes and the poll both go through onItemStatus, which ignores other items and clears
 * mItemId when the item ends, stopping the poll. The queue calls (enqueue, getStatus, seek,
 * remove) use mClient directly, so connect must have been called first. Every result leaves
 * through the mCallback field inherited from Player.
 */
package prirotra.com.crittercam.chromecast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;
import androidx.mediarouter.media.RemotePlaybackClient;

import java.util.ArrayList;
import java.util.List;

import prirotra.com.crittercam.Log;

/**
 * Plays media on a remote playback route (a Chromecast) through the route's RemotePlaybackClient.
 * The client answers on the main thread, so the callback is called there too; once setCallback(null)
 * has been called, answers still on their way are dropped.
 * <p>
 * The client asks the device for status updates through an immutable PendingIntent, whose
 * fill-in extras Android drops, so the playing item's status is also asked for every POLL_MS.
 * Each change of the item's state is reported once: finished as completion, error as an error,
 * any other state as a status update.
 */
public class RemotePlayer extends Player {
    static String TAG = "RemotePlayer";
    /**
     * At most one status request per second while an item is watched.
     */
    static final long POLL_MS = 1000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRouter.RouteInfo mRoute;
    private RemotePlaybackClient mClient;
    private final List<PlayListItem> mPlaylist = new ArrayList<PlayListItem>();
    /**
     * Id of the watched item; null means nothing is polled and every status report is ignored.
     */
    private String mItemId;
    /**
     * Last state seen for the watched item; -1 matches no playback state.
     */
    private int mState = -1;

    /**
     * Asks for the watched item's status and hands the answer to onItemStatus, which reposts this
     * runnable unless the item has ended; a stale post after release or stop does nothing.
     */
    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            if (mClient != null && mItemId != null) {
                mClient.getStatus(mItemId, null, new ItemCallback() {
                    @Override
                    public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                        onItemStatus(data, sessionId, sessionStatus, itemId, itemStatus);
                    }
                });
            }
        }
    };

    public RemotePlayer(Context context) {
        mContext = context;
    }

    @Override
    public boolean isRemotePlayback() {
        return true;
    }

    @Override
    public void connect(MediaRouter.RouteInfo route) {
        // Same route with a live client: keep the connection and the watched item.
        if (mClient != null && route == mRoute) {
            return;
        }
        // Any earlier client, pending poll and playlist are dropped before the new client is
        // built.
        release();
        Log.d(TAG, "connecting to " + route.getName());
        mRoute = route;
        mClient = new RemotePlaybackClient(mContext, route);
        // Device pushes take the same path as poll answers.
        mClient.setStatusCallback(new RemotePlaybackClient.StatusCallback() {
            @Override
            public void onItemStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                onItemStatus(data, sessionId, sessionStatus, itemId, itemStatus);
            }
        });
    }

    void onItemStatus(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
        // Reports for other items, or for an item already ended or stopped, are dropped.
        if (!itemId.equals(mItemId)) {
            return;
        }
        int state = itemStatus.getPlaybackState();
        // Example: play returns PENDING, then a poll sees PLAYING (changed, reported), then
        // PLAYING again (not changed, not reported).
        boolean changed = state != mState;
        if (changed) {
            Log.d(TAG, "item " + itemId + " status " + itemStatus);
        }
        mState = state;
        // Cleared first so a push and a poll never leave two polls queued.
        mHandler.removeCallbacks(mPoll);
        // Any of these four end states ends the watch: with mItemId null the poll stops and later
        // reports are ignored.
        if (state == MediaItemStatus.PLAYBACK_STATE_FINISHED || state == MediaItemStatus.PLAYBACK_STATE_ERROR
                || state == MediaItemStatus.PLAYBACK_STATE_CANCELED || state == MediaItemStatus.PLAYBACK_STATE_INVALIDATED) {
            mItemId = null;
        } else {
            mHandler.postDelayed(mPoll, POLL_MS);
        }
        // State and polling are updated even without a callback; only the report is skipped.
        if (!changed || mCallback == null) {
            return;
        }
        if (state == MediaItemStatus.PLAYBACK_STATE_FINISHED) {
            mCallback.onPlayBackCompletion();
        } else if (state == MediaItemStatus.PLAYBACK_STATE_ERROR) {
            mCallback.onError("Error playing on " + mRoute.getName(), data);
        } else {
            // Canceled and invalidated end states come out here, as status updates, like playing
            // or paused.
            mCallback.onStatusUpdate(data, sessionId, sessionStatus, itemId, itemStatus);
        }
    }

    @Override
    public void play(Intent jsonIntent, String cleanUrl) {
        // With no connection or no URL nothing is sent and the failure goes to the callback, if
        // one is set.
        if (mClient == null || cleanUrl == null) {
            if (mCallback != null) {
                mCallback.onError("Nothing to play", null);
            }
            return;
        }
        Log.d(TAG, "play " + cleanUrl + " type " + jsonIntent.getType());
        // Only the URL and the intent's MIME type reach the device, starting at position 0 with no
        // metadata or extras.
        mClient.play(Uri.parse(cleanUrl), jsonIntent.getType(), null, 0, null, new ItemCallback() {
            @Override
            public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                // The new item replaces any earlier one as the watched item and polling restarts
                // from its first state.
                mItemId = itemId;
                mState = itemStatus.getPlaybackState();
                mHandler.removeCallbacks(mPoll);
                mHandler.postDelayed(mPoll, POLL_MS);
                if (mCallback != null) {
                    mCallback.onPlayBackBegun(sessionId, sessionStatus, itemId, itemStatus);
                }
            }
        });
    }

    @Override
    public void release() {
        // The watch ends before the client is released, so no poll reaches a released client.
        mItemId = null;
        mHandler.removeCallbacks(mPoll);
        if (mClient != null) {
            mClient.release();
            mClient = null;
        }
        mRoute = null;
        // The playlist only holds items enqueued through this client, so it goes with it.
        mPlaylist.clear();
    }

    @Override
    public void enqueue(final PlayListItem item) {
        // The item enters the local playlist only once the device accepts it and gives it an id;
        // it starts at the item's stored position.
        mClient.enqueue(item.getUri(), item.getMimeType(), null, item.getPosition(), null, new ItemCallback() {
            @Override
            public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                item.setItemId(itemId);
                mPlaylist.add(item);
                if (mCallback != null) {
                    mCallback.onPlaylistChanged();
                }
            }
        });
    }

    @Override
    public boolean isQueuingSupported() {
        return mClient != null && mClient.isQueuingSupported();
    }

    @Override
    public void getStatus(final PlayListItem item, final boolean update) {
        // Stores the reported content position on the item; the callback hears of it only when
        // update is true.
        mClient.getStatus(item.getItemId(), null, new ItemCallback() {
            @Override
            public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                item.setPosition(itemStatus.getContentPosition());
                if (update && mCallback != null) {
                    mCallback.onStatusUpdate(data, sessionId, sessionStatus, itemId, itemStatus);
                }
            }
        });
    }

    @Override
    public void seek(PlayListItem item) {
        // Seeks to the position already stored on the item.
        mClient.seek(item.getItemId(), item.getPosition(), null, new ItemCallback() {
            @Override
            public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                if (mCallback != null) {
                    mCallback.onStatusUpdate(data, sessionId, sessionStatus, itemId, itemStatus);
                }
            }
        });
    }

    @Override
    public void pause() {
        // Pause and resume need a session on the device; without one the call is dropped silently.
        if (mClient != null && mClient.hasSession()) {
            mClient.pause(null, new SessionCallback());
        }
    }

    @Override
    public void resume() {
        if (mClient != null && mClient.hasSession()) {
            mClient.resume(null, new SessionCallback());
        }
    }

    @Override
    public void stop() {
        // The watch ends at once, before the device answers, so no later status of the old item is
        // reported.
        mItemId = null;
        mHandler.removeCallbacks(mPoll);
        if (mClient != null && mClient.hasSession()) {
            mClient.stop(null, new SessionCallback() {
                @Override
                public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
                    if (mCallback != null) {
                        mCallback.onStop();
                    }
                }
            });
        } else if (mCallback != null) {
            // With no session, onStop is still called at once, so stop is acknowledged even when
            // nothing plays.
            mCallback.onStop();
        }
    }

    @Override
    public PlayListItem remove(String itemId) {
        // The remote removal is requested first; the local copy is removed at once without waiting
        // for the answer.
        mClient.remove(itemId, null, new ItemCallback() {
            @Override
            public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                if (mCallback != null) {
                    mCallback.onPlaylistChanged();
                }
            }
        });
        // Returning on the first match ends the loop right after the list changes, so the
        // iteration never continues over a modified list.
        for (PlayListItem item : mPlaylist) {
            if (itemId.equals(item.getItemId())) {
                mPlaylist.remove(item);
                return item;
            }
        }
        // Null when no local item has that id; the remote request has been sent anyway.
        return null;
    }

    /**
     * The device's refusals of item and session requests go to the callback.
     */
    private abstract class ItemCallback extends RemotePlaybackClient.ItemActionCallback {
        /**
         * The error code is dropped; only the message and data reach the callback.
         */
        @Override
        public void onError(String error, int code, Bundle data) {
            if (mCallback != null) {
                mCallback.onError(error, data);
            }
        }
    }

    /**
     * A pause or resume the device took is picked up by asking for the item's status at once.
     */
    private class SessionCallback extends RemotePlaybackClient.SessionActionCallback {
        @Override
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
            // Removed then posted so exactly one poll runs now, and its answer schedules the next.
            mHandler.removeCallbacks(mPoll);
            mHandler.post(mPoll);
        }

        @Override
        public void onError(String error, int code, Bundle data) {
            if (mCallback != null) {
                mCallback.onError(error, data);
            }
        }
    }
}
