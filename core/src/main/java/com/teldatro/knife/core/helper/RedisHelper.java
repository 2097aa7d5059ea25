/*
 * Wraps a remote MergerRedisService, injected through Dubbo, so callers can run key-pattern, set,
 * hash and sorted-set Redis commands by naming an environment instead of a database number. Each
 * public method passes its arguments on unchanged, except that env is first turned into a database
 * index by getIndex. The service's result is returned as is. The class keeps no state of its own
 * beyond the injected service reference.
 */
package com.teldatro.knife.core.helper;

import com.alibaba.dubbo.config.annotation.Reference;
import com.teldatro.boot.bus.redis.service.dubbo.MergerRedisService;
import com.teldatro.boot.kit.lang.StrKit;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class RedisHelper {

    /**
     * check = false turns off Dubbo's startup check for a provider, so the Spring context can
     * start even when none is available; a missing provider only shows up when a method is called.
     */
    @Reference(check = false)
    private MergerRedisService mergerRedisService;

    public Set<String> keys(String key,String env) {
        return mergerRedisService.keys(key,  getIndex(env));
    }

    /**
     * The single member is wrapped in a one-element array, so each call adds exactly one member;
     * srem below removes one member the same way.
     */
    public Long sadd(String key, String smembers,String env) {
        return mergerRedisService.sadd(key,  getIndex(env), new String[]{smembers});
    }

    public Set<String> smembers(String key,  String env) {
        return mergerRedisService.smembers(key,  getIndex(env));
    }

    public Long srem(String key, String smembers,String env) {
        return mergerRedisService.srem(key,  getIndex(env), new String[]{smembers});
    }


    public Long hdel(String key, String field,String env) {
        return mergerRedisService.hdel(key, field,  getIndex(env));
    }

    public Long hset(String key, String field, String value,String env) {
        return mergerRedisService.hset(key, field, value,  getIndex(env));
    }

    public String hmset(String key, Map<String,String>  value,String env) {
        return mergerRedisService.hmset(key, value,  getIndex(env));
    }

    public String hget(String key, String field,String env) {
        return mergerRedisService.hget(key, field,  getIndex(env));
    }

    public Map<String,String> hgetAll(String key,String env) {
        return mergerRedisService.hgetall(key,  getIndex(env));
    }

    public Long zadd(String key, double score,String member,String env) {
        return mergerRedisService.zadd(key, score, member,  getIndex(env));
    }

    public Long zrem(String key, String member,String env) {
        return mergerRedisService.zrem(key, member,  getIndex(env));
    }

    public Map<String, Double> zrangeByScore(String key, double min, double max,String env) {
        return mergerRedisService.zrangeByScore(key, min, max,  getIndex(env));
    }

    public Map<String, String> hscan(String key, String field, String env){
        return mergerRedisService.hscan(key, field,  getIndex(env));
    }
    /**
     * Maps an environment name to a Redis database index: dev 0, formal 1, test 2, pre 3, local 4.
     * For example, "pre" selects database 3. Any name not listed, such as "prod", falls to the
     * default and reads and writes database 0, the same database as dev.
     */
    private int getIndex(String env)
    {
        // When StrKit.isEmpty reports env as empty, it is replaced with "dev" before the switch,
        // so it ends up in database 0.
        if(StrKit.isEmpty(env))
        {
            env ="dev";
        }
        int database = 0;
        switch (env) {
            case "dev":
                database = 0;
                break;
            case "pre":
                database = 3;
                break;
            case "formal":
                database = 1;
                break;
            case "test" :
                database = 2;
                break;
            case "local" :
                database = 4;
                break;
            default:
                database = 0;
                break;
        }
        return database;
    }
}
