/*
 * Its handle method ignores the given string.
 */
package com.zenlara.qdriver.netty;

public class StringHandler {

    public void handle(String msg) {

    }
}
