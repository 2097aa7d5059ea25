package com.teldatro.boot.bus.redis;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.teldatro.boot.bus.redis.service.dubbo.MergerRedisService;

import org.springframework.boot.SpringApplication;

/**
 * Stand-in for the redis bus's start: exports JedisMergerRedisService over Dubbo. Settings are
 * system properties: redis.host, redis.port, dubbo.registry.address, dubbo.protocol.port.
 */
public class RedisBusApplication {

    public static void export() {
        ServiceConfig<MergerRedisService> service = new ServiceConfig<>();
        ApplicationConfig application = new ApplicationConfig("redis-bus");
        application.setQosEnable(false);
        service.setApplication(application);
        service.setRegistry(new RegistryConfig(System.getProperty("dubbo.registry.address", "zookeeper://127.0.0.1:2181")));
        service.setProtocol(new ProtocolConfig("dubbo", Integer.getInteger("dubbo.protocol.port", 20881)));
        service.setInterface(MergerRedisService.class);
        service.setRef(new JedisMergerRedisService(System.getProperty("redis.host", "127.0.0.1"), Integer.getInteger("redis.port", 6379)));
        service.export();
    }

    public static void main(String[] args) throws InterruptedException {
        SpringApplication.run(RedisBusApplication.class, args);
        export();
        Thread.currentThread().join();
    }
}
