/*
 * Watches one ZooKeeper registry and mirrors its connection state into the registry weights of
 * every app registered with it. RegisterHandler runs an instance on its own thread; run opens a
 * session kept in the shared zkMap, and ZooKeeper then calls process on each state change. process
 * flips the CLUSTER:REGISTER weights found through REGISTER-APP keys, negative when disconnected
 * and positive when synced, and sendDataToClient pushes the resulting register-<app> maps to all
 * clients. closeConnectionAndRemove ends a session and drops it from the map.
 */
package com.teldatro.knife.core.handler;

import com.teldatro.knife.core.helper.RedisHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.teldatro.knife.core.common.Consts.*;

public class ZkRegisterWatcher implements Watcher, Runnable {

    Logger log = LoggerFactory.getLogger(ZkRegisterWatcher.class);

    private String register;
    private RedisHelper redisHelper;
    private String env;

    public ZkRegisterWatcher(String register, RedisHelper redisHelper, String env) {
        this.register = register;
        this.redisHelper = redisHelper;
        this.env = env;
    }

    private void sendDataToClient(KeeperState state) {

        // Finds REGISTER:<app>:host:port keys, so every app using this registry gets an entry,
        // which stays empty if the app stores no weight for it.
        Set<String> keys = redisHelper.keys(REDIS_KEY_REGISTER_LIKE+register.replace(ZOOKEEPER_PRE, EMPTY), env);

        Map<String, Object> updateData = new HashMap<>();
        Map<String, Map<String, String>> messageMap = new HashMap<>();

        keys.forEach(it -> {
            String appName = it.split(COLON)[1];
            String key = REDIS_KEY_CLUSTER_REGISTER_PRE + appName;
            Map<String, String> registerWeightMap = redisHelper.hgetAll(key, env);
            Map<String, String> serverMap = new HashMap<>();
            registerWeightMap.forEach((k, v) -> {

                if (k.equals(register) && !v.startsWith(ZERO_STR)) {
                    Integer value = Integer.valueOf(v);
                    // Only a sign that disagrees with the state is flipped and written back;
                    // weights that process already flipped are just reported.
                    if (state == KeeperState.SyncConnected && value < 0
                            || state == KeeperState.Disconnected && value > 0) {
                        value = value * -1;
                        redisHelper.hset(REDIS_KEY_CLUSTER_REGISTER_PRE + appName, k, value.toString(), env);
                    }
                    serverMap.put(k, value.toString());
                }
            });
            messageMap.put(REGISTER_PRE + appName, serverMap);
        });

        updateData.put("cluster", messageMap);
        ServerDataHandler.sendDataToClient(null, null, updateData, (byte) 0x04);

    }

    @Override
    public void run() {

        Map<String, ZooKeeper> map = RegisterHandler.getZkMap();

        // A session is opened only when none exists or the stored one has closed, so a second run
        // for a live registry does nothing.
        if (map.get(register) == null || "CLOSED".equals(map.get(register).getState().name())) {
            try {
                // Uses a 60000 ms session timeout, and this instance receives all connection
                // events.
                map.put(register, new ZooKeeper(register.replace(ZOOKEEPER_PRE, EMPTY), 60000, this));
            } catch (IOException e) {
                // A failed connect leaves the map unchanged and is logged at debug level only.
                log.debug("add new register is error{}", register, e);
            }
        }
    }

    @Override
    public void process(WatchedEvent watchedEvent) {

        KeeperState state = watchedEvent.getState();

        log.info("register {} state is {}", register, state);

        if (state == KeeperState.Disconnected || state == KeeperState.SyncConnected) {

            // Keys look like REGISTER-APP:host:port:app, so parts 1 to 3 give the registry host,
            // its port and the app.
            Set<String> keys = redisHelper.keys(REGISTER_APP_PRE + register.replace(ZOOKEEPER_PRE, EMPTY) + STAR, env);

            keys.forEach(it -> {
                String[] split = it.split(COLON);
                String ip = split[1];
                String port = split[2];
                String appName = split[3];
                String key = REDIS_KEY_CLUSTER_REGISTER_PRE + appName;
                String field = ZOOKEEPER_PRE + ip + COLON + port;

                String weight = redisHelper.hget(key, field, env);

                // Weights starting with 0 are pinned and keep their sign.
                if (!weight.startsWith(ZERO_STR)) {
                    Integer value = Integer.valueOf(weight);
                    // Disconnected turns 5 into -5 and SyncConnected turns -5 into 5; a sign that
                    // already matches the state is kept.
                    value = state == KeeperState.Disconnected ? value < 0 ? value : value * -1 : value > 0 ? value : value * -1;
                    redisHelper.hset(key, field, value.toString(), env);
                }
            });

        }
        // Other states, such as Expired, change nothing and push nothing.
        if (state != KeeperState.Disconnected && state != KeeperState.SyncConnected) return;

        sendDataToClient(state);
    }

    /**
     * Uses the argument, not this instance's register, so the session of any registry can be
     * closed.
     */
    public void closeConnectionAndRemove(String register) throws InterruptedException {
        ZooKeeper zooKeeper = RegisterHandler.getZkMap().get(register);
        if (zooKeeper != null) zooKeeper.close();
        RegisterHandler.getZkMap().remove(register);
    }
}
