/*
 * Holder for a command code whose equality and hash depend only on the integer code, so two
 * instances with different json count as the same key. equals also logs each comparison.
 */
package com.zenlara.qdriver.netty;

public class NettyCode {
    public int code;
    public String json;

    public NettyCode (int code) {
        this.code = code;
    }

    @Override
    public boolean equals (Object obj) {
        if(obj == this) {
            return true;
        } else {
            if(obj instanceof NettyCode) {
                NLog.e("nettyCode:" + ((NettyCode) obj).code);
                if(((NettyCode) obj).code == code) {
                    return true;
                }
                return false;
            }
            NLog.e("nettyCode 2:" + code);
            return false;
        }
    }

    @Override
    public int hashCode () {
        return code;
    }

    @Override
    public String toString () {
        return "NettyCode [code=" + code + ", json=" + json + "]";
    }
}
