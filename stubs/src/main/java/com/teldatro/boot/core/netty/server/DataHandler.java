package com.teldatro.boot.core.netty.server;

import java.util.Map;

/**
 * Stand-in for the platform's Netty server callback: NettyServer hands every client frame to
 * handlerCacheData; sendData pushes to one channel, one app's channels or all of them.
 */
public interface DataHandler {

    void handlerCacheData(String message, byte type);

    void sendData(String appName, String channelId, Map<String, Object> dataMap, byte type);
}
