package com.teldatro.boot.bus.redis;

import com.teldatro.boot.bus.redis.service.dubbo.MergerRedisService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Stand-in for the redis bus: every call runs on a real Redis server through Jedis, in the
 * database index that it is given.
 */
public class JedisMergerRedisService implements MergerRedisService {

    private final JedisPool pool;

    public JedisMergerRedisService(String host, int port) {
        this.pool = new JedisPool(host, port);
    }

    private <T> T call(int index, Function<Jedis, T> command) {
        try (Jedis jedis = pool.getResource()) {
            jedis.select(index);
            return command.apply(jedis);
        }
    }

    public Set<String> keys(String pattern, int index) {
        return call(index, jedis -> jedis.keys(pattern));
    }

    public Long sadd(String key, int index, String[] members) {
        return call(index, jedis -> jedis.sadd(key, members));
    }

    public Set<String> smembers(String key, int index) {
        return call(index, jedis -> jedis.smembers(key));
    }

    public Long srem(String key, int index, String[] members) {
        return call(index, jedis -> jedis.srem(key, members));
    }

    public Long hdel(String key, String field, int index) {
        return call(index, jedis -> jedis.hdel(key, field));
    }

    public Long hset(String key, String field, String value, int index) {
        return call(index, jedis -> jedis.hset(key, field, value));
    }

    public String hmset(String key, Map<String, String> hash, int index) {
        return call(index, jedis -> jedis.hmset(key, hash));
    }

    public String hget(String key, String field, int index) {
        return call(index, jedis -> jedis.hget(key, field));
    }

    public Map<String, String> hgetall(String key, int index) {
        return call(index, jedis -> jedis.hgetAll(key));
    }

    public Long zadd(String key, double score, String member, int index) {
        return call(index, jedis -> jedis.zadd(key, score, member));
    }

    public Long zrem(String key, String member, int index) {
        return call(index, jedis -> jedis.zrem(key, member));
    }

    public Map<String, Double> zrangeByScore(String key, double min, double max, int index) {
        Map<String, Double> result = new LinkedHashMap<>();
        call(index, jedis -> jedis.zrangeByScoreWithScores(key, min, max))
                .forEach(tuple -> result.put(tuple.getElement(), tuple.getScore()));
        return result;
    }

    public Map<String, String> hscan(String key, String match, int index) {
        ScanParams params = new ScanParams().match(match);
        return call(index, jedis -> {
            Map<String, String> result = new HashMap<>();
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<Map.Entry<String, String>> page = jedis.hscan(key, cursor, params);
                page.getResult().forEach(entry -> result.put(entry.getKey(), entry.getValue()));
                cursor = page.getCursor();
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
            return result;
        });
    }
}
