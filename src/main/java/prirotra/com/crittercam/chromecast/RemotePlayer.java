package prirotra.com.crittercam.chromecast;

import android.content.Context;
import android.content.Intent;

import androidx.mediarouter.media.MediaRouter;

/** skeleton */
public class RemotePlayer extends Player {
    public RemotePlayer(Context context) { }
    @Override public boolean isRemotePlayback() { return true; }
    @Override public void connect(MediaRouter.RouteInfo route) { }
    @Override public void play(Intent closeJSON, String cleanUrl) { }
    @Override public void release() { }
    @Override public void enqueue(PlayListItem item) { }
    @Override public boolean isQueuingSupported() { return false; }
    @Override public void getStatus(PlayListItem item, boolean update) { }
    @Override public void seek(PlayListItem item) { }
    @Override public void pause() { }
    @Override public void resume() { }
    @Override public void stop() { }
    @Override public PlayListItem remove(String itemId) { return null; }
}
