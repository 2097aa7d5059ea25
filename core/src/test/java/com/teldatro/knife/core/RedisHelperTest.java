/*
 * Writes one field per environment name to the same fresh key through RedisHelper. It then reads
 * every Redis database directly with Jedis to check which index each environment uses.
 */
package com.teldatro.knife.core;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The environment picks the Redis database.
 */
class RedisHelperTest extends KnifeTestSupport {

    @Test
    void eachEnvironmentWritesToItsOwnDatabase() {
        String key = newApp();
        // other stands for an unknown environment and is expected to share database 0 with dev.
        Map<String, Integer> databases = Map.of("dev", 0, "formal", 1, "test", 2, "pre", 3, "local", 4, "other", 0);
        databases.keySet().forEach(env -> redisHelper.hset(key, env, env, env));

        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            databases.forEach((env, index) -> {
                jedis.select(index);
                assertEquals(env, jedis.hget(key, env));
            });
            jedis.select(4);
            // Database 4 must hold only the local field.
            assertEquals(Set.of("local"), jedis.hkeys(key));
        }
    }
}
