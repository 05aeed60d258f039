/*
 * Checks what the client puts on a live link: each upload arrives DES-encrypted as JSON with its
 * code, the IMEI and an inner json string; requestData and sendData reach the head unit; sends
 * made before connecting are held and flushed on connect; a timed-out request fails and leaves the
 * queue; and the encode type picks AES under the aesKey property or sends nothing.
 */
package com.zenlara.qdriver.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenlara.qdriver.netty.bean.AliAppEnd;
import com.zenlara.qdriver.netty.bean.AliAppStart;
import com.zenlara.qdriver.netty.bean.AliGpsInfo;
import com.zenlara.qdriver.netty.bean.AliLinkEnd;
import com.zenlara.qdriver.netty.bean.AliLinkStart;
import com.zenlara.qdriver.netty.bean.AliUseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    /**
     * Ignores results, for uploads whose replies are not checked.
     */
    private static final CallbackImpl<String> NONE = new CallbackImpl<String>() {
        @Override
        public void onSuccess(String result) {
        }
    };

    private static class Listener implements CallbackListener {
        /**
         * Failures queue up for the test to wait on; a fifth failure before any is taken makes add
         * throw IllegalStateException.
         */
        final BlockingQueue<String> failures = new ArrayBlockingQueue<>(4);

        @Override
        public void onSuccess(String result) {
        }

        @Override
        public void onFailure(String errorMsg) {
            failures.add(errorMsg);
        }
    }

    /** A client of the app's own kind that picks its encode type. */
    private static class EncodedClient extends NettyClient {
        EncodedClient(String encode, int port) {
            super(encode);
            host = "127.0.0.1";
            this.port = port;
        }
    }

    private Loopback headUnit;
    private Socket link;

    /**
     * Points the singleton at a fresh loopback server and returns once its socket is accepted,
     * keeping both for received and cleanUp.
     */
    private MyNettyClient connect() throws Exception {
        headUnit = new Loopback();
        MyNettyClient client = headUnit.point();
        client.startConnectThread();
        link = headUnit.accept();
        return client;
    }

    private JsonObject received() throws Exception {
        // Takes one DES-encrypted message, decrypts it and parses it; each request must be read
        // before the next is sent, or read would join them.
        return JsonParser.parseString(Loopback.des(Loopback.text(link))).getAsJsonObject();
    }

    @After
    public void cleanUp() throws Exception {
        // aesKey is a JVM-wide property, so it is cleared before another test can see it.
        System.clearProperty("aesKey");
        Loopback.cleanUp(MyNettyClient.getInstance());
        if (headUnit != null) {
            headUnit.close();
        }
    }

    @Test
    public void uploadsReachTheHeadUnitDesEncryptedWithTheirCodes() throws Exception {
        connect();
        QDriverNettyClient q = QDriverNettyClient.getInstance();
        AliGpsInfo gps = new AliGpsInfo();
        gps.IMEI = "imei-1";
        gps.Latitude = "31.2";
        gps.city = "Shanghai";
        q.gpsUpload(gps, NONE);
        JsonObject bean = received();
        // IMEI rides on the outer bean, while Latitude and city go into the inner json string,
        // where city appears as City.
        assertEquals(QDriverNettyClient.UPLOAD_GPS, bean.get("code").getAsInt());
        assertEquals("imei-1", bean.get("IMEI").getAsString());
        JsonObject json = JsonParser.parseString(bean.get("json").getAsString()).getAsJsonObject();
        assertEquals("31.2", json.get("Latitude").getAsString());
        assertEquals("Shanghai", json.get("City").getAsString());
        // The client gives each request a non-empty id, since none is set here.
        assertFalse(bean.get("id").getAsString().isEmpty());

        AliAppStart appStart = new AliAppStart();
        appStart.AppVer = "2.0";
        q.appStart(appStart, NONE);
        bean = received();
        assertEquals(QDriverNettyClient.UPLOAD_APP_START, bean.get("code").getAsInt());
        assertEquals("2.0", JsonParser.parseString(bean.get("json").getAsString()).getAsJsonObject().get("AppVer").getAsString());
        q.appEnd(new AliAppEnd(), NONE);
        assertEquals(QDriverNettyClient.UPLOAD_APP_END, received().get("code").getAsInt());
        q.linkStart(new AliLinkStart(), NONE);
        assertEquals(QDriverNettyClient.UPLOAD_LINK_START, received().get("code").getAsInt());
        q.linkEnd(new AliLinkEnd(), NONE);
        assertEquals(QDriverNettyClient.UPLOAD_LINK_END, received().get("code").getAsInt());
        q.useApp(new AliUseApp(), NONE);
        assertEquals(QDriverNettyClient.UPLOAD_APP_USE, received().get("code").getAsInt());
    }

    @Test
    public void requestDataAndSendDataReachTheHeadUnit() throws Exception {
        MyNettyClient client = connect();
        // The json string is sent as given, nested as a string rather than as an object.
        client.requestData(new NettyBean(7, "{\"a\":1}", "imei-2"), new Listener());
        JsonObject bean = received();
        assertEquals(7, bean.get("code").getAsInt());
        assertEquals("{\"a\":1}", bean.get("json").getAsString());

        Map<String, Object> map = new HashMap<>();
        map.put("code", 8);
        map.put("IMEI", "imei-3");
        // A map's entries become the outer bean's fields, as code and IMEI show.
        QDriverNettyClient.getInstance().requestData(map, new Listener());
        bean = received();
        assertEquals(8, bean.get("code").getAsInt());
        assertEquals("imei-3", bean.get("IMEI").getAsString());

        // sendData writes strings and byte arrays raw, without DES, unlike requestData.
        client.sendData("plain");
        assertEquals("plain", Loopback.text(link));
        client.sendData(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, Loopback.read(link, 10000));
    }

    @Test
    public void requestsMadeBeforeTheLinkIsUpAreSentOnceItIs() throws Exception {
        headUnit = new Loopback();
        MyNettyClient client = headUnit.point();
        // Nothing is connected yet, so both sends must wait and go out in order on connect,
        // arriving close enough together to read as one string.
        client.sendData("early");
        client.sendData(new byte[] {'!', '?'});
        client.startConnectThread();
        link = headUnit.accept();
        assertEquals("early!?", Loopback.text(link));
    }

    @Test
    public void aRequestThatTimesOutFailsAndLeavesTheQueue() throws Exception {
        headUnit = new Loopback();
        MyNettyClient client = headUnit.point();
        int timeSize = NettyTimer.TIME_SIZE;
        // TIME_SIZE is static; it is lowered so the request times out within the five-second poll,
        // and restored before the next step.
        NettyTimer.TIME_SIZE = 200;
        Listener listener = new Listener();
        client.requestData(new NettyBean(9, "{}", null, 1), listener);
        assertEquals("网络超时，请检查网络！", listener.failures.poll(5, TimeUnit.SECONDS));
        NettyTimer.TIME_SIZE = timeSize;
        // This must be all the head unit gets on connect, showing that the timed-out request left
        // the queue.
        client.sendData("after");
        client.startConnectThread();
        link = headUnit.accept();
        assertEquals("after", Loopback.text(link));
    }

    @Test
    public void aesEncodeTypeSendsAesWithTheSetKeyAndAnUnknownTypeSendsNothing() throws Exception {
        Listener keyless = new Listener();
        // The client never connected, so sendMsg fails at once through onFailure and poll needs no
        // wait.
        new EncodedClient("aes", 0).qDriverHandler.sendMsg(new NettyBean(11, "{}", null), keyless);
        assertEquals("消息发送失败,连接尚未建立!", keyless.failures.poll());
        String key = "0123456789abcdef";
        // The client takes its AES key from this property; sixteen ASCII characters make an
        // AES-128 key.
        System.setProperty("aesKey", key);
        headUnit = new Loopback();
        for (String encode : new String[] {"aes", "none"}) {
            EncodedClient client = new EncodedClient(encode, headUnit.port());
            Loopback.start(client);
            link = headUnit.accept();
            client.qDriverHandler.sendMsg(new NettyBean(10, "{}", null), new Listener());
            // A second without data ends the read, so for none an empty array means nothing was
            // sent.
            byte[] sent = Loopback.read(link, 1000);
            client.disconnect();
            if (encode.equals("aes")) {
                String json = Loopback.decrypt(new String(sent, StandardCharsets.UTF_8), "AES", key);
                assertEquals(10, JsonParser.parseString(json).getAsJsonObject().get("code").getAsInt());
            } else {
                assertEquals(0, sent.length);
            }
        }
    }
}
