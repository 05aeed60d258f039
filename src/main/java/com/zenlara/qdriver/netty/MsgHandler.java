/*
 * Callback that accepts a single message string.
 */
package com.zenlara.qdriver.netty;

public interface MsgHandler {
    void handle(String message);
}
