/*
 * Stand-in for the car head unit (a device), for trying the app on this machine.
 * Not the real head unit: it listens on the loopback address, accepts the app's connection (and
 * the next one after a drop), prints each request it receives DES-decrypted with the module's key
 * (the raw text where it does not decrypt) and, when given a file, streams the file's bytes to
 * the app in AACDecoderHandler's frames: "AAC", the body's length as 4 decimal digits, the body.
 *
 * Run: java stubs/HeadUnit.java [port, default 40800] [file]
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HeadUnit {
    private static final String KEY = "QDriver1";
    private static final int MAX_BODY = 9999;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 40800;
        byte[] file = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : new byte[0];
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("head unit listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket app = server.accept()) {
                    System.out.println("app connected from " + app.getRemoteSocketAddress());
                    OutputStream out = app.getOutputStream();
                    for (int i = 0; i < file.length; i += MAX_BODY) {
                        int n = Math.min(MAX_BODY, file.length - i);
                        out.write(String.format("AAC%04d", n).getBytes(StandardCharsets.US_ASCII));
                        out.write(file, i, n);
                    }
                    out.flush();
                    InputStream in = app.getInputStream();
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        System.out.println("request: " + decrypt(new String(buf, 0, n, StandardCharsets.UTF_8)));
                    }
                    System.out.println("app disconnected");
                } catch (Exception e) {
                    System.out.println("link error: " + e);
                }
            }
        }
    }

    private static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "DES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return text;
        }
    }
}
