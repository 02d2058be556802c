/*
 * Robolectric tests of music sync: hear() feeds the microphone a square wave, pressMusic() opens
 * MainActivity and clicks Music, and each test catches the UDP packets for AmbiCore.AT_UDP_PORT on
 * a local socket and compares their LED bytes. A second click on Music stops the sync, which the
 * tests see as the Lan.ATX packet, AmbiCore.musicSyncRunning and the status text. AmbiCore state
 * is static, and setUp calls Lan.reset before each test.
 */
package com.lanmefen.ambilight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MusicSyncTest {
    @Before
    public void setUp() throws Exception {
        Lan.reset();
        Lan.smallPlainStrip();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The microphone hears a square wave of this amplitude, and each read gives `count` samples. */
    private static void hear(int amplitude, int count) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Period of 40 samples, 20 at +amplitude then 20 at -amplitude; all of size is
                // filled even when count is smaller.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 40 < 20 ? amplitude : -amplitude);
                // Paces the reads to about one per 5 ms rather than returning at once.
                try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                // With count 0 every read reports no samples.
                return Math.min(size, count);
            }
        });
    }

    private static MainActivity pressMusic() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Lan.click(a, "Music");
        return a;
    }

    /** The first frame of a fresh music sync, which then stops. */
    private static byte[] firstFrame() throws Exception {
        // Bound before the click so the first packet can't be missed; closing it frees the port
        // for the next call.
        try (DatagramSocket esp = Lan.listen(AmbiCore.AT_UDP_PORT)) {
            MainActivity a = pressMusic();
            byte[] pkt = Lan.receive(esp, Lan.ATL);
            Lan.click(a, "Music");
            // The LED bytes start after the 6-byte header.
            return Arrays.copyOfRange(pkt, 6, pkt.length);
        }
    }

    private static int sum(byte[] leds) {
        int s = 0;
        // Masking counts each byte as unsigned, so byte -1 adds 255.
        for (byte b : leds) s += b & 0xFF;
        return s;
    }

    @Test
    public void loudMusicLightsTheStripBrighterThanSilenceUntilPressedAgain() throws Exception {
        hear(0, 1024);
        int silence = sum(firstFrame());
        hear(20000, 1024);
        try (DatagramSocket esp = Lan.listen(AmbiCore.AT_UDP_PORT)) {
            MainActivity a = pressMusic();
            assertTrue(AmbiCore.musicSyncRunning);
            assertTrue(Lan.await(() -> Lan.shows(a, "Music Sync")));
            byte[] pkt = Lan.receive(esp, Lan.ATL);
            // Byte 5 is the low byte of the LED count, 12 for this strip.
            assertEquals(12, pkt[5]);
            // Loud music must more than double the silent baseline's byte sum.
            assertTrue(sum(Arrays.copyOfRange(pkt, 6, pkt.length)) > 2 * silence);

            Lan.click(a, "Music");
            // The stop packet must equal Lan.ATX exactly.
            assertArrayEquals(Lan.ATX, Lan.receive(esp, Lan.ATX));
            assertFalse(AmbiCore.musicSyncRunning);
            assertTrue(Lan.await(() -> Lan.shows(a, "Stopped")));
        }
    }

    @Test
    public void eachStyleGivesItsOwnFrameAndNoSamplesSendNothing() throws Exception {
        hear(20000, 1024);
        Set<String> frames = new HashSet<>();
        for (int style = 0; style < 4; style++) {
            AmbiCore.CFG.musicStyle = style;
            frames.add(Arrays.toString(firstFrame()));
        }
        // Equal frames collapse in the set, so 4 means styles 0 to 3 each gave a different frame
        // from the same sound.
        assertEquals(4, frames.size());

        hear(20000, 0);
        try (DatagramSocket esp = Lan.listen(AmbiCore.AT_UDP_PORT)) {
            esp.setSoTimeout(500);
            MainActivity a = pressMusic();
            assertTrue(AmbiCore.musicSyncRunning);
            // With no samples the sync still runs, but no Lan.ATL packet may arrive within the 500
            // ms timeout.
            assertNull(Lan.receive(esp, Lan.ATL));
            Lan.click(a, "Music");
        }
    }
}
