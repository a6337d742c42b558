package prirotra.com.crittercam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BOOT_COMPLETED. When restart upon boot is set, MainActivity is started with the extra
 * RESTART_CAPTURE_AFTER_BOOT, which makes it resume capture.
 */
public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "BootRecv";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, " intent receved " + intent.getAction());
		PicTaker.initSettings(context);
		if (PicTaker.getRestartUponBoot()) {
			Intent main = new Intent(context, MainActivity.class);
			main.putExtra("RESTART_CAPTURE_AFTER_BOOT", true);
			// started from a receiver context, so the activity needs a new task
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(main);
		}
	}
}
