/*
 * Runs the app headless under Robolectric until killed: opens MainActivity, taps the gps view,
 * starts the service that tap asked for, then polls the main looper and prints each new toast and
 * broadcast.
 */
package com.zenlara.qdriver.netty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host here: mvn test -Dtest=AppLauncher. Runs until stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.gps).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records startService, so the service is created and bound by hand from
        // the recorded intent.
        Robolectric.buildService(NettyService.class, service).create().bind();
        Toast shown = null;
        int broadcasts = 0;
        while (true) {
            // The main looper is paused under Robolectric; idle runs what other threads posted to
            // it, so posted work such as toasts happens.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.getLatestToast() != shown) {
                shown = ShadowToast.getLatestToast();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // broadcasts counts the intents already printed, so each action prints once.
            for (; broadcasts < shadowOf(app).getBroadcastIntents().size(); broadcasts++) {
                System.out.println("Broadcast: " + shadowOf(app).getBroadcastIntents().get(broadcasts).getAction());
            }
            Thread.sleep(100);
        }
    }
}
