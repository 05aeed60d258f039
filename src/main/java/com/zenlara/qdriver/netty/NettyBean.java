/*
 * Serializable request carrying a command code, an IMEI, a JSON payload and a generated id, and
 * the id alone defines equality and hashing. Every constructor builds the id from the current time
 * to the second plus a random number below 100000. The timeout defaults to NettyTimer.TIME_SIZE.
 */
package com.zenlara.qdriver.netty;

import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Random;

public class NettyBean implements Serializable, MsgImpl{
	private static final long serialVersionUID = 1L;
	protected Integer code = 0;
    protected String IMEI;
    /**
     * json转换后结果
     */
    protected Object json;
    /**
     * 指令id
     */
    protected String id;
    /**
     * Static, so it is never serialized; only the map constructor uses it.
     */
    private static transient Gson gson = new Gson();
    /**
     * 指令超时时间
     */
    protected transient int outTime = NettyTimer.TIME_SIZE;
    public static final String OUT_TIME = "outTime";

    /**
     * 构造器
     * @param code 发送指令
     * @param json 指令数据-json
     * @param IMEI 指令IMEI
     * @param outTime 指令超时时间
     */
    public NettyBean (Integer code, String json, Object IMEI, int outTime) {
        this.code = code;
        this.json = json;
        this.IMEI = (String) IMEI;
        // The random suffix is not zero-padded and has one to five digits. Two beans made in the
        // same second get equal ids when they draw the same number.
        this.id = new SimpleDateFormat("yyMddHHmmss").format(System.currentTimeMillis()) + new Random().nextInt(100000);
        this.outTime = outTime;
    }
    /**
     * 构造器
     * @param code 发送指令
     * @param json 指令数据-json
     * @param IMEI 指令IMEI
     */
    public NettyBean (Integer code, String json, Object IMEI) {
        this(code, json, IMEI, NettyTimer.TIME_SIZE);
    }
    /**
     * 构造器
     * @param code 发送指令
     * @param map 指令数据-map 可包括IMEI超时时间
     */
    public NettyBean (Integer code, Map<String, Object> map) {
        this.code = code;
        this.json = gson.toJson(map);
        // Only an Integer value is taken, so other number types such as Long keep the default. The
        // map was already serialized above, so outTime and IMEI also remain inside the JSON.
        Object out = map.get(OUT_TIME);
        if(out instanceof Integer) {
            this.outTime = (int) out;
        }
        Object imei = map.get("IMEI");
        if(imei instanceof String) {
            this.IMEI = (String) imei;
        }
        this.id = new SimpleDateFormat("yyMddHHmmss").format(System.currentTimeMillis()) + new Random().nextInt(100000);
        // This is added after serialization, so the JSON lacks code but the caller's map now holds
        // it.
        map.put("code", code);
    }

    @Override
    public String getId () {
        return id;
    }

    @Override
    public int getTimeOut () {
        return outTime;
    }

    public NettyBean () {
        this.id = new SimpleDateFormat("yyMddHHmmss").format(System.currentTimeMillis()) + new Random().nextInt(100000);
    }

    @Override
    public boolean equals (Object obj) {
        if(obj == this) {
            return true;
        } else {
            if(obj instanceof NettyBean) {
                // A null id never matches another bean, which fits hashCode returning 0 for it.
                if(this.id != null && this.id.equals(((NettyBean) obj).id)) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    @Override
    public int hashCode () {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString () {
        return "NettyBean [code=" + code + ", json=" + json + ", IMEI=" + IMEI + ", id=" + id + "]";
    }

    @Override
    protected NettyBean clone() throws CloneNotSupportedException {
        // The id the constructor draws is overwritten here. outTime is not copied, so the clone
        // has the default timeout.
        NettyBean nettyBean = new NettyBean();
        nettyBean.id = this.id;
        nettyBean.code = this.code;
        nettyBean.IMEI = this.IMEI;
        nettyBean.json = this.json;
        return nettyBean;
    }
}
