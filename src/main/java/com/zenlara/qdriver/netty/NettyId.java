/*
 * Gson-mapped message with id, code and payload fields, matched to other instances by id alone; an
 * argument with a null id equals only itself.
 */
package com.zenlara.qdriver.netty;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NettyId implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * SerializedName pins the JSON keys, so renaming fields keeps the wire format.
	 */
	@SerializedName("id")
    public String id;
    @SerializedName("code")
    public int code;
    @SerializedName("json")
    public Object json;

    @Override
    public boolean equals (Object obj) {
        if(obj == this) {
            return true;
        } else {
            if(obj instanceof NettyId) {
                if(((NettyId) obj).id != null && ((NettyId) obj).id.equals(this.id)) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }
}
