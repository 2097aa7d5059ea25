package com.teldatro.knife.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teldatro.knife.core.service.itf.RegisterService;
import com.teldatro.knife.core.service.itf.ServerService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Server health and metrics over Dubbo, against an actuator that the test serves.
 */
class ServerServiceTest extends KnifeTestSupport {

    private static HttpServer actuator;

    private static String ip;

    @Resource
    private RegisterService registerService;

    @BeforeAll
    static void startActuator() throws IOException {
        // Port 0 lets the system pick a free port, and the ip below is built from the port it
        // chose.
        actuator = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        actuator.createContext("/actuator/health", exchange -> answer(exchange, "{\"status\":\"UP\"}"));
        actuator.createContext("/actuator/metrics/jvm.threads.live", exchange -> answer(exchange,
                "{\"name\":\"jvm.threads.live\",\"measurements\":[{\"statistic\":\"VALUE\",\"value\":42.0}]}"));
        actuator.start();
        // Written in the host/address:port form that registration stores.
        ip = "host/127.0.0.1:" + actuator.getAddress().getPort();
    }

    @AfterAll
    static void stopActuator() {
        actuator.stop(0);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is given in bytes of the UTF-8 body, not in characters.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String registered() {
        String app = newApp();
        registerService.register(registerInfo(app, ip, null));
        return app;
    }

    @Test
    void healthIsTheActuatorsStatusOrUnknown() {
        String app = registered();
        ServerService serverService = reference(ServerService.class);
        assertEquals("UP", serverService.getHealth(app, ip, ENV));
        // Nothing answers on this ip, so the service is expected to give UNKNOW rather than fail.
        assertEquals("UNKNOW", serverService.getHealth(app, "host/127.0.0.1:1", ENV));
    }

    @Test
    void metricIsTheFirstMeasurementOrUnknown() {
        String app = registered();
        ServerService serverService = reference(ServerService.class);
        // Expected to be the value of the first measurement, returned as text.
        assertEquals("42.0", serverService.getMetrics(app, ip, ENV, "jvm.threads.live"));
        assertEquals("UNKNOW", serverService.getMetrics(app, "host/127.0.0.1:1", ENV, "jvm.threads.live"));
    }
}
