/*
 * Typed callback that requires a success handler and ignores failures unless overridden.
 */
package com.zenlara.qdriver.netty;

public abstract class CallbackImpl<T> {
    public abstract void onSuccess (T result);
    public void onFailure(String errorMsg) {
        // do nothing
    }
}
