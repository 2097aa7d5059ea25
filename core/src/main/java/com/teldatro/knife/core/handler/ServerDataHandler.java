/*
 * Handles messages that clients send over Netty, keeps their registry state in Redis, and pushes
 * cluster weight maps back to clients as type 0x04 frames. handlerCacheData reads the environment
 * and dispatches by message type to the ping, offline, online and data-request handlers, which
 * update APP-INFO status, the APP-STATUS sorted set and CLUSTER weights. getPushData assembles
 * weight maps from CLUSTER: and REGISTER: hashes, onLineSendMsg narrows them to one app, and the
 * static sendDataToClient writes length-prefixed JSON frames to one channel, one app's channels or
 * all channels. The sign of a weight marks availability: positive is up, negative is down.
 */
package com.teldatro.knife.core.handler;

import com.alibaba.fastjson.JSONObject;
import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;
import com.teldatro.boot.core.netty.server.DataHandler;
import com.teldatro.boot.kit.date.DateKit;
import com.teldatro.boot.kit.lang.StrKit;
import com.teldatro.knife.core.common.Consts;
import com.teldatro.knife.core.helper.RedisHelper;
import com.teldatro.knife.core.model.ServerInfoVo;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static com.teldatro.boot.core.netty.common.LocalCacheData.AddressAndChannelMap;
import static com.teldatro.boot.core.netty.common.LocalCacheData.AppNameAndChannelAddressMap;
import static com.teldatro.knife.core.common.Consts.*;

@Component
public class ServerDataHandler implements DataHandler {

    private static final Logger log = LoggerFactory.getLogger(ServerDataHandler.class);

    /**
     * Injected by the container; the static send methods do not use it, so the watchers can call
     * them without an instance.
     */
    @Resource
    RedisHelper redisHelper;

    public void handlerCacheData(String message, byte type) {

        // Read on every message; the active profile selects the Redis environment passed to each
        // helper call, with dev as the default.
        Config config = ConfigService.getConfig("application.yml");
        String env = config.getProperty("spring.profiles.active", "dev");

        /**
         * 处理客户端发过来的消息在这边处理
         *
         * **/
        switch (type) {

            // Types not listed here are ignored; the pushes built in this class go out as type
            // 0x04.
            case 0x01: {
                //处理客户端ping消息
                clientPing(message, env);
                break;
            }
            case 0x05: {
                //客户端下线上报
                clientOffLine(message, env);
                break;
            }
            case 0x06: {
                //客户端上线上报
                clientOnLine(message, env);
                break;
            }
            case 0x07: {
                //客户端请求数据
                clientGetData(message, env);
                break;
            }

        }

    }

    private void clientOnLine(String message, String env) {

        // Only logs; status changes come from ping and data-request messages.
        log.info("online message {} !!!", message);

    }

    private void clientPing(String message,String env) {

        log.info("ping message cache handler : {}", message);

        // Messages look like appName|ipAddress and must hold at least two parts; VERTICAL_LINE is
        // the regex for a pipe.
        String[] split = message.split(VERTICAL_LINE);
        String appName = split[0];
        String ipAddress = split[1];

        // Every ping sets the APP-STATUS score to the current Unix time in seconds, with the full
        // message as the member.
        redisHelper.zadd(REDIS_KEY_APP_STATUS, System.currentTimeMillis()/1000, message, env);

        ServerInfoVo serverInfo = getServerInfoVo(env, appName, ipAddress);

        // Only a status other than UP leads to any work, so steady pings touch nothing but
        // APP-STATUS; a missing APP-INFO entry is skipped entirely.
        if (serverInfo != null && !SERVER_STATUS_UP.equals(serverInfo.getStatus())){
            serverInfo.setStatus(SERVER_STATUS_UP).setTime(DateKit.DateTime2Str(new Date(), DateKit.getTimeFormat()));
            redisHelper.hset(REDIS_KEY_APP_INFO_PRE + appName, ipAddress, JSONObject.toJSONString(serverInfo), env);

            // Type 0x01 makes the app's CLUSTER weight positive; registry weights are left alone
            // for pings.
            updateClusterStatus(env, appName, ipAddress, (byte) 0x01);

            // Pushes only this app's cluster weights and register entries, to every connected
            // client.
            Map<String, Object> pushData = getPushData(env, (byte) 0x01, serverInfo);
            sendDataToClient( null, null, pushData, (byte) 0x04);
        }

    }

    private void clientOffLine(String message, String env) {

        log.info("clinet offline cache handler : {}", message);

        String[] split = message.split(VERTICAL_LINE);
        String appName = split[0];
        String ipAddress = split[1];

        // Scored 30 seconds in the past, so this entry reads as older than one from a fresh ping.
        redisHelper.zadd(REDIS_KEY_APP_STATUS, System.currentTimeMillis()/1000-30L, message, env);

        ServerInfoVo serverInfo = getServerInfoVo(env, appName, ipAddress);

        // A missing APP-INFO entry still flips the weight and pushes, with serverInfo null.
        if (serverInfo != null) {
            serverInfo.setStatus(Consts.SERVER_STATUS_OFF_LINE)
                    .setTime(DateKit.DateTime2Str(new Date(), DateKit.getTimeFormat()));
            redisHelper.hset(REDIS_KEY_APP_INFO_PRE + appName, ipAddress, JSONObject.toJSONString(serverInfo), env);
        }

        // Type 0x05 makes the weight negative and, if the address names a eureka registry with a
        // stored weight, marks that registry down too.
        updateClusterStatus(env, appName, ipAddress, (byte) 0x05);

        // With serverInfo null this collects every app's weights; the off-line key tells clients
        // why the push came.
        Map<String, Object> pushData = getPushData(env, (byte) 0x05, serverInfo);
        pushData.put("off-line", "服务下线通知");
        sendDataToClient( null, null, pushData, (byte) 0x04);
    }

    private void clientGetData(String message, String env) {

        //将数据发送到客户端

        String[] split = message.split(VERTICAL_LINE);
        String appName = split[0];
        String ipAddress = split[1];
        // The message is appName|ipAddress|channelAddress; the last part picks the Netty channel
        // that gets the full reply.
        String channelAddress = split[2];

        ServerInfoVo serverInfo = getServerInfoVo(env, appName, ipAddress);

        // With no live entry, a backup under APP-INFO-BACK is moved back into APP-INFO, its
        // register entries are stamped with the current time, and its weight is made positive.
        if (serverInfo == null) {
            String backServerInfo = redisHelper.hget(REDIS_KEY_APP_INFO_BACK_PRE + appName, ipAddress, env);
            if (StrKit.isNotEmpty(backServerInfo)) {
                serverInfo = JSONObject.parseObject(backServerInfo, ServerInfoVo.class);
                redisHelper.hdel(REDIS_KEY_APP_INFO_BACK_PRE + appName, ipAddress, env);
                redisHelper.hset(REDIS_KEY_APP_INFO_PRE + appName, ipAddress, backServerInfo, env);

                String[] registers = serverInfo.getRegisterAddress().replace(EUREKA_PRE, EMPTY).replace(ZOOKEEPER_PRE, EMPTY).split(COMMA);
                String time = DateKit.DateTime2Str(new Date(), DateKit.getTimeFormat());
                Arrays.asList(registers).stream().forEach(it -> {
                    redisHelper.hset(REDIS_KEY_REGISTER + appName + COLON + it, ipAddress, time, env);
                });
                //更新cluster持久化集群权重对象
                updateClusterStatus(env, appName, ipAddress, (byte) 0x07);

            }
        }


        // A client that asks for data after going offline is marked UP again; unlike a ping, this
        // branch leaves its weight as it is.
        if (serverInfo != null && SERVER_STATUS_OFF_LINE.equals(serverInfo.getStatus())) {
            serverInfo.setStatus(SERVER_STATUS_UP).setTime(DateKit.DateTime2Str(new Date(), DateKit.getTimeFormat()));
            redisHelper.hset(REDIS_KEY_APP_INFO_PRE + appName, ipAddress, JSONObject.toJSONString(serverInfo), env);
        }

        // Type 0x07 adds the DUBBO hash under const and the CLUSTER_CONFIG hash, and with no
        // server info it covers every app.
        Map<String, Object> dataMap = getPushData(env, (byte) 0x07, null);

        // The full reply goes only to the requesting channel; if that address has no channel in
        // the map, nothing is sent.
        Channel channel = AddressAndChannelMap.get(channelAddress);
        send((byte) 0x04, channel, JSONObject.toJSONString(dataMap));

        // The requester's own slice of the same data is then broadcast to all clients as an
        // on-line notice.
        onLineSendMsg(appName, env, dataMap, serverInfo);
        //向所有客户端推送上线数据

        log.info(" send  data success to {} !", appName);

    }

    private ServerInfoVo getServerInfoVo(String env, String appName, String ipAddress) {
        String data = redisHelper.hget(REDIS_KEY_APP_INFO_PRE + appName, ipAddress, env);
        // Returns null when no entry exists, since fastjson parses null text to null.
        return JSONObject.parseObject(data, ServerInfoVo.class);
    }

    private void updateClusterStatus(String env, String appName, String ipAddress, byte type) {

        // Flips the sign of the app's CLUSTER weight for this address: negative for 0x05, positive
        // for any other type.
        String weight = redisHelper.hget(REDIS_KEY_CLUSTER_PRE + appName, ipAddress, env);

        weight = getWeight(type, weight);

        redisHelper.hset(REDIS_KEY_CLUSTER_PRE + appName, ipAddress, weight, env);

        // Offline and data-request messages also update the registry weight when the client
        // address names a eureka registry.
        if (type == 0x05 || type == 0x07) {

            String[] split = ipAddress.split("/");

            String key = EUREKA_PRE + split[1];
            String registerWeight = redisHelper.hget(REDIS_KEY_CLUSTER_REGISTER_PRE + appName, key, env);

            if (StrKit.isNotEmpty(registerWeight)) {

                registerWeight = getWeight(type, registerWeight);

                redisHelper.hset(REDIS_KEY_CLUSTER_REGISTER_PRE + appName, key, registerWeight, env);

                // The flag is true only for 0x07, so a returning client marks its registry up and
                // an offline one marks it down, and each call pushes the change.
                EurekaRegisterWatcher.sendDataToClient(key, redisHelper, env, type == 0x07);
            }
        }


    }

    /**
     * Keeps a leading zero marker while changing the sign: 05 with 0x05 becomes 0-5, that 0-5 with
     * 0x01 becomes 05 again, and -3 with any type other than 0x05 becomes 3.
     */
    private String getWeight(byte type, String weight) {

        String preKey = EMPTY;
        if (StrKit.isNotEmpty(weight) && weight.startsWith(ZERO_STR)) {
            //替换开头所有的0

            while (weight.startsWith(ZERO_STR)) {
                // replaceFirst takes a regex, but 0 matches only itself, so each pass drops
                // exactly one leading zero.
                weight = weight.replaceFirst(ZERO_STR, "") ;

            }
            preKey = ZERO_STR;
        }

        Integer value = Integer.valueOf(weight);

        if (type == 0x05) {
            value = value < 0 ? value : value * -1;
        } else {
            value = value > 0 ? value : value * -1;
        }
        weight = preKey + value;
        return weight;
    }

    private Map<String, Object> getPushData(String env, byte type, ServerInfoVo serverInfoVo) {

        Map<String, Object> dataMap = new HashMap<>();

        // Only the data-request reply carries the dubbo constants and the cluster configuration.
        if (type == 0x07) {
            Map<String, String> data = redisHelper.hgetAll(REDIS_KEY_DUBBO, env);
            dataMap.put("const", data);
            Map<String, String> cluster_config = redisHelper.hgetAll(REDIS_KEY_CLUSTER_CONFIG, env);
            dataMap.put("cluster_config", cluster_config);
        }

        String appName = serverInfoVo == null ? null : serverInfoVo.getServerName();
        // Null server info gives the pattern CLUSTER:*, which covers every app and every
        // CLUSTER:REGISTER hash.
        String likeKey = REDIS_KEY_CLUSTER_PRE + (StrKit.isEmpty(appName) ? EMPTY : appName) + STAR;
        Set<String> keys = redisHelper.keys(likeKey, env);
        Map<String, Map<String, String>> cluster = new HashMap<>();

        keys.forEach(it -> {
            // Registry weights are filed under register-<app>, plain weights under the bare app
            // name.
            if (it.startsWith(REDIS_KEY_CLUSTER_REGISTER_PRE)) {
                Map<String, String> weightMap = redisHelper.hgetAll(it, env);
                cluster.put(it.replace(REDIS_KEY_CLUSTER_REGISTER_PRE, REGISTER_PRE), weightMap);
            } else {
                Map<String, String> weightMap = redisHelper.hgetAll(it, env);
                cluster.put(it.replace(REDIS_KEY_CLUSTER_PRE, Consts.EMPTY), weightMap);
            }

        });

        // Register entries come from REGISTER:<app>:<host:port> hashes of ip to time; each time is
        // replaced by that ip's weight from the app's cluster map and filed under
        // <app>:<host:port>.
        if (serverInfoVo != null) {
            String[] registers = serverInfoVo.getRegisterAddress().replace(ZOOKEEPER_PRE, EMPTY).replace(EUREKA_PRE, EMPTY).split(COMMA);
            Arrays.asList(registers).forEach(register -> {
                String key = REDIS_KEY_REGISTER + serverInfoVo.getServerName() + COLON + register;
                Map<String, String> ipMap = redisHelper.hgetAll(key, env);

                Map<String, String> ipWeightMap = cluster.get(serverInfoVo.getServerName());
                if (ipWeightMap != null) {
                    // Iterates a copy of the keys while writing values back; an ip with no weight
                    // gets null.
                    new ArrayList<>(ipMap.keySet()).forEach(ip -> {
                        ipMap.put(ip, ipWeightMap.get(ip));
                    });
                }
                cluster.put(key.replace(REDIS_KEY_REGISTER, Consts.EMPTY), ipMap);
            });
        } else {
            // appName is always null here because it comes from serverInfoVo, so the pattern is
            // REGISTER:*.
            String key = REDIS_KEY_REGISTER + (StrKit.isEmpty(appName) ? EMPTY : appName) + STAR;


            Set<String> appKeys = redisHelper.keys(key, env);

            appKeys.forEach(it -> {
                Map<String, String> ipMap = redisHelper.hgetAll(it, env);
                // A key of the form REGISTER:<app>:<host>:<port> gives the app as its second part.
                String[] split = it.split(COLON);
                Map<String, String> ipWeightMap = cluster.get(split[1]);
                if (ipWeightMap != null) {
                    new ArrayList<>(ipMap.keySet()).forEach(ip -> {
                        ipMap.put(ip, ipWeightMap.get(ip));
                    });
                }
                cluster.put(it.replace(REDIS_KEY_REGISTER, Consts.EMPTY), ipMap);
            });

        }

        dataMap.put("cluster", cluster);
        return dataMap;
    }

    @Override
    public void sendData(String appName, String channelId,  Map<String, Object> dataMap, byte type) {
        sendDataToClient(appName, channelId, dataMap, type);
    }

    private static void send(byte type, Channel channel, String message) {

        if (channel == null) return;

        // Frame layout is a 4-byte length that counts itself and the type byte, then the type,
        // then the JSON in the platform default charset; 10 body bytes give a length of 15.
        ByteBuf buf = channel.alloc().buffer(5 + message.getBytes().length);

        buf.writeInt(5 + message.getBytes().length);

        buf.writeByte(type);

        buf.writeBytes(message.getBytes());

        channel.writeAndFlush(buf);

    }

    public static void sendDataToClient(String appName, String channelId,  Map<String, Object> message, byte type) {

        // Null or empty payloads send nothing.
        if (message == null || message.size() == 0) return;

        // A channel id wins over an app name; with neither, the message goes to every open
        // channel.
        if (StrKit.isNotEmpty(channelId)) {

            send(type, AddressAndChannelMap.get(channelId), JSONObject.toJSONString(message));
        } else if (StrKit.isNotEmpty(appName)) {

            // Every channel address registered for the app gets the frame; an address with no
            // channel in the map is skipped by send.
            AppNameAndChannelAddressMap.get(appName).forEach(it -> {
                send(type, AddressAndChannelMap.get(it), JSONObject.toJSONString(message));
            });
        } else {
            AddressAndChannelMap.getMap().forEach((k, v) -> {
                send(type, v, JSONObject.toJSONString(message));
            });
        }
    }

    public void onLineSendMsg(String appName, String env, Map<String, Object> map, ServerInfoVo serverInfoVo) {
        // Expects the map built by getPushData; an empty cluster map stops the broadcast with an
        // error log.
        Map<String, Map<String, String>> clusterMap = (Map<String, Map<String, String>>) map.get("cluster");
        if (clusterMap.size() == 0) {
            log.error("推送数据异常!!!");
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        Map<String, Map<String, String>> newPushMap = new HashMap<>();
        newPushMap.put(appName, clusterMap.get(appName));
        if (serverInfoVo != null) {
            // If the client's own host:port appears in its register list, it is itself a registry,
            // so its register-<app> weights are included.
            if (serverInfoVo.getRegisterAddress().contains(serverInfoVo.getAddress().split("/")[1])) {
                String key = REGISTER_PRE + appName;
                newPushMap.put(key, clusterMap.get(key));
            }

            // Rebuilds the per-register ip weight maps the way getPushData does, but takes the
            // weights from the supplied map.
            String[] registers = serverInfoVo.getRegisterAddress().replace(ZOOKEEPER_PRE, EMPTY).replace(EUREKA_PRE, EMPTY).split(COMMA);
            Arrays.asList(registers).forEach(register -> {
                String key = REDIS_KEY_REGISTER + serverInfoVo.getServerName() + COLON + register;
                Map<String, String> ipMap = redisHelper.hgetAll(key, env);

                Map<String, String> ipWeightMap = clusterMap.get(serverInfoVo.getServerName());
                if (ipWeightMap != null) {
                    new ArrayList<>(ipMap.keySet()).forEach(ip -> {
                        ipMap.put(ip, ipWeightMap.get(ip));
                    });
                }

                newPushMap.put(key.replace(REDIS_KEY_REGISTER, Consts.EMPTY), ipMap);
            });
        }

        dataMap.put("on-line","新服务上线推送数据");
        dataMap.put("cluster",newPushMap);
        // Broadcast to every client, including the one that just received the full reply.
        sendDataToClient(null, null, dataMap, (byte) 0x04);
    }

}
