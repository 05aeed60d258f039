/*
 * Tests make a Loopback, point the singleton at it, start the client and accept its socket; read
 * and text gather what the client sends up to a pause, des and decrypt undo its encoding, and
 * cleanUp stops the singleton's session after each test.
 */
package com.zenlara.qdriver.netty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A loopback server standing for the head unit in the tests, and the clean-up of the singleton.
 */
class Loopback implements AutoCloseable {
    static {
        // as MainActivity does, so that the singleton's handler has time-outs whichever test makes it
        NettyClient.TIME_OUT = true;
    }

    final ServerSocket server;

    Loopback() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Port 0 picks a free port; the 10-second accept timeout turns a client that never
        // connects into a failure rather than a hang.
        server.setSoTimeout(10000);
    }

    int port() {
        return server.getLocalPort();
    }

    /** Points the app's client at this server. */
    MyNettyClient point() {
        MyNettyClient client = MyNettyClient.getInstance();
        client.setHost("127.0.0.1");
        client.setPort(port());
        return client;
    }

    Socket accept() throws IOException {
        Socket socket = server.accept();
        // Reads from the accepted link also give up after 10 seconds.
        socket.setSoTimeout(10000);
        return socket;
    }

    /** Reads what arrives until the sender pauses; empty when nothing comes. */
    static byte[] read(Socket socket, int waitMillis) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        byte[] buf = new byte[8192];
        socket.setSoTimeout(waitMillis);
        try {
            // The first read waits up to waitMillis and later ones 300 ms, so two sends less than
            // 300 ms apart come back joined; end of stream also ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                socket.setSoTimeout(300);
            }
        } catch (SocketTimeoutException e) {
            // the sender paused
        }
        return out.toByteArray();
    }

    static String text(Socket socket) throws IOException {
        return new String(read(socket, 10000), StandardCharsets.UTF_8);
    }

    static String decrypt(String text, String algorithm, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
        // algorithm names both the cipher and the key type, DES or AES; malformed Base64 throws
        // IllegalArgumentException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    static String des(String text) throws Exception {
        // Uses the same key as DESUtil, so this undoes the client's default encoding.
        return decrypt(text, "DES", "QDriver1");
    }

    /** Starts the client's session on its own thread, as the app does. */
    static void start(NettyClient client) {
        new Thread(() -> {
            try {
                client.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /** Ends the singleton's session and its reconnect loop, so that nothing reaches the next test. */
    static void cleanUp(NettyClient client) throws InterruptedException {
        client.setNettyLife(null);
        Thread.sleep(600); // a NettyService.runFinish may still be about to connect again
        // disconnect is repeated until run clears, since a reconnect may start between calls; each
        // pause gives it time to take effect.
        do {
            client.disconnect();
            Thread.sleep(200);
        } while (client.run);
        Thread.sleep(200); // connectFinish swaps the handler after run is cleared
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
