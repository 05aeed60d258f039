/*
 * Process-wide facade that hands connection start, life-cycle and push registration over to
 * MyNettyClient. It also builds the request beans for a fixed set of upload codes. Each upload
 * copies a data object's fields into a map under the server's key names, sets NettyBean.OUT_TIME
 * to 0, and wraps the map in a NettyBean with its code. It sends that bean and passes the
 * CallbackListener reply on to the caller's CallbackImpl<String>. The only state it keeps is a
 * Gson, used by the map-based request.
 */
package com.zenlara.qdriver.netty;

import com.google.gson.Gson;
import com.zenlara.qdriver.netty.bean.AliAppEnd;
import com.zenlara.qdriver.netty.bean.AliAppStart;
import com.zenlara.qdriver.netty.bean.AliGpsInfo;
import com.zenlara.qdriver.netty.bean.AliLinkEnd;
import com.zenlara.qdriver.netty.bean.AliLinkStart;
import com.zenlara.qdriver.netty.bean.AliUseApp;

import java.util.HashMap;
import java.util.Map;

public class QDriverNettyClient {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile QDriverNettyClient instance;
    private Gson gson = new Gson();

    /**
     * The lock is taken only while instance is still null; the second check stops two threads from
     * each creating one.
     */
    public static QDriverNettyClient getInstance() {
        if (instance == null) {
            synchronized (QDriverNettyClient.class) {
                if (instance == null) {
                    instance = new QDriverNettyClient();
                }
            }
        }
        return instance;
    }

    public void startConnectThread(){
        MyNettyClient.getInstance().startConnectThread();
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private QDriverNettyClient() {
    }
    

    /**
     * 设置生命周期回调
     *
     * @param nettyLife
     */
    public void setNettyLife(NettyLife nettyLife) {
        MyNettyClient.getInstance().setNettyLife(nettyLife);
    }

    /**
     * netty主动请求
     *
     * @param bean
     * @param callbackListenerImpl
     */
    public void requestData(final NettyBean bean, final CallbackListener callbackListenerImpl) {
        // Sends the bean unchanged. The callback goes to MyNettyClient as given.
        MyNettyClient.getInstance().requestData(bean, callbackListenerImpl);
    }

    /**
     * netty主动请求
     *
     * @param map
     * @param callback
     */
    public void requestData(final Map<String, Object> map, final CallbackListener callback) {
        // code must be an Integer, since any other type throws ClassCastException. A missing code
        // passes null on.
        Integer i = (Integer) map.get("code");
        // Removes the key from the caller's own map, so that map no longer has code after this
        // call.
        map.remove("code");
        // With {code=300, IMEI="x", a=1}, the bean gets code 300, JSON holding IMEI and a, and "x"
        // as its third argument.
        NettyBean bean = new NettyBean(i, gson.toJson(map),map.get("IMEI"));
        requestData(bean, callback);
    }

    /**
     * 注册消息回调
     *
     * @param code
     * @param l
     */
    public void registerPushCallback(String code, PushCallbackListener l) {
        // Hands the registration on to MyNettyClient.
        MyNettyClient.getInstance().registerPushCallback(code,l);
    }

    public PushCallbackListener unregisterPushCallback(String code) {
        NLog.e("unregisterPushCallback:" + code);
        // Returns whatever MyNettyClient removed, which may be null.
        return MyNettyClient.getInstance().unregisterPushCallback(code);
    }

    /**
     * Request codes sent as the NettyBean code, one per upload method below.
     */
    public static final int UPLOAD_GPS = 300;
    public static final int UPLOAD_APP_START = 301;
    public static final int UPLOAD_APP_END = 302;
    public static final int UPLOAD_LINK_START = 303;
    public static final int UPLOAD_LINK_END = 304;
    public static final int UPLOAD_APP_USE = 305;

    /**
     * gps数据上传
     *
     * @param gpsInfo
     */
    public void gpsUpload(AliGpsInfo gpsInfo, final CallbackImpl<String> l) {
        // A null gpsInfo throws NullPointerException on the first field read.
        Map<String, Object> o = new HashMap<>();
        o.put("IMEI", gpsInfo.IMEI);
        o.put("Altitude", gpsInfo.Altitude);
        o.put("Bearing", gpsInfo.Bearing);
        o.put("Latitude", gpsInfo.Latitude);
        o.put("Longitude", gpsInfo.Longitude);
        o.put("Speed", gpsInfo.Speed);
        o.put("Province", gpsInfo.province);
        o.put("City", gpsInfo.city);
        o.put("District", gpsInfo.district);
        o.put("RemainT",gpsInfo.remainT);
        o.put("RemainD",gpsInfo.remainD);
        o.put(NettyBean.OUT_TIME, 0);
        NettyBean bean = new NettyBean(UPLOAD_GPS, o);
        // The wrapper checks l for null before each call, so a caller may pass null and only the
        // request is sent.
        MyNettyClient.getInstance().requestData(bean, new CallbackListener() {
            @Override
            public void onSuccess(String json) {
                if (l != null) {
                    l.onSuccess(json);
                    NLog.e("onsuccess end");
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (l != null) {
                    l.onFailure(errorMsg);
                }
            }
        });
    }

    /**
     * Sends the app-usage fields under code 305, with the same callback adaptation as gpsUpload.
     */
    public void useApp(AliUseApp aliUseApp, final CallbackImpl<String> l) {
        Map<String, Object> o = new HashMap<>();
        o.put("AppId",aliUseApp.AppId);
        o.put("HU",aliUseApp.HU);
        o.put("IMEI",aliUseApp.IMEI);
        o.put("Factory",aliUseApp.Factory);
        o.put("Models",aliUseApp.Models);
        o.put(NettyBean.OUT_TIME, 0);
        NettyBean bean = new NettyBean(UPLOAD_APP_USE, o);
        MyNettyClient.getInstance().requestData(bean, new CallbackListener() {
            @Override
            public void onSuccess(String json) {
                if (l != null) {
                    l.onSuccess(json);
                    NLog.e("onsuccess end");
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (l != null) {
                    l.onFailure(errorMsg);
                }
            }
        });
    }

    /**
     * Sends the link-start fields, including HUID and Version, under code 303.
     */
    public void linkStart(AliLinkStart aliLinkStart, final CallbackImpl<String> l) {
        Map<String, Object> o = new HashMap<>();
        o.put("AppId",aliLinkStart.AppId);
        o.put("Factory",aliLinkStart.Factory);
        o.put("HU",aliLinkStart.HU);
        o.put("HUID",aliLinkStart.HUID);
        o.put("IMEI",aliLinkStart.IMEI);
        o.put("Models",aliLinkStart.Models);
        o.put("Version",aliLinkStart.Version);
        o.put(NettyBean.OUT_TIME, 0);
        NettyBean bean = new NettyBean(UPLOAD_LINK_START, o);
        MyNettyClient.getInstance().requestData(bean, new CallbackListener() {
            @Override
            public void onSuccess(String json) {
                if (l != null) {
                    l.onSuccess(json);
                    NLog.e("onsuccess end");
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (l != null) {
                    l.onFailure(errorMsg);
                }
            }
        });
    }

    /**
     * Sends the link-end fields under code 304.
     */
    public void linkEnd(AliLinkEnd aliLinkEnd,final CallbackImpl<String> l) {
        Map<String, Object> o = new HashMap<>();
        o.put("AppId",aliLinkEnd.AppId);
        o.put("End",aliLinkEnd.End);
        o.put("HUID",aliLinkEnd.HUID);
        o.put("IMEI",aliLinkEnd.IMEI);
        o.put(NettyBean.OUT_TIME, 0);
        NettyBean bean = new NettyBean(UPLOAD_LINK_END, o);
        MyNettyClient.getInstance().requestData(bean, new CallbackListener() {
            @Override
            public void onSuccess(String json) {
                if (l != null) {
                    l.onSuccess(json);
                    NLog.e("onsuccess end");
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (l != null) {
                    l.onFailure(errorMsg);
                }
            }
        });
    }

    /**
     * Sends the app-start fields under code 301. This map has the most keys of any upload here.
     */
    public void appStart(AliAppStart aliAppStart, final CallbackImpl<String> l) {
        Map<String, Object> o = new HashMap<>();
        o.put("AppId",aliAppStart.AppId);
        o.put("AppVer",aliAppStart.AppVer);
        o.put("Brand",aliAppStart.Brand);
        o.put("BTMac",aliAppStart.BTMac);
        o.put("IMEI",aliAppStart.IMEI);
        o.put("Operators",aliAppStart.Operators);
        o.put("OS",aliAppStart.OS);
        o.put("OSVer",aliAppStart.OSVer);
        o.put("Start",aliAppStart.Start);
        o.put("UserAddr",aliAppStart.UserAddr);
        o.put("UserId",aliAppStart.UserId);
        o.put("UserName",aliAppStart.UserName);
        o.put("WMac",aliAppStart.WMac);
        o.put("HU",aliAppStart.HU);
        o.put("Models",aliAppStart.Models);
        o.put("Factory",aliAppStart.Factory);
        o.put(NettyBean.OUT_TIME, 0);
        NettyBean bean = new NettyBean(UPLOAD_APP_START, o);
        MyNettyClient.getInstance().requestData(bean, new CallbackListener() {
            @Override
            public void onSuccess(String json) {
                if (l != null) {
                    l.onSuccess(json);
                    NLog.e("onsuccess end");
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (l != null) {
                    l.onFailure(errorMsg);
                }
            }
        });
    }

    /**
     * Sends the app-end fields under code 302.
     */
    public void appEnd(AliAppEnd aliAppEnd, final CallbackImpl<String> l) {
        Map<String, Object> o = new HashMap<>();
        o.put("AppId",aliAppEnd.AppId);
        o.put("End",aliAppEnd.End);
        o.put("IMEI",aliAppEnd.IMEI);
        o.put(NettyBean.OUT_TIME, 0);
        NettyBean bean = new NettyBean(UPLOAD_APP_END, o);
        MyNettyClient.getInstance().requestData(bean, new CallbackListener() {
            @Override
            public void onSuccess(String json) {
                if (l != null) {
                    l.onSuccess(json);
                    NLog.e("onsuccess end");
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (l != null) {
                    l.onFailure(errorMsg);
                }
            }
        });
    }

}
