package com.teldatro.boot.bus.redis.service.dubbo;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the redis bus's Dubbo interface: the members RedisHelper calls, each run in the
 * database index that it is given.
 */
public interface MergerRedisService {

    Set<String> keys(String pattern, int index);

    Long sadd(String key, int index, String[] members);

    Set<String> smembers(String key, int index);

    Long srem(String key, int index, String[] members);

    Long hdel(String key, String field, int index);

    Long hset(String key, String field, String value, int index);

    String hmset(String key, Map<String, String> hash, int index);

    String hget(String key, String field, int index);

    Map<String, String> hgetall(String key, int index);

    Long zadd(String key, double score, String member, int index);

    Long zrem(String key, String member, int index);

    Map<String, Double> zrangeByScore(String key, double min, double max, int index);

    Map<String, String> hscan(String key, String match, int index);
}
