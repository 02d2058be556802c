package com.lanmefen.ambilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Lan.reset();
    }

    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void opensFromTheLauncherWithTheAppLabelAndListens() {
        assertEquals("Ambilight", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertSame(start(), AmbiCore.listener);
    }

    @Test
    public void discoverFillsTheHostAndCountsFromTheReply() throws Exception {
        MainActivity a = start();
        try (DatagramSocket responder = Lan.listen(AmbiCore.DISC_UDP_PORT)) {
            Lan.click(a, "Discover");
            DatagramPacket q = new DatagramPacket(new byte[64], 64);
            responder.receive(q);
            assertEquals("AT_AMBI_WHO", new String(q.getData(), 0, q.getLength(), "US-ASCII"));
            byte[] r = "{\"topCount\":5,\"bottomCount\":6,\"leftCount\":7,\"rightCount\":8}".getBytes("UTF-8");
            responder.send(new DatagramPacket(r, r.length, q.getSocketAddress()));
        }
        assertTrue(Lan.await(() -> Lan.shows(a, "Found 127.0.0.1")));
        assertEquals("127.0.0.1", AmbiCore.CFG.espIp);
        assertTrue(Lan.shows(a, "top 5, bottom 6, left 7, right 8"));
        assertTrue(Lan.shows(a, "Left LEDs: 7"));
    }

    @Test
    public void saveThenLoadMovesTheLayoutThroughHttpAndNoReplyIsAFailure() throws Exception {
        JSONObject controller = new JSONObject();
        HttpServer server = Lan.layoutServer(controller);
        AmbiCore.Config c = AmbiCore.CFG;
        c.espIp = "127.0.0.1:" + server.getAddress().getPort();
        MainActivity a = start();
        try {
            c.topCount = 11; c.bottomCount = 12; c.leftCount = 13; c.rightCount = 14; c.startCorner = 2; c.direction = 1;
            Lan.click(a, "Save layout");
            assertTrue(Lan.await(() -> Lan.shows(a, "Save layout ·")));
            assertEquals(13, controller.getInt("leftCount"));
            assertEquals(1, controller.getInt("direction"));

            c.topCount = c.bottomCount = c.leftCount = c.rightCount = c.startCorner = c.direction = 0;
            Lan.click(a, "Load layout");
            assertTrue(Lan.await(() -> Lan.shows(a, "Load layout · top 11")));
            assertEquals(14, c.rightCount);
            assertEquals(2, c.startCorner);
        } finally {
            server.stop(0);
        }
        Lan.click(a, "Load layout");
        assertTrue(Lan.await(() -> Lan.shows(a, "Failed")));
    }

    @Test
    public void screenSyncStartsTheServiceOnlyWithConsent() {
        MainActivity a = start();
        ShadowActivity sa = shadowOf(a);
        Lan.click(a, "Screen sync");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Lan.shows(a, "refused"));

        Lan.click(a, "Screen sync");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent("granted"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenSyncService.class.getName(), started.getComponent().getClassName());
        assertEquals(ScreenSyncService.ACTION_START, started.getAction());
        assertEquals(Activity.RESULT_OK, started.getIntExtra(ScreenSyncService.EXTRA_RESULT_CODE, 0));
        assertEquals("granted", ((Intent) started.getParcelableExtra(ScreenSyncService.EXTRA_DATA)).getAction());
    }

    @Test
    public void aChangedControlChangesItsSetting() {
        MainActivity a = start();
        SeekBar brightness = (SeekBar) Lan.control(a, "Brightness %");
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 40, true);
        assertEquals(40, AmbiCore.CFG.brightness);
        assertTrue(Lan.shows(a, "Brightness %: 40"));

        SeekBar rotation = (SeekBar) Lan.control(a, "Camera rotation");
        shadowOf(rotation).getOnSeekBarChangeListener().onProgressChanged(rotation, 2, true);
        assertEquals(180, AmbiCore.CFG.camRotate);

        Lan.control(a, "WLED mode").performClick();
        assertTrue(AmbiCore.CFG.wledMode);
    }
}
