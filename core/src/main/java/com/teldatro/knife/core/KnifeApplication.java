/*
 * Boots the Spring application, which does three things. It publishes the RegisterService and
 * ServerService beans as Dubbo services. It builds a Netty server on the netty.port property that
 * hands client frames to ServerDataHandler. Spring calls the server's start once the bean is built
 * and its stop when the context closes.
 */
package com.teldatro.knife.core;

import com.alibaba.dubbo.config.spring.ServiceBean;
import com.alibaba.dubbo.config.spring.context.annotation.EnableDubbo;
import com.teldatro.boot.core.netty.server.NettyServer;
import com.teldatro.knife.core.handler.ServerDataHandler;
import com.teldatro.knife.core.service.itf.RegisterService;
import com.teldatro.knife.core.service.itf.ServerService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 注册中心服务启动：导出 RegisterService、ServerService，并启动 Netty 服务
 */
@SpringBootApplication
@EnableDubbo
public class KnifeApplication {

    public static void main(String[] args) {
        SpringApplication.run(KnifeApplication.class, args);
    }

    @Bean
    public ServiceBean<RegisterService> registerServiceBean(RegisterService registerService) {
        return export(RegisterService.class, registerService);
    }

    @Bean
    public ServiceBean<ServerService> serverServiceBean(ServerService serverService) {
        return export(ServerService.class, serverService);
    }

    @Bean(initMethod = "start", destroyMethod = "stop")
    public NettyServer nettyServer(ServerDataHandler serverDataHandler, @Value("${netty.port}") int port) {
        // If no netty.port property is set, the placeholder cannot be resolved and the context
        // fails to start.
        return new NettyServer(port, serverDataHandler);
    }

    private static <T> ServiceBean<T> export(Class<T> type, T ref) {
        ServiceBean<T> serviceBean = new ServiceBean<>();
        serviceBean.setInterface(type);
        serviceBean.setRef(ref);
        return serviceBean;
    }
}
