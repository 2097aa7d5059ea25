package com.teldatro.boot.core.netty.common;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's channel cache, filled by NettyServer: channels by remote address,
 * and the addresses of each app's channels.
 */
public class LocalCacheData {

    public static final ChannelCache AddressAndChannelMap = new ChannelCache();

    public static final Map<String, Set<String>> AppNameAndChannelAddressMap = new ConcurrentHashMap<>();

    public static class ChannelCache {

        private final Map<String, Channel> map = new ConcurrentHashMap<>();

        public Channel get(String address) {
            return map.get(address);
        }

        public Map<String, Channel> getMap() {
            return map;
        }
    }
}
