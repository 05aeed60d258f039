/*
 * Callback that receives a pushed object and is registered per code on the client.
 */
package com.zenlara.qdriver.netty;

public interface PushCallbackListener {
    void onPush (Object result);
}
