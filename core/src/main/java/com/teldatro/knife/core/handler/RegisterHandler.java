/*
 * Starts watching a comma-separated list of registry URLs and holds the state the watchers share:
 * one ZooKeeper client per zookeeper URL and the last known up/down flag per eureka URL. The
 * scheme of the first URL decides how the whole list is handled.
 */
package com.teldatro.knife.core.handler;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;
import com.teldatro.knife.core.helper.RedisHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.zookeeper.ZooKeeper;

import static com.teldatro.knife.core.common.Consts.*;

public class RegisterHandler {


    private static volatile Map<String, ZooKeeper> zkMap = new ConcurrentHashMap<>();

    private static volatile Map<String, Boolean> eurekaMap = new ConcurrentHashMap<>();

    public static Map<String, ZooKeeper> getZkMap() {
        return zkMap;
    }

    public static Map<String, Boolean> getEurekaMap() {
        return eurekaMap;
    }

    public static Map<String, Boolean> addEurekaMap(String key, Boolean value) {
        eurekaMap.put(key, value);
        return eurekaMap;
    }

    public static void addRegister(String register, RedisHelper redisHelper) {

        // The active Spring profile names the Redis environment that every watcher reads and
        // writes, with dev as the default.
        Config config = ConfigService.getConfig("application.yml");
        String env = config.getProperty("spring.profiles.active", "dev");
        List<String> list = Arrays.asList(register.split(COMMA));

        if (register.startsWith(ZOOKEEPER_PRE)) {
            list.forEach(it -> {
                // Each zookeeper URL gets its own thread, whose run only opens a connection; later
                // events arrive through the watcher callback.
                ZkRegisterWatcher zkRegisterWatcher = new ZkRegisterWatcher(it, redisHelper, env);
                Thread thread = new Thread(zkRegisterWatcher);
                thread.start();
            });
        }else if (register.startsWith(EUREKA_PRE)) {
            list.forEach(it ->{
                // Eureka URLs are marked as registered at once, which flips their weights positive
                // and pushes them.
                EurekaRegisterWatcher.sendDataToClient(it, redisHelper, env, true);
            });
        } else if (register.startsWith(NACOS_PRE)) {
        }

    }

}
