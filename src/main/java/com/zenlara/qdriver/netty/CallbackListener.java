/*
 * Callback pair that receives either a string result or an error message.
 */
package com.zenlara.qdriver.netty;

public interface CallbackListener {
    void onSuccess(String result);
    void onFailure(String errorMsg);
}
