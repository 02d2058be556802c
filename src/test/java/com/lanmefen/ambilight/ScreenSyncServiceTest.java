/*
 * Robolectric tests of ScreenSyncService, with the FrameImageReader and ScreenProjection shadows
 * supplying screen frames. startScreenSync clicks the button, returns a granted consent, starts
 * the service from the intent the activity fired, and consumes the Lan.ATX packet of its first
 * teardown. packet() then pushes one frame of the set picture through the projection and reads the
 * matching Lan.ATL packet from the socket bound in setUp. Tests change the shared AmbiCore.CFG
 * between frames and check the next frame's colours, as letters from byte 6.
 */
package com.lanmefen.ambilight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.lanmefen.ambilight.stubs.FrameImageReader;
import com.lanmefen.ambilight.stubs.ScreenProjection;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameImageReader.class, ScreenProjection.Manager.class, ScreenProjection.Projection.class})
public class ScreenSyncServiceTest {
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, BLACK = 0xFF000000;
    // Writes through c change the static AmbiCore.CFG itself; tests change it mid-sync and check
    // the next frame.
    private final AmbiCore.Config c = AmbiCore.CFG;
    private MainActivity activity;
    private ServiceController<ScreenSyncService> service;
    private DatagramSocket esp;

    @Before
    public void setUp() throws Exception {
        Lan.reset();
        Lan.smallPlainStrip();
        // Bound before any sync starts so the teardown packet of startScreenSync is caught;
        // tearDown closes it so the next test can bind the port again.
        esp = Lan.listen(AmbiCore.AT_UDP_PORT);
        // 1 wide, 2 tall: a red top row over a blue bottom row.
        FrameImageReader.setPicture(1, 2, RED, BLUE);
    }

    @After
    public void tearDown() {
        esp.close();
    }

    /** Screen sync as the user starts it: the button, a granted consent, the service it starts. */
    private void startScreenSync() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity sa = shadowOf(activity);
        Lan.click(activity, "Screen sync");
        // The ScreenProjection.Manager shadow gives a projection only for RESULT_OK with non-null
        // data, so both are needed here.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent("granted"));
        // Robolectric only records the started service; the test builds it from that intent and
        // runs onCreate and onStartCommand with startId 1.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(ScreenSyncService.class, start).create().startCommand(0, 1);
        // startCapture first tears down any earlier session, which yields once.
        assertArrayEquals(Lan.ATX, Lan.receive(esp, Lan.ATX));
    }

    /** One frame of the picture through the projection, as it reaches the controller. */
    private byte[] packet() throws Exception {
        Thread.sleep(2); // past the 1 ms frame budget of targetFps 1000
        assertTrue(ScreenProjection.deliverFrame());
        byte[] pkt = Lan.receive(esp, Lan.ATL);
        // Bytes 4 and 5 hold the LED count big-endian: 0x00, 0x0C gives 12.
        assertEquals(12, ((pkt[4] & 0xFF) << 8) | (pkt[5] & 0xFF));
        return pkt;
    }

    private String frame() throws Exception {
        return Lan.letters(packet(), 6);
    }

    @Test
    public void startPostsTheNotificationAndFramesReachTheControllerUntilStop() throws Exception {
        startScreenSync();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("ambilight_sync_ch", n.getChannelId());
        assertEquals("Stop Sync", n.actions[0].title.toString());
        assertEquals(R.drawable.ic_notif, n.getSmallIcon().getResId());
        assertTrue(AmbiCore.screenSyncRunning);
        assertTrue(Lan.await(() -> Lan.shows(activity, "Screen Sync")));

        // Left runs bottom to top, then top, right top to bottom, bottom right to left.
        assertEquals("BRRRRRRBBBBB", frame());

        Lan.click(activity, "Screen sync");
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The stop intent from the second click goes to the same service instance as startId 2.
        service.withIntent(stop).startCommand(0, 2);
        assertArrayEquals(Lan.ATX, Lan.receive(esp, Lan.ATX));
        assertFalse(AmbiCore.screenSyncRunning);
        assertTrue(Lan.await(() -> Lan.shows(activity, "Stopped")));
    }

    @Test
    public void wledModeSendsTwoTwoAndTheColoursToItsPort() throws Exception {
        c.wledMode = true;
        try (DatagramSocket wled = Lan.listen(21324)) {
            startScreenSync();
            assertTrue(ScreenProjection.deliverFrame());
            byte[] pkt = Lan.receive(wled, (byte) 2, (byte) 2);
            // Two header bytes plus 3 bytes for each of 12 LEDs gives 38.
            assertEquals(2 + 12 * 3, pkt.length);
            assertEquals("BRRRRRRBBBBB", Lan.letters(pkt, 2));
        }
    }

    @Test
    public void theProjectionEndingStopsTheSync() throws Exception {
        startScreenSync();
        // The shadow clears the surface and calls each registered callback's onStop, directly or
        // through its Handler.
        ScreenProjection.end();
        assertArrayEquals(Lan.ATX, Lan.receive(esp, Lan.ATX));
        assertFalse(AmbiCore.screenSyncRunning);
        assertTrue(Lan.await(() -> Lan.shows(activity, "Stopped")));
    }

    @Test
    public void blackBarsAreCroppedPerBarMode() throws Exception {
        // Eight rows: black, three red, three blue, black, which makes a letterbox.
        FrameImageReader.setPicture(1, 8, BLACK, RED, RED, RED, BLUE, BLUE, BLUE, BLACK);
        startScreenSync();
        // Auto: the letterbox is taken only once it has held for 14 frames.
        assertEquals('.', frame().charAt(2));
        // Frame 1 above plus 13 here makes 14 letterboxed frames; the 15th must come out cropped.
        for (int i = 0; i < 13; i++) frame();
        assertEquals("BRRRRRRBBBBB", frame());
        c.barMode = 2;
        assertEquals("BR....RB....", frame());
        c.barMode = 3;
        assertEquals("BRRRRRRBBBBB", frame());
    }

    @Test
    public void startCornerAndDirectionMoveWhereTheStripStarts() throws Exception {
        startScreenSync();
        c.startCorner = 1;
        // The default string rotated left by two.
        assertEquals("RRRRRBBBBBBR", frame());
        c.startCorner = 0;
        c.direction = 1;
        // Exactly the default string reversed.
        assertEquals("BBBBBRRRRRRB", frame());
    }

    @Test
    public void brightnessDimsAndSmoothingBlendsWithTheLastFrame() throws Exception {
        startScreenSync();
        c.brightness = 50;
        // Byte 9 is the second LED's red, R in the default frame: 255 at 50 percent is 127.5, sent
        // as 127.
        assertEquals(127, packet()[6 + 3] & 0xFF);

        c.brightness = 100;
        FrameImageReader.setPicture(1, 1, RED);
        // Sends an all-red frame so it becomes the last frame for the blend.
        packet();
        c.smoothPct = 50;
        FrameImageReader.setPicture(1, 1, BLUE);
        byte[] pkt = packet();
        // 0.45 of the last frame and 0.55 of this one.
        assertEquals(115, pkt[6] & 0xFF);
        assertEquals(140, pkt[8] & 0xFF);
    }
}
