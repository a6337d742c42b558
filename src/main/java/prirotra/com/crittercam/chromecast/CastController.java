package prirotra.com.crittercam.chromecast;

import android.content.Context;

/** skeleton */
public class CastController {
    public static CastController retrieveRunningInstance(Context ctx) { return new CastController(); }
    public boolean init() { return false; }
    public void silentCast(String uri, String deviceName, boolean isVideo) { }
    public void stopSilentCast() { }
    public void onDestroy() { }
}
