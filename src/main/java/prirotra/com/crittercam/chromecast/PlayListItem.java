package prirotra.com.crittercam.chromecast;

import android.net.Uri;

/**
 * One media item of a player's playlist: its content, type, position and the id the remote
 * device gave it.
 */
public class PlayListItem {
    private final Uri mUri;
    private final String mMimeType;
    private String mItemId;
    private long mPosition;

    public PlayListItem(Uri uri, String mimeType) {
        mUri = uri;
        mMimeType = mimeType;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getItemId() {
        return mItemId;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    public long getPosition() {
        return mPosition;
    }

    public void setPosition(long position) {
        mPosition = position;
    }
}
