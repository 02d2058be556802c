package com.lanmefen.ambilight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Test helpers: every address at 127.0.0.1, its UDP ports receiving, the app's screen. */
final class Lan {
    private Lan() {}

    /** Puts every CFG setting back to its default and every address at 127.0.0.1. */
    static void reset() throws Exception {
        AmbiCore.Config fresh = new AmbiCore.Config();
        for (Field f : AmbiCore.Config.class.getFields()) f.set(AmbiCore.CFG, f.get(fresh));
        AmbiCore.CFG.fallbackIp = AmbiCore.CFG.broadcastIp = "127.0.0.1";
        AmbiCore.listener = null;
        AmbiCore.screenSyncRunning = AmbiCore.cameraSyncRunning = AmbiCore.musicSyncRunning = false;
    }

    /** Four LEDs at top and bottom, two at each side, shown as they are taken. */
    static void smallPlainStrip() {
        AmbiCore.Config c = AmbiCore.CFG;
        c.espIp = "127.0.0.1";
        c.topCount = c.bottomCount = 4;
        c.leftCount = c.rightCount = 2;
        c.smoothPct = c.biasFloor = 0;
        c.vibrancePct = 100;
        c.targetFps = 1000;
    }

    static DatagramSocket listen(int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress("127.0.0.1", port));
        s.setSoTimeout(3000);
        return s;
    }

    /** The next datagram that starts with the prefix, or null when none comes in time. */
    static byte[] receive(DatagramSocket s, byte... prefix) throws IOException {
        byte[] buf = new byte[4096];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                byte[] d = Arrays.copyOf(p.getData(), p.getLength());
                if (d.length >= prefix.length && Arrays.equals(Arrays.copyOf(d, prefix.length), prefix)) return d;
            }
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    static final byte[] ATL = {'A', 'T', 'L', 1}, ATX = {'A', 'T', 'X', 0};

    /** One letter per LED from offset on: the strongest of R, G and B, or '.' when it is dark. */
    static String letters(byte[] pkt, int offset) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i + 2 < pkt.length; i += 3) {
            int r = pkt[i] & 0xFF, g = pkt[i + 1] & 0xFF, b = pkt[i + 2] & 0xFF, m = Math.max(r, Math.max(g, b));
            sb.append(m < 100 ? '.' : m == r ? 'R' : m == g ? 'G' : 'B');
        }
        return sb.toString();
    }

    /** A controller's layout over HTTP on 127.0.0.1: GET gives it, a POST merges its fields. */
    static HttpServer layoutServer(JSONObject state) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(MainActivity.LAYOUT_PATH, ex -> {
            try {
                synchronized (state) {
                    if ("POST".equals(ex.getRequestMethod())) {
                        JSONObject sent = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                        for (Iterator<String> k = sent.keys(); k.hasNext(); ) {
                            String key = k.next();
                            state.put(key, sent.get(key));
                        }
                    }
                    byte[] out = state.toString().getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(200, out.length);
                    ex.getResponseBody().write(out);
                }
            } catch (Exception e) {
                ex.sendResponseHeaders(400, -1);
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Whether any text on the activity's screen contains the words. */
    static boolean shows(Activity a, String words) {
        return find(a.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains(words)) != null;
    }

    static void click(Activity a, String label) {
        find(a.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals(label)).performClick();
    }

    /** The control placed after the setting's label, e.g. "Brightness %". */
    static View control(Activity a, String setting) {
        View label = find(a.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith(setting + ":"));
        ViewGroup parent = (ViewGroup) label.getParent();
        return parent.getChildAt(parent.indexOfChild(label) + 1);
    }

    private static View find(View v, java.util.function.Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }
}
