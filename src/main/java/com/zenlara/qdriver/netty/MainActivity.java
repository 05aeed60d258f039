/*
 * Sets the global networking configuration when the class loads, then binds the networking service
 * when the gps view is clicked. Binding alone creates the service and starts its connection; no
 * start call is made.
 */
package com.zenlara.qdriver.netty;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

public class MainActivity extends Activity implements View.OnClickListener {
    static {
        NettyClient.TIME_OUT = true;
        NettyTimer.TIME_SIZE = 20000;
        MyNettyClient.NETTY_HOST = System.getProperty("nettyHost", "172.20.10.1");
        MyNettyClient.NETTY_PORT = 40800;
        NLog.DEBUG = true;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.gps).setOnClickListener(this);
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.gps:
                ServiceConnection con = new ServiceConnection() {
                    @Override
                    public void onServiceConnected (ComponentName name, IBinder service) {

                    }

                    @Override
                    public void onServiceDisconnected (ComponentName name) {
                    }
                };
                Intent server = new Intent(this, NettyService.class);
                // BIND_AUTO_CREATE creates the service if it is not running, and its onBind then
                // starts the connection thread. The connection callbacks are empty, so nothing is
                // done with the returned binder.
                bindService(server, con, BIND_AUTO_CREATE);
                break;
        }
    }
}
