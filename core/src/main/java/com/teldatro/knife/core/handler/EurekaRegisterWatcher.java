/*
 * Marks a Eureka registry as up or down by flipping the sign of its weight in every app's
 * CLUSTER:REGISTER hash, then pushes the changed weights to all connected clients. A per-registry
 * flag in RegisterHandler's shared map suppresses repeated calls carrying the same state.
 */
package com.teldatro.knife.core.handler;

import com.teldatro.knife.core.helper.RedisHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static com.teldatro.knife.core.common.Consts.*;

public class EurekaRegisterWatcher {


    public static void sendDataToClient(String register, RedisHelper redisHelper, String env, boolean isRegister) {

        Boolean registered = RegisterHandler.getEurekaMap().get(register);
        // Only a state change gets past here: a second call with isRegister true after a first one
        // returns without touching Redis.
        if (!(registered != null && registered == isRegister)){
            RegisterHandler.addEurekaMap(register, isRegister);
        }else{
            return;
        }

        // The pattern REGISTER:*host:port matches keys REGISTER:<app>:host:port, so the second
        // colon-separated part is the app.
        Set<String> keys = redisHelper.keys(REDIS_KEY_REGISTER_LIKE + register.replace(EUREKA_PRE, EMPTY), env);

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
                    // Up makes the weight positive and down makes it negative: 3 registering stays
                    // 3, 3 going down becomes -3.
                    value = isRegister ? value > 0 ? value : value * -1 : value < 0 ? value : value * -1;
                    redisHelper.hset(REDIS_KEY_CLUSTER_REGISTER_PRE+appName, k, value.toString(), env);
                    serverMap.put(k, value.toString());
                }
            });
            messageMap.put(REGISTER_PRE + appName, serverMap);
        });

        updateData.put("cluster", messageMap);
        updateData.put("eureka", "eureka 下线通知");
        ServerDataHandler.sendDataToClient(null, null, updateData, (byte) 0x04);
    }

}
