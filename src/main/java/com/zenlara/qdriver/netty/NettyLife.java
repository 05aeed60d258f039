/*
 * Lifecycle callbacks for a connection, with integer codes for refused and timed-out connects.
 */
package com.zenlara.qdriver.netty;

public interface NettyLife {
    int EXCEPTION_REFUSED = 0;
    int EXCEPTION_TIME_OUT = 1;
    void active();
    void inactive();
    void registered();
    void unRegistered();
    void exception(int exCode);

    void runFinish();
}
