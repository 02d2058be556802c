package com.lanmefen.ambilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmbiCoreNetworkTest {
    private final AmbiCore.Config c = AmbiCore.CFG;

    @Before
    public void setUp() throws Exception {
        Lan.reset();
    }

    @Test
    public void discoveryGivesTheReplyWithTheSendersAddressOrNullWhenNoneAnswers() throws Exception {
        try (DatagramSocket responder = Lan.listen(AmbiCore.DISC_UDP_PORT)) {
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket q = new DatagramPacket(new byte[64], 64);
                    responder.receive(q);
                    byte[] r = "{\"topCount\":3,\"ip\":\"\"}".getBytes("UTF-8");
                    responder.send(new DatagramPacket(r, r.length, q.getSocketAddress()));
                } catch (Exception ignored) {}
            });
            answer.start();
            JSONObject o = AmbiCore.discoverController();
            answer.join();
            assertEquals("127.0.0.1", o.getString("ip"));
            assertEquals(3, o.getInt("topCount"));
        }
        assertNull(AmbiCore.discoverController());
    }

    @Test
    public void httpJsonGetsAndPostsJsonAndGivesNullOnAnErrorStatus() throws Exception {
        HttpServer server = Lan.layoutServer(new JSONObject().put("topCount", 9));
        String host = "127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(9, AmbiCore.httpJson(host, MainActivity.LAYOUT_PATH, null).getInt("topCount"));
            JSONObject merged = AmbiCore.httpJson(host, MainActivity.LAYOUT_PATH, "{\"direction\":1}");
            assertEquals(1, merged.getInt("direction"));
            assertEquals(1, AmbiCore.httpJson(host, MainActivity.LAYOUT_PATH, null).getInt("direction"));
            assertNull(AmbiCore.httpJson(host, MainActivity.LAYOUT_PATH, "not json"));
            assertNull(AmbiCore.httpJson(host, "/missing", null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void applyConfigJsonClampsCountsKeepsBadValuesAndAnEmptyHost() throws Exception {
        c.espIp = "controller.lan";
        AmbiCore.applyConfigJson(new JSONObject("{\"ip\":\"\",\"topCount\":70000,\"bottomCount\":-5,"
                + "\"leftCount\":\"many\",\"rightCount\":12,\"startCorner\":3,\"direction\":1}"));
        assertEquals("controller.lan", c.espIp);
        assertEquals(65535, c.topCount);
        assertEquals(0, c.bottomCount);
        assertEquals(24, c.leftCount);
        assertEquals(12, c.rightCount);
        assertEquals(3, c.startCorner);
        assertEquals(1, c.direction);
    }
}
