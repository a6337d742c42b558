/*
 * Starts the app from a launcher intent on the Robolectric phone host and checks three things at
 * once: the local web server answers on port 8000, discovery lists the cast device installed
 * before start, and a battery broadcast reaches MainActivity's static fields. It then arms a lapse
 * alarm and checks that the back key cancels it while the activity stays open.
 */
package prirotra.com.crittercam;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.BatteryManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import crittercam.host.CastDevice;
import crittercam.host.Phone;
import prirotra.com.crittercam.server.SharableDeviceActiveList;

/** J1: the app opens from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private MainActivity main;

    @Before
    public void open() throws Exception {
        Phone.setUp();
        CastDevice.install(Phone.app());
        main = (MainActivity) Phone.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("prirotra.com.crittercam"));
    }

    @After
    public void close() {
        Phone.tearDown();
    }

    private static int get(String url) throws Exception {
        // Polls until the server accepts a connection, running the request through
        // Phone.inBackground. An IOException is retried every 100 ms until the 102nd attempt (i =
        // 101) fails, which gives the server about ten seconds to come up.
        return Phone.inBackground(() -> {
            for (int i = 0; ; i++) {
                try {
                    return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
                } catch (IOException e) {
                    if (i > 100) throw e;
                    Thread.sleep(100);
                }
            }
        });
    }

    @Test
    public void opensStartsServerAndDiscoveryTracksBatteryAndBackStopsCapture() throws Exception {
        assertTrue(main.findViewById(R.id.button_first).isShown());
        assertEquals(204, get("http://127.0.0.1:8000/generate_204"));
        assertNotNull(SharableDeviceActiveList.getDeviceByName(CastDevice.get().getName()));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 55).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 273);
        // Sticky, so a receiver that registers late still gets it; pump delivers it.
        main.sendStickyBroadcast(battery);
        Phone.pump();
        assertEquals(55, MainActivity.battery);
        // Android reports temperature in tenths of a degree, so 273 becomes 27 by integer
        // division.
        assertEquals(27, MainActivity.temp);

        PicTaker.setParameter("lapseradio", "lapse");
        PicTaker.restartAlarm(main);
        assertTrue(PicTaker.isAlarmActive());
        main.onBackPressed();
        assertFalse(PicTaker.isAlarmActive());
        // Back stops capture but does not close the activity.
        assertFalse(main.isFinishing());
    }
}
