/*
 * Handles hardware media-button broadcasts and maps each key press to a capture or an app launch.
 * Only key-down events of ACTION_MEDIA_BUTTON intents trigger actions, through the static
 * MainActivity helpers, which tag the message with "Km". Camera and focus keys take a photo, play
 * and play-pause record video, and volume down, next and previous each launch a fixed package.
 */
package prirotra.com.crittercam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

	private static final String TAG = "MediaButtonRecv";

	public static void handleIntent(MediaSessionCompat mediaSession, Intent intent) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG , " intent receved "+action);
		if (Intent.ACTION_MEDIA_BUTTON.equals(action))
		{
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// A media-button intent without a key event is dropped, and the broadcast is not
			// aborted.
			if (event == null)
				return;
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				switch (event.getKeyCode())
				{
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						MainActivity.launchApp(context,"com.prirotra.gloo");
						break;
					case KeyEvent.KEYCODE_CAMERA:
					case KeyEvent.KEYCODE_FOCUS:
						MainActivity.takePicViaIntent(context,"Km");
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						MainActivity.takeVideoViaIntent(context,"Km");
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						MainActivity.launchApp(context,"com.bubblesoft.android.bubbleupnp");
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						MainActivity.launchApp(context,"com.google.android.apps.photos");
						break;
				}
			}
			// Runs for every media-button intent that carries a key event, key-up included. For an
			// ordered broadcast, this stops lower-priority receivers from also getting it.
			abortBroadcast();
		}
	}
}
