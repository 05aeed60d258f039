/*
 * Contract for a message that exposes an identifier and a timeout value.
 */
package com.zenlara.qdriver.netty;

public interface MsgImpl {
    String getId();
    int getTimeOut ();
}
