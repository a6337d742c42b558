package prirotra.com.crittercam.chromecast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

/**
 * Base for playback backends. create() only ever yields a RemotePlayer.
 */
public abstract class Player  {
    public abstract boolean isRemotePlayback();


    /**
     * Player callback.
     */
    public interface Callback{
        /**
         * Called when the item signals that ready.
         */
        void onPlaylistReady();
        /**
         * Called when the item changed.
         */
        void onPlaylistChanged();
        /**
         * Called when the media has finished playback
         */
        void onPlayBackCompletion();

        /**
         * Called when playback begun
         */
        void onPlayBackBegun(String sessionID, MediaSessionStatus sessionStatus, String itemID, MediaItemStatus itemStatus);

        /**
         * Called with status update bundle from remote route
         */
        void onStatusUpdate(Bundle bundle,String sessionID, MediaSessionStatus sessionStatus, String itemID, MediaItemStatus itemStatus);

        /**
         * Called when the media player has a message.
         */
        void onError(String mError, Bundle data);
        /**
         * Called when playback has stopped.
         */
        void onStop();

    }
    /**
     * Holds a single receiver; setCallback(null) detaches it.
     */
    protected Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
    /**
     * Factory method.
     */
    public static Player create(Context context, MediaRouter.RouteInfo route) {

        Player player=null;
        if (route!=null && route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
            player=new RemotePlayer(context);
            player.connect(route);
        }
        return player;
    }
    public abstract void connect(MediaRouter.RouteInfo route);
    public abstract void play(Intent jsonIntent, String cleanUrl);

    public abstract void release();
    public abstract void enqueue(PlayListItem item);
    public abstract boolean isQueuingSupported();
    public abstract void getStatus(PlayListItem item, boolean update);
    public abstract void seek(PlayListItem item);
    public abstract void pause();
    public abstract void resume();
    public abstract void stop();
    public abstract PlayListItem remove(String itemId);
    /**
     * These default to no-ops and an empty statistics string; subclasses may override them.
     */
    public void updatePresentation() {
    }
    public void updateStatistics() {
    }
    public String getStatistics() {
        return "";
    }
}
