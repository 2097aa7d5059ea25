package com.teldatro.boot.core.netty.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.teldatro.boot.core.netty.common.LocalCacheData.AddressAndChannelMap;
import static com.teldatro.boot.core.netty.common.LocalCacheData.AppNameAndChannelAddressMap;

/**
 * Stand-in for the platform's Netty server. A frame is: int length (header included) | byte type |
 * UTF-8 body. Each channel is kept under its remote address and filed under the app name that its
 * frames start with (the body up to the first '|'); type and body go to the DataHandler.
 */
public class NettyServer {

    private static final Logger log = LoggerFactory.getLogger(NettyServer.class);

    private final int port;
    private final DataHandler dataHandler;
    private final EventLoopGroup group = new NioEventLoopGroup();

    public NettyServer(int port, DataHandler dataHandler) {
        this.port = port;
        this.dataHandler = dataHandler;
    }

    public void start() throws InterruptedException {
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, -4, 4), new FrameHandler());
                    }
                }).bind(port).sync();
        log.info("netty server listens on {}", port);
    }

    public void stop() {
        group.shutdownGracefully();
    }

    private class FrameHandler extends SimpleChannelInboundHandler<ByteBuf> {

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            AddressAndChannelMap.getMap().put(ctx.channel().remoteAddress().toString(), ctx.channel());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            String address = ctx.channel().remoteAddress().toString();
            AddressAndChannelMap.getMap().remove(address);
            AppNameAndChannelAddressMap.values().forEach(addresses -> addresses.remove(address));
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) {
            byte type = frame.readByte();
            String message = frame.toString(StandardCharsets.UTF_8);
            String appName = message.split("\\|")[0];
            AppNameAndChannelAddressMap.computeIfAbsent(appName, k -> ConcurrentHashMap.newKeySet())
                    .add(ctx.channel().remoteAddress().toString());
            dataHandler.handlerCacheData(message, type);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.error("handling a frame from {} failed", ctx.channel().remoteAddress(), cause);
        }
    }
}
