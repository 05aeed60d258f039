/*
 * Runs the MyNettyClient singleton against a Loopback head unit: pushed AAC frames must reach a
 * registered callback in order and stop once it is unregistered, server mode must take the head
 * unit's connection and carry data both ways, and a NettyLife must hear a session's lifecycle and
 * a refused connect. Shared singleton state is reset after every test.
 */
package com.zenlara.qdriver.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * The queue hands pushes from the client's threads to the test thread; each is a List of the
     * tag and the frame body.
     */
    private final BlockingQueue<List<?>> pushed = new LinkedBlockingQueue<>();
    private final PushCallbackListener listener = result -> pushed.add((List<?>) result);

    private static byte[] frame(String body) {
        // For example, f7 gives AAC0002f7; a body over 9999 characters would overflow the four
        // digits.
        return String.format("AAC%04d%s", body.length(), body).getBytes(StandardCharsets.US_ASCII);
    }

    private void assertPushed(String body) throws InterruptedException {
        // After five silent seconds poll gives null and list.get throws, so the test fails instead
        // of hanging.
        List<?> list = pushed.poll(5, TimeUnit.SECONDS);
        assertEquals("aac", list.get(0));
        assertArrayEquals(body.getBytes(StandardCharsets.US_ASCII), (byte[]) list.get(1));
    }

    @After
    public void cleanUp() throws Exception {
        // The callback, session and server-mode flag live on shared or static state, so each is
        // reset for the next test.
        MyNettyClient.getInstance().unregisterPushCallback("aac");
        Loopback.cleanUp(MyNettyClient.getInstance());
        NettyClient.isServer = false;
    }

    @Test
    public void framesFromTheHeadUnitReachThePushCallbackInOrderUntilUnregistered() throws Exception {
        try (Loopback headUnit = new Loopback()) {
            MyNettyClient client = headUnit.point();
            client.registerPushCallback("aac", listener);
            client.startConnectThread();
            Socket link = headUnit.accept();
            StringBuilder frames = new StringBuilder();
            for (int i = 0; i < 50; i++) {
                frames.append(new String(frame("f" + i), StandardCharsets.US_ASCII));
            }
            // All fifty frames go out in one write, so the decoder must split them however TCP
            // groups the bytes.
            link.getOutputStream().write(frames.toString().getBytes(StandardCharsets.US_ASCII));
            for (int i = 0; i < 50; i++) {
                assertPushed("f" + i);
            }
            client.unregisterPushCallback("aac");
            link.getOutputStream().write(frame("late"));
            // Half a second without a push stands for never.
            assertNull(pushed.poll(500, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void inServerModeTheHeadUnitConnectsToTheApp() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            // Closing the socket frees a port just found unused, for the client to listen on.
            port = free.getLocalPort();
        }
        NettyClient.isServer = true;
        MyNettyClient client = MyNettyClient.getInstance();
        client.setPort(port);
        client.registerPushCallback("aac", listener);
        client.startConnectThread();
        Socket headUnit = null;
        // The client listens from its own thread, so connecting is retried every 100 ms, up to 50
        // refusals.
        for (int i = 0; headUnit == null; i++) {
            try {
                headUnit = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                assertTrue(i < 50);
                Thread.sleep(100);
            }
        }
        headUnit.getOutputStream().write(frame("from unit"));
        assertPushed("from unit");
        client.sendData("to unit");
        assertEquals("to unit", Loopback.text(headUnit));
        client.disconnect();
        // disconnect must close the accepted link, which the head unit reads as end of stream.
        assertEquals(-1, headUnit.getInputStream().read());
        headUnit.close();
    }

    /** Waits for all the expected events, which arrive from several threads, so in no fixed order. */
    private static List<String> until(BlockingQueue<String> events, String... expected) throws InterruptedException {
        List<String> heard = new ArrayList<>();
        while (!heard.containsAll(Arrays.asList(expected))) {
            String event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("heard only " + heard, event);
            heard.add(event);
        }
        return heard;
    }

    @Test
    public void theNettyLifeHearsALinksLifeAndARefusal() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        NettyLife life = new NettyLife() {
            public void active() { events.add("active"); }
            public void inactive() { events.add("inactive"); }
            public void registered() { events.add("registered"); }
            public void unRegistered() { events.add("unRegistered"); }
            public void exception(int exCode) { events.add("exception:" + exCode); }
            public void runFinish() { events.add("runFinish"); }
        };
        Loopback headUnit = new Loopback();
        MyNettyClient client = headUnit.point();
        // The listener is set through QDriverNettyClient, yet it must hear the session that
        // MyNettyClient starts.
        QDriverNettyClient.getInstance().setNettyLife(life);
        client.startConnectThread();
        // Closing the link at once ends the session; closing the server makes the next start's
        // connect refused.
        headUnit.accept().close();
        headUnit.close();
        List<String> heard = until(events, "registered", "active", "inactive", "unRegistered", "runFinish");
        // Only registered is fixed as first; the rest may come in any order.
        assertEquals("registered", heard.get(0));

        client.startConnectThread();
        until(events, "exception:" + NettyLife.EXCEPTION_REFUSED, "runFinish");
    }
}
