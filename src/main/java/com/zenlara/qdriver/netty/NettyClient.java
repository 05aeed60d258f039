/*
 * Runs a Netty TCP endpoint: a client connecting to host and port, or, when the static isServer
 * flag is set, a server bound to port. Both modes put the one inbound handler made in the
 * constructor into their pipelines. connect blocks its caller until the channel closes, and the
 * future listener schedules a retry one second after a failed connect or bind. On exit connect
 * reports errors and completion to the NettyLife, replaces the handler via buildSelfFromPre, and
 * calls the overridable runFinish.
 */
package com.zenlara.qdriver.netty;

import com.zenlara.qdriver.netty.coder.AACDecoderHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ConnectTimeoutException;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.CharsetUtil;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NettyClient {
    /**
     * 连接或绑定失败时, 1秒后重试
     */
    private class MyChannelFutureListener implements ChannelFutureListener {

        @Override
        public void operationComplete (ChannelFuture channelFuture) throws Exception {
            if (!channelFuture.isSuccess()) {
                NLog.e("operationComplete failed");
                final EventLoop eventLoop = channelFuture.channel().eventLoop();
                eventLoop.schedule(new Runnable() {
                    @Override
                    public void run () {
                        try {
                            NLog.e("重新链接...");
                            if (mBootstrap != null) {
                                ChannelFuture channelFuture = mBootstrap.connect(addr, port);
                                channelFuture.addListener(new MyChannelFutureListener());
                                nioSocketChannel = (NioSocketChannel) channelFuture.sync().channel();
                            } else if (mServerBootstrap != null) {
                                ChannelFuture channelFuture = mServerBootstrap.bind(port);
                                channelFuture.addListener(new MyChannelFutureListener());
                                nioServerSocketChannel = (NioServerSocketChannel) channelFuture.sync().channel();
                            }
                            NLog.e("重新链接... end");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, 1, TimeUnit.SECONDS);
            } else {
                NLog.e("operationComplete success!");
                isConnected = true;
            }
        }
    }
    /**
     * When true, each new pipeline gets an INFO LoggingHandler at its front.
     */
    public static boolean PRINT_HANDLER_LOG = false;

    /**
     * Added to every pipeline this object builds, and replaced after each session in
     * connectFinish.
     */
    protected QDriverChannelInBoundHandler qDriverHandler = null;
    /**
     * 远程ip或域名
     */
    protected String host;

    /**
     * 远程端口
     */
    protected int port;
    private NioSocketChannel nioSocketChannel;
    private Bootstrap mBootstrap;
    private InetAddress addr;
    //超时时间设置
    public static boolean TIME_OUT = false;
    private EventLoopGroup workGroup;
    /**
     * Set only by the success listener and cleared by disconnect; reconnect does nothing while it
     * is false.
     */
    private boolean isConnected = false;
    /**
     * volatile so that a change made by setNettyLife on another thread, such as clearing it before
     * disconnect, is seen by the connect thread's finally block.
     */
    private volatile NettyLife nettyLife;
    protected volatile boolean run;
    private NioServerSocketChannel nioServerSocketChannel;
    private ServerBootstrap mServerBootstrap = null;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    public static boolean isServer = false;

    protected QDriverChannelInBoundHandler getChannelInBoundHandler () {
        NLog.e("getChannelInBoundHandler");
        return null;
    }

    /**
     * qDriverHandler is always null here because field initializers run first, so each client gets
     * its own new handler linked back to it.
     */
    protected NettyClient () {
        NLog.e("NettyClient 0");
        if (qDriverHandler == null) {
            NLog.e("NettyClient 1");
            qDriverHandler = new QDriverChannelInBoundHandler();
        }
        qDriverHandler.setNettyClient(this);
    }

    /**
     * Same as the default constructor, except that the handler's encoding type is set before
     * linking.
     */
    protected NettyClient (String encode) {
        NLog.e("NettyClient 0");
        if (qDriverHandler == null) {
            NLog.e("NettyClient 1");
            qDriverHandler = new QDriverChannelInBoundHandler();
            qDriverHandler.setEncodeType(encode);
        }
        qDriverHandler.setNettyClient(this);
    }

    /**
     * Blocks the caller until the session ends and its cleanup, including runFinish, has run;
     * isServer is read here at each call.
     */
    public void connect() throws Exception {
        if(isServer) {
            connectServer();
        } else {
            connectClient();
        }
    }

    public void connectClient () throws Exception {
        NLog.e("netty run start");
        run = true;
        // Each call creates a new event loop group that the finally block shuts down, so connect
        // can be called again after it returns.
        workGroup = new NioEventLoopGroup();
        try {
            //启动netty服务
            mBootstrap = new Bootstrap();
            mBootstrap.group(workGroup);
            mBootstrap.channel(NioSocketChannel.class);
            mBootstrap.option(ChannelOption.TCP_NODELAY, true);
            mBootstrap.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel (SocketChannel ch) throws Exception {
                    ChannelPipeline pipeline = ch.pipeline();
                    if(PRINT_HANDLER_LOG) {
                        pipeline.addLast("logging", new LoggingHandler(LogLevel.INFO));
                    }
                    // Inbound data passes AACDecoderHandler and then the UTF-8 StringDecoder
                    // before reaching qDriverHandler. Outbound, the UTF-8 encoder added last runs
                    // first, so the default-charset frameEncoder only sees already encoded buffers
                    // and passes them on.
                    pipeline.addLast("frameDecoder", new AACDecoderHandler());
                    pipeline.addLast("frameEncoder", new StringEncoder());
                    pipeline.addLast("decoder", new StringDecoder(CharsetUtil.UTF_8));
                    pipeline.addLast("encoder", new StringEncoder(CharsetUtil.UTF_8));
                    pipeline.addLast(qDriverHandler);
                }
            });
            mBootstrap.option(ChannelOption.SO_REUSEADDR, true);
            NLog.e("host:" + host + " port:" + port);
            // The address is resolved on the connect thread and kept for retries and reconnect. An
            // unknown host throws and is reported through the catch with code -1.
            addr = InetAddress.getByName(host);
            ChannelFuture channelFuture = mBootstrap.connect(addr, port);
            channelFuture.addListener(new MyChannelFutureListener());

            // sync rethrows a failed connect, sending control to the catch. On success,
            // closeFuture().sync() holds this thread until the channel closes.
            nioSocketChannel = (NioSocketChannel) channelFuture.sync().channel();
            nioSocketChannel.closeFuture().sync();

            NLog.e("netty run end");
        } catch (Exception e) {
            // Maps the exception to NettyLife codes: EXCEPTION_REFUSED if the message contains
            // "Connection refused", EXCEPTION_TIME_OUT for ConnectTimeoutException, otherwise -1.
            int exCode = -1;
            // String.valueOf turns a null message into the text "null", so this check cannot
            // throw.
            if(String.valueOf(e.getMessage()).contains("Connection refused")) {
                exCode = NettyLife.EXCEPTION_REFUSED;
            } else if(e instanceof ConnectTimeoutException) {
                exCode = NettyLife.EXCEPTION_TIME_OUT;
                NLog.e("netty exception TimeoutException!");
            }
            // The handler is told of every failure; the NettyLife is told only when one is set.
            qDriverHandler.exceptionThrow(exCode, e.getMessage());
            if(nettyLife != null) {
                nettyLife.exception(exCode);
            }
            NLog.e("netty exception!", e);
            e.printStackTrace();
        } finally {
            // This runs on success and failure alike. nettyLife.runFinish is called before
            // connectFinish swaps the handler, so a NettyLife that blocks there delays the swap.
            workGroup.shutdownGracefully();
            if(nettyLife != null) {
                NLog.e("netty run finally");
                nettyLife.runFinish();
            } else {
                NLog.e("netty run finally 1");
            }
            connectFinish();
        }
        NLog.e("netty run finish");
    }

    public void connectServer () throws Exception {
        NLog.e("netty run start");
        run = true;
        // bossGroup accepts connections and workerGroup serves the accepted channels, which get
        // the same pipeline as client mode.
        mServerBootstrap = new ServerBootstrap();
        bossGroup = new NioEventLoopGroup();
        workGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        try {
            //启动netty服务
            mServerBootstrap.group(bossGroup, workerGroup);
            mServerBootstrap.channel(NioServerSocketChannel.class);
            mServerBootstrap.childOption(ChannelOption.TCP_NODELAY, true);
            mServerBootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel (SocketChannel ch) throws Exception {
                    ChannelPipeline pipeline = ch.pipeline();
                    if(PRINT_HANDLER_LOG) {
                        pipeline.addLast("logging", new LoggingHandler(LogLevel.INFO));
                    }
                    pipeline.addLast("frameDecoder", new AACDecoderHandler());
                    pipeline.addLast("frameEncoder", new StringEncoder());
                    pipeline.addLast("decoder", new StringDecoder(CharsetUtil.UTF_8));
                    pipeline.addLast("encoder", new StringEncoder(CharsetUtil.UTF_8));
                    pipeline.addLast(qDriverHandler);
                }
            });
            mServerBootstrap.option(ChannelOption.SO_REUSEADDR, true);
            NLog.e("host:" + host + " port:" + port);
            // bind(port) listens on every local address, so host is only logged in this mode.
            ChannelFuture channelFuture = mServerBootstrap.bind(port);
            channelFuture.addListener(new MyChannelFutureListener());

            nioServerSocketChannel = (NioServerSocketChannel) channelFuture.sync().channel();
            nioServerSocketChannel.closeFuture().sync();

            NLog.e("netty run end");
        } catch (Exception e) {
            int exCode = -1;
            if(String.valueOf(e.getMessage()).contains("Connection refused")) {
                exCode = NettyLife.EXCEPTION_REFUSED;
            } else if(e instanceof TimeoutException) {
                exCode = NettyLife.EXCEPTION_TIME_OUT;
                NLog.e("netty exception TimeoutException!");
            }
            qDriverHandler.exceptionThrow(exCode, e.getMessage());
            if(nettyLife != null) {
                nettyLife.exception(exCode);
            }
            NLog.e("netty exception!", e);
            e.printStackTrace();
        } finally {
            workGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            if(nettyLife != null) {
                NLog.e("netty run finally");
                nettyLife.runFinish();
            } else {
                NLog.e("netty run finally 1");
            }
            connectFinish();
        }
        NLog.e("netty run finish");
    }

    /**
     * Clears run and swaps the handler under the lock; pipelines built later use the handler that
     * buildSelfFromPre returned.
     */
    private void connectFinish () {
        run = false;
        synchronized(this) {
            qDriverHandler = qDriverHandler.buildSelfFromPre();
        }
        runFinish();
    }

    /**
     * 重写以管控链接断开后的操作
     */
    protected void runFinish () {

    }

    /**
     * Proceeds only after the success listener has set isConnected. It reuses the stored bootstrap
     * and resolved address, and an interrupted wait is printed and ignored.
     */
    protected void reconnect () {
        NLog.e("reconnect start");
        if(!isConnected) {
            NLog.e("connect is break!");
            return;
        }
        try {
            mBootstrap.connect(addr, port).sync().channel();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        NLog.e("reconnect end");
    }

    /**
     * Shutting down the groups closes their channels, which lets a blocked connect call return and
     * run its finally block. isConnected is cleared so that reconnect stops.
     */
    protected void disconnect () {
        if (workGroup != null) {
            workGroup.shutdownGracefully();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        isConnected = false;
    }


    /**
     * Updates both this client and its current handler. Passing null stops the exception and
     * runFinish callbacks that connect makes at session end.
     */
    public void setNettyLife(NettyLife nettyLife) {
        this.nettyLife = nettyLife;
        qDriverHandler.setNettyLife(nettyLife);
    }
}
