package prirotra.com.crittercam;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import crittercam.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void opensAndStartsTheWebServer() throws Exception {
        MainActivity main = (MainActivity) Phone.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("prirotra.com.crittercam"));
        assertNotNull(main.findViewById(R.id.button_first));
        int code = Phone.inBackground(() -> {
            for (int i = 0; ; i++) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8000/generate_204").openConnection();
                    return c.getResponseCode();
                } catch (java.io.IOException e) {
                    if (i > 100) throw e;
                    Thread.sleep(100);
                }
            }
        });
        assertEquals(204, code);
    }
}
