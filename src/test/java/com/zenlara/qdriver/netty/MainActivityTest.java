/*
 * Drives the app through MainActivity: tapping gps must start NettyService, which must connect to
 * the loopback head unit, toast and broadcast its success, reconnect after the link drops and stop
 * reconnecting once destroyed.
 */
package com.zenlara.qdriver.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void cleanUp() throws InterruptedException {
        Loopback.cleanUp(MyNettyClient.getInstance());
    }

    @Test
    public void gpsTapConnectsToTheHeadUnitAndReconnectsAfterADropUntilTheServiceIsDestroyed() throws Exception {
        try (Loopback headUnit = new Loopback()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Checked before point sets the client's host, so this is the value the activity left.
            assertEquals("127.0.0.1", MyNettyClient.NETTY_HOST);
            headUnit.point();
            activity.findViewById(R.id.gps).performClick();
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(NettyService.class.getName(), intent.getComponent().getClassName());
            ServiceController<NettyService> service = Robolectric.buildService(NettyService.class, intent).create().bind();

            Socket first = headUnit.accept();
            // Main-looper work runs only when idled, so it is idled every 50 ms until a broadcast
            // appears, giving up after about five seconds.
            for (int i = 0; i < 100 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals("active", ShadowToast.getTextOfLatestToast());
            assertEquals("nettyconnectsuccee", shadowOf(app).getBroadcastIntents().get(0).getAction());

            first.close();
            // Closing the first link must make the service connect again, which this accept
            // awaits.
            Socket second = headUnit.accept();
            service.destroy();
            // Once destroyed, the service must close the live link, read here as end of stream,
            // and must not connect again within 1.5 seconds.
            assertEquals(-1, second.getInputStream().read());
            headUnit.server.setSoTimeout(1500);
            assertThrows(SocketTimeoutException.class, headUnit::accept);
            second.close();
        }
    }
}
