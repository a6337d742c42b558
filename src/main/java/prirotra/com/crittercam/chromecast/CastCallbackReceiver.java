/*
 * Lists what an owner of a cast must provide and hear: its application context plus four
 * callbacks, for completion, start, status change and error, each carrying the media id and, where
 * given, the session and item states.
 */
package prirotra.com.crittercam.chromecast;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaSessionStatus;

/**
 * Receives the progress of a cast that PackageCastableMedia plays.
 */
public interface CastCallbackReceiver {
    Context getApplicationContext();
    void callBackPlayBackcomplete(String mediaId, String id);
    void callBackPlayBackStarting(String mediaId, String sessionId, MediaSessionStatus sessionState, String item, MediaItemStatus itemStatus);
    void callBackStatusUpdate(String mediaId, String sessionId, MediaSessionStatus sessionState, String item, MediaItemStatus itemStatus);
    void callBackOnError(String error, Bundle b);
}
