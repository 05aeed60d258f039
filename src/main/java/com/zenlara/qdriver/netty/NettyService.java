/*
 * Android service that drives the singleton client: onBind registers the service as the NettyLife
 * and starts a connection thread. Most callbacks only log, but active shows a toast and sends a
 * broadcast on the main thread.
 */
package com.zenlara.qdriver.netty;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

/**
 * Binding starts the client, and runFinish starts a new session 500 ms after each one ends,
 * until the service is destroyed.
 */
public class NettyService extends Service implements NettyLife {
    @Nullable
    @Override
    public IBinder onBind (Intent intent) {
        NLog.e("NettyService onBind");
        // setNettyLife comes before connectNetty so that the first session already reports to this
        // service.
        MyNettyClient.getInstance().setNettyLife(this);
        connectNetty();
        return new MyIBinder();
    }

    public class MyIBinder extends Binder {
        public Service getService() {
            return NettyService.this;
        }
    }

    @Override
    public void active() {
        // Posted through mHandler because the Toast must be shown from a looper thread rather than
        // the connect thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "active", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setAction("nettyconnectsuccee");
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void inactive() {
        NLog.e("NettyService inactive");
    }

    @Override
    public void registered() {
        NLog.e("NettyService registered");
    }

    @Override
    public void unRegistered() {
        NLog.e("NettyService unRegistered");
    }

    @Override
    public void exception (int exCode) {
        NLog.e("NettyService exception:" + exCode);
    }

    /**
     * Called on the connect thread inside its finally block, so the 500 ms sleep delays that
     * thread's cleanup. Each call starts one new connect thread.
     */
    @Override
    public void runFinish () {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        connectNetty();
    }

    /**
     * Ends the link. The NettyLife is cleared first, so the session's end starts no new one.
     */
    @Override
    public void onDestroy () {
        MyNettyClient.getInstance().setNettyLife(null);
        MyNettyClient.getInstance().disconnect();
        super.onDestroy();
    }

    /**
     * Handler() binds to the looper of the thread that constructs the service.
     */
    private Handler mHandler = new Handler();

    private void connectNetty () {
        MyNettyClient.getInstance().startConnectThread();
    }
}
