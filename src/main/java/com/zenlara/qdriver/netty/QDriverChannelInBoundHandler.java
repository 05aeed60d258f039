/*
 * Netty inbound handler that holds the client side of one connection. Outgoing messages wait in
 * msgQueue until the channel becomes active, and are then written through the saved context. Bean
 * requests are turned into JSON with Gson, encrypted with DES or AES and tagged with their id.
 * Their callbacks wait in listenerMap, and onTimeOut removes them from there. Incoming frames are
 * wrapped by parse and passed to a push callback on one background thread, which also runs the
 * life-cycle callbacks. Losing the channel schedules a reconnect through NettyClient, and
 * buildSelfFromPre carries the queue and maps over to a fresh handler.
 */
package com.zenlara.qdriver.netty;

import android.util.Log;

import com.google.gson.Gson;
import com.zenlara.qdriver.netty.util.AESUtil;
import com.zenlara.qdriver.netty.util.DESUtil;
import com.zenlara.qdriver.netty.util.FormatUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoop;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sharable lets Netty add this one instance to several pipelines, so writeCtx, the queue and the
 * flag would then be shared by them.
 */
@ChannelHandler.Sharable
public class QDriverChannelInBoundHandler extends SimpleChannelInboundHandler<Object> implements NettyTimeOut {

    /**
     * May stay null; every use checks it first.
     */
    private NettyLife nettyLife;
    /**
     * Set by channelActive and never cleared here, so after the channel goes inactive it still
     * points at the old context.
     */
    private ChannelHandlerContext writeCtx;
    /**
     * Holds messages written before activation, and is also the lock that orders mIsActive checks
     * against the queue. buildSelfFromPre shares this list between handlers.
     */
    private LinkedList<Msg> msgQueue = new LinkedList<>();
    protected Gson gson = new Gson();

    public String getEncodeType() {
        return mEncodeType;
    }

    public void setEncodeType(String mEncodeType) {
        this.mEncodeType = mEncodeType;
    }

    /**
     * Only "des" and "aes" lead to a write in sendMsg. Any other value makes sendMsg return
     * without sending.
     */
    protected String mEncodeType = "des";
    /**
     * Keyed by request id. putListener replaces any earlier listener under the same id.
     */
    public Map<String, CallbackListener> listenerMap = new ConcurrentHashMap<>();
    private MsgHandler msgHandler;// 数据回调
    /**
     * Copied from NettyClient.TIME_OUT in the constructor; nettyTimer exists only when this is
     * true.
     */
    protected boolean hasTimer ;
    protected NettyTimer nettyTimer;
    private NettyClient nettyClient;

    public void setNettyClient(NettyClient nettyClient) {
        this.nettyClient = nettyClient;
    }

    /**
     * Read once at class load from the reconnectDelay system property, in seconds, with a default
     * of 5. A non-numeric value makes parseInt throw during class initialisation.
     */
    private static final int RECONNECT_DELAY = Integer.parseInt(System.getProperty("reconnectDelay", "5"));

    // One thread at most, so that pushed frames and life-cycle calls arrive in order.
    private Executor executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Since the field is private, it changes only in channelActive (to true) and in setActive.
     * channelInactive leaves it as it is.
     */
    private AtomicBoolean mIsActive = new AtomicBoolean(false);

    /**
     * The timer is created once per instance, so every handler made by buildSelfFromPre gets its
     * own NettyTimer.
     */
    public QDriverChannelInBoundHandler(){
        hasTimer = NettyClient.TIME_OUT;
        if (hasTimer) {
            // 超时系统类
            nettyTimer = new NettyTimer(this);
        }
    }

    @Override
    public boolean isSharable() {
        // Netty calls this when the handler is added to a pipeline, so the log line marks each
        // such check.
        NLog.e("==============handler-sharable==============");
        return super.isSharable();
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        NLog.e("==============channel-register==============");
        if (nettyLife != null){
            nettyLife.registered();
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        NLog.e("==============channel-unregister==============");
        if (nettyLife != null){
            nettyLife.unRegistered();
        }
        // The delay runs on the channel's own event loop. With the default value, reconnect is
        // called 5 seconds after the channel is unregistered.
        final EventLoop loop = ctx.channel().eventLoop();
        loop.schedule(new Runnable() {
            @Override
            public void run() {
                NLog.e("netty重连中......");
                reconnect();
            }
        }, RECONNECT_DELAY, TimeUnit.SECONDS);
    }

    /**
     * Does nothing until setNettyClient is called; buildSelfFromPre does not copy nettyClient.
     */
    protected void reconnect() {
        if (nettyClient != null) {
            nettyClient.reconnect();
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        NLog.e("==============channel-active==============");
        if (nettyLife != null){
            // active() runs on the single executor thread, so it keeps its order with inactive()
            // and push callbacks, and never blocks the event loop.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    nettyLife.active();
                }
            });
        }
        // Set before the flag turns true, so a writer that sees the flag already has a context to
        // write through.
        writeCtx = ctx;
        // 连接建立后发送缓存的消息. The flag turns under the queue's lock, as the writers check it.
        synchronized (msgQueue) {
            mIsActive.getAndSet(true);
            // writeAndFlush takes the same monitor again, which Java allows. Because the flag is
            // now true, each queued message is written at once instead of being queued again.
            while (!msgQueue.isEmpty()) {
                Msg m = msgQueue.pollFirst();
                if (m != null) {
                    NLog.e("==============channel-active write:" + m.msg);
                    writeAndFlush(m.msg);
                }
            }
        }
        NLog.e(this.toString() + "==============channel-active  end ==============" + mIsActive.get());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        NLog.e("==============channel-inactive==============");
        // Pushes out anything still buffered on this context before the inactive callback is
        // queued.
        ctx.flush();
        if (nettyLife != null){
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    nettyLife.inactive();
                }
            });
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Passes the event on first, so later handlers also see idle events.
        super.userEventTriggered(ctx, evt);
        if (evt instanceof IdleStateEvent) {

            IdleStateEvent event = (IdleStateEvent) evt;
            // 判断Channel是否读空闲, 读空闲时关闭Channel，有利于释放资源
            if (event.state().equals(IdleState.READER_IDLE)) {
                NLog.e("READER_IDLE");
                // Closing leads Netty to unregister the channel, and channelUnregistered then
                // schedules the reconnect.
                ctx.close();
            } else if (event.state().equals(IdleState.WRITER_IDLE)) {
                NLog.e("WRITER_IDLE");
            } else if (event.state().equals(IdleState.ALL_IDLE)) {
                NLog.e("ALL_IDLE");
            }
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        NLog.e("==============channel-read-complete==============");
        // Flushes once per batch of reads, so writes made while reading go out together.
        ctx.flush();
    }

    /**
     * 收到服务端报文处理方法
     */
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object o) throws Exception {
        NLog.e("channelRead0:" + o);
        // parse always puts the string "aac" first, so the push lookup below always uses that key.
        final List<Object> list = parse(o);
        if (pushCallbackMap != null && list.size() > 0) {
            final PushCallbackListener l;
            synchronized (this){
                // Locked on this, matching the synchronized register and unregister methods that
                // change the map.
                l = pushCallbackMap.get(list.get(0));
            }
            if (l != null) {
                NLog.e("pushCallbackMap is not null!");
                // The callback runs on the executor thread, not the event loop, in the order
                // frames arrived.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        NLog.e("QDriverChannelInBoundHandler onPush");
                        l.onPush(list);
                    }
                });
            }
        }
        NLog.e("channelRead0 end");
    }

    /**
     * Returns a new two-element list: the fixed key "aac" followed by the received object,
     * unchanged.
     */
    public static List<Object> parse(Object o) {
        List<Object> list = new ArrayList<>();
        list.add("aac");
        list.add(o);
        return list;
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        NLog.e("QDriverChannelInBoundHandler exceptionCaught");
        NLog.e("exceptionCaught", cause);
        // Scheduled before close. Closing also unregisters the channel, so a failure schedules
        // reconnect from both this method and channelUnregistered.
        EventLoop loop = ctx.channel().eventLoop();
        loop.schedule(new Runnable() {
            @Override
            public void run() {
                NLog.e("netty重连中......");
                reconnect();
            }
        }, RECONNECT_DELAY, TimeUnit.SECONDS);
        ctx.close();
    }

    void exceptionThrow(int exCode, String exInfo) {

    }

    public void putListener(String key, CallbackListener l) {
        // The key is the request id; onTimeOut later removes the listener by that same id.
        listenerMap.put(key, l);
    }

    public void writeAndFlush(Object msg) {
        // One lock for the check and the queue, so that no message lands in a queue already drained
        synchronized (msgQueue) {
            // The flag is checked while holding the queue lock, so channelActive cannot drain the
            // queue between this check and addLast.
            boolean b = mIsActive.get();
            NLog.e(this.toString() + " writeAndFlush：" + b);
            if (b) {
                if (writeCtx != null) {
                    NLog.e("writeAndFlush");
                    if (msg instanceof byte[]){
                        byte[] bytes = (byte[]) msg;
                        // The buffer's initial capacity is four times the payload. A 10-byte array
                        // gets a 40-byte buffer, of which 10 bytes are written.
                        ByteBuf encoded = writeCtx.alloc().buffer(4 * bytes.length);
                        encoded.writeBytes(bytes);
                        writeCtx.writeAndFlush(encoded);
                    }else {
                        writeCtx.writeAndFlush(msg);
                    }
                } else {
                    NLog.e("writeCtx is null!");
                }
            } else {
                // 未激活时先缓存消息
                Msg o = new Msg(System.nanoTime() + "", msg);
                // Raw messages get a nanoTime string as their id instead of a request id.
                msgQueue.addLast(o);
                NLog.e("handler is not Active!");
            }
        }
    }

    /**
     * Same queue-or-write rule as the Object overload, but the Msg keeps its request id while
     * queued, and the payload is written without byte[] handling.
     */
    public void writeAndFlush(Msg o) {
        synchronized (msgQueue) {
            boolean b = mIsActive.get();
            NLog.e(this.toString() + " writeAndFlush：" + b);
            if (b) {
                if (writeCtx != null) {
                    NLog.e("writeAndFlush 1");
                    writeCtx.writeAndFlush(o.msg);
                } else {
                    NLog.e("writeCtx is null!");
                }
            } else {
                msgQueue.addLast(o);
                NLog.e("writeAndFlush：handler is not Active!");
            }
        }
    }

    /**
     * A queued entry. Equality uses id alone, so a probe built with a null payload can find the
     * entry.
     */
    class Msg {
        String id;
        Object msg;

        public Msg(String id, Object msg) {
            this.id = id;
            this.msg = msg;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Msg) {
                // Two Msg values with equal non-null ids are equal whatever their payloads; a null
                // id never equals anything.
                if (this.id != null && this.id.equals(((Msg) obj).id)) {
                    return true;
                }
            } else {
                return super.equals(obj);
            }
            return false;
        }
    }

    public void sendMsg(final NettyBean msg, final CallbackListener listener) {
        if (msg == null){
            NLog.e("msg is null");
            return;
        }
        NLog.e("sendMsgBean:" + msg.toString());
        // A null or empty id skips everything: nothing is sent, no listener is stored, and no
        // callback fires.
        if (msg.getId() != null && !"".equals(msg.getId())) {
            if (listener != null) {
                // A timer is scheduled only when a listener is given, timers are on, and outTime
                // is positive.
                if (hasTimer && msg.outTime > 0) {
                    // 存储请求超时任务
                    nettyTimer.schedule(msg.getId());
                }
                putListener(msg.getId(), listener);
            } else {
                NLog.e("warin listener is null");
            }
            try {
                String j = gson.toJson(msg);
                FormatUtil.printJson(j);
                String encode = null;
                NLog.e("sendMsg " + mEncodeType);
                // If the type is not des or aes, the method returns without writing. The listener
                // and any timer set above stay in place.
                if ("des".equals(mEncodeType)) {
                    encode = DESUtil.encode(j);
                } else if ("aes".equals(mEncodeType)) {
                    encode = AESUtil.qdc_encrypt(j, System.getProperty("aesKey")).replace(" ", "");
                } else {
                    return;
                }
                NLog.e("encode:" + encode);
                Msg o = new Msg(msg.getId(), encode);
                writeAndFlush(o);
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFailure("消息发送失败,连接尚未建立!");
                }
            }
        }else {
            NLog.e("msg id is empty");
        }
    }

    /**
     * Same flow as the NettyBean overload, except that the timeout is read through getTimeOut().
     */
    public void sendMsg(final MsgImpl msg, final CallbackListener listener) {
        if (msg == null){
            NLog.e("msg is null");
            return;
        }
        NLog.e("sendMsgBean:" + msg.toString());
        if (msg.getId() != null && !"".equals(msg.getId())) {
            if (listener != null) {
                if (hasTimer && msg.getTimeOut() > 0) {
                    // 存储请求超时任务
                    nettyTimer.schedule(msg.getId());
                }
                putListener(msg.getId(), listener);
            } else {
                NLog.e("warin listener is null");
            }
            try {
                String j = gson.toJson(msg);
                FormatUtil.printJson(j);
                String encode = null;
                if ("des".equals(mEncodeType)) {
                    NLog.e("sendMsg des");
                    encode = DESUtil.encode(j);
                } else if ("aes".equals(mEncodeType)) {
                    NLog.e("sendMsg aes");
                    encode = AESUtil.qdc_encrypt(j, System.getProperty("aesKey")).replace(" ", "");
                } else {
                    return;
                }
                NLog.e("encode:" + encode);
                Msg o = new Msg(msg.getId(), encode);
                writeAndFlush(o);
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFailure("消息发送失败,连接尚未建立!");
                }
            }
        }else {
            NLog.e("msg id is empty");
        }
    }

    public void sendMsg(String msg) {
        // A String resolves to the Object overload, so it is queued with a nanoTime id while the
        // channel is inactive.
        writeAndFlush(msg);
    }

    public void sendMsg(byte[] msg){
        writeAndFlush(msg);
    }

    public void setNettyLife(NettyLife nettyLife) {
        this.nettyLife = nettyLife;
    }

    /**
     * Logs the first mLength stack frames whose class name contains filter.
     */
    public static void e_m(String tag,String filter,int mLength){
        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();

        if(stackElements != null){
            Log.e(tag,"-----------------------------------------------------------------");
            // mLength must not exceed the stack depth, or stackElements[i] throws
            // ArrayIndexOutOfBoundsException.
            for(int i = 0; i < mLength; i++){
                if(stackElements[i].getClassName().contains(filter)){
                    Log.e(tag,":" + stackElements[i].getClassName() + ":" + stackElements[i].getLineNumber() + ":" + stackElements[i].getMethodName());

                }
            }
            Log.e(tag,"-----------------------------------------------------------------");
        }

    }

    /**
     * Created lazily on the first registration; until then channelRead0 skips the push lookup.
     */
    private Map<String, PushCallbackListener> pushCallbackMap = null;

    public synchronized void registerPushCallback(String code, PushCallbackListener l) {
        if (pushCallbackMap == null) {
            pushCallbackMap = new HashMap<>();
        }
        // A second registration under the same code replaces the first.
        pushCallbackMap.put(code, l);
    }

    public synchronized PushCallbackListener unregisterPushCallback(String code) {
        if (pushCallbackMap == null) return null;
        return pushCallbackMap.remove(code);
    }

    @Override
    public void onTimeOut(String id) {
        // Removing first means a timeout delivers its failure at most once per registered
        // listener.
        CallbackListener o = listenerMap.remove(id);
        if (o != null) {
            o.onFailure("网络超时，请检查网络！");
            NLog.e("请求超时:"+id);
            // 从消息队列中移除超时的消息
            synchronized (msgQueue){
                if (msgQueue.size() > 0){
                    // Matches by id alone. If a request with id "42" is still queued, new
                    // Msg("42", null) equals it and removes it, so the request is not sent after
                    // activation.
                    msgQueue.remove(new Msg(id,null));
                }
            }
        } else {
            NLog.e(id + "-task is remove");
        }
    }

    /**
     * 设置激活状态
     *
     * @param b
     */
    public void setActive(boolean b) {
        // The only way to clear the flag; once it is false, writes go to the queue again.
        mIsActive.set(b);
    }

    /**
     * 获取处理后的参数实例
     * @return
     */
    public QDriverChannelInBoundHandler buildSelfFromPre() {
        // The new handler shares the same queue, listener map, push map and life-cycle callback,
        // and copies the encode type. It starts inactive, with no context, no nettyClient and its
        // own executor and timer. If pushCallbackMap is still null here, later registrations on
        // either handler create separate maps.
        QDriverChannelInBoundHandler n = new QDriverChannelInBoundHandler();
        n.msgQueue = msgQueue;
        n.listenerMap = listenerMap;
        n.pushCallbackMap = pushCallbackMap;
        n.nettyLife = nettyLife;
        n.setEncodeType(getEncodeType());
        return n;
    }

}
