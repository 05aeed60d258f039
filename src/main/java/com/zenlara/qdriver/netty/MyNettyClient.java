/*
 * Process-wide singleton client that copies its host and port from static settings when created
 * and runs the blocking connect on a separate thread. It forwards requests, one-way sends and push
 * callback registration to the inbound handler held by the base class.
 */
package com.zenlara.qdriver.netty;

import com.google.gson.Gson;

import java.util.Map;

public class MyNettyClient extends NettyClient {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile MyNettyClient instance = null;
    private Gson gson = new Gson();
    public static String NETTY_HOST = "";
    public static int NETTY_PORT = 0;

    public static MyNettyClient getInstance() {
        if (instance == null) {
            synchronized (MyNettyClient.class) {
                if (instance == null) {
                    instance = new MyNettyClient();
                }
            }
        }
        return instance;
    }

    /**
     * connect blocks until the session ends, so each call runs it on a new thread; exceptions are
     * only printed.
     */
    public void startConnectThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    instance.connect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Host and port are copied once here, so later changes need setHost or setPort before connect.
     */
    private MyNettyClient(){
        super ();
        host = NETTY_HOST;
        port = NETTY_PORT;
    }

    public void setHost (String host) {
        this.host = host;
    }

    public void setPort (int port) {
        this.port = port;
    }

    @Override
    public void runFinish () {

    }

    /**
     * 发送netty请求 有返回
     * @param bean 数据
     * @param callbackListenerImpl
     */
    public void requestData(final NettyBean bean, CallbackListener callbackListenerImpl) {
        qDriverHandler.sendMsg(bean, callbackListenerImpl);
    }

    /**
     * 发送netty请求 无返回
     * @param msg 数据
     */
    public void sendData(final String msg) {
        qDriverHandler.sendMsg(msg);
    }

    /**
     * 发送netty请求 无返回
     * @param msg 数据
     */
    public void sendData(final byte[] msg) {
        qDriverHandler.sendMsg(msg);
    }

    /**
     * 发送netty请求 有返回
     * @param map 传入数据包括code IMEI
     * @param callback 获取返回值
     */
    public void requestData(final Map<String, Object> map, CallbackListener callback) {
        // The map needs an Integer under "code", which is removed so the JSON omits it. "IMEI"
        // stays in the JSON and is also passed separately, where NettyBean casts it to String.
        Integer i = (Integer) map.get("code");
        map.remove("code");
        NettyBean bean = new NettyBean(i, gson.toJson(map), map.get("IMEI"));
        requestData(bean, callback);
    }

    public void registerPushCallback (String code, PushCallbackListener l) {
        qDriverHandler.registerPushCallback(code, l);
    }

    public PushCallbackListener unregisterPushCallback (String code) {
        NLog.e("unregisterPushCallback:" + code);
        return qDriverHandler.unregisterPushCallback(code);
    }
}
