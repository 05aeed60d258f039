/*
 * Callback run when the timer for a message id expires.
 */
package com.zenlara.qdriver.netty;

public interface NettyTimeOut {
    void onTimeOut (String id);
}
