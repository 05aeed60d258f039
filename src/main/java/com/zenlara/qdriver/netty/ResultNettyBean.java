/*
 * Reply envelope with a code, IMEI, id and typed json.
 */
package com.zenlara.qdriver.netty;

import com.google.gson.annotations.SerializedName;

public class ResultNettyBean<T> {

    public Integer code = 0;
    public String IMEI;
    public String id;
    @SerializedName("json")
    public T json;

}
