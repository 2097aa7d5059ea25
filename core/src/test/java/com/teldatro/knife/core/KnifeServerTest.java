/*
 * Integration tests of the registry server. Each test registers a fresh app through
 * RegisterService, either directly or through a Dubbo reference, and then checks the Redis keys
 * that registration writes. Other tests send frames over Client sockets and check what comes back
 * to the sender, what is pushed to a second connected client, and what ends up in Redis. Pushes
 * can arrive on any open socket, so every receive filters frames by a marker such as the app name.
 * Every Redis read and write uses the test environment.
 */
package com.teldatro.knife.core;

import com.alibaba.fastjson.JSONObject;
import com.teldatro.boot.core.netty.server.DataHandler;
import com.teldatro.knife.core.handler.RegisterHandler;
import com.teldatro.knife.core.model.ServerInfoVo;
import com.teldatro.knife.core.service.itf.RegisterService;

import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static com.teldatro.boot.core.netty.common.LocalCacheData.AppNameAndChannelAddressMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Registration over Dubbo, and the client frames and pushes over the Netty server.
 */
@ExtendWith(OutputCaptureExtension.class)
class KnifeServerTest extends KnifeTestSupport {

    @Resource
    private RegisterService registerService;

    @Resource
    private DataHandler dataHandler;

    /**
     * Reads one instance's stored record from the APP-INFO:<app> hash, whose field is the ip
     * string.
     */
    private ServerInfoVo serverInfo(String app, String ip) {
        return JSONObject.parseObject(redisHelper.hget("APP-INFO:" + app, ip, ENV), ServerInfoVo.class);
    }

    @Test
    void registerOverDubboWritesTheKeysAndWatchesEachRegister() throws Exception {
        String app = newApp();
        String ip = "host/127.0.0.1:8081";
        // A leftover backup entry for the same ip, which registration is expected to delete.
        redisHelper.hset("APP-INFO-BACK:" + app, ip, "{}", ENV);

        reference(RegisterService.class).register(registerInfo(app, ip, "zookeeper://127.0.0.1:2181?backup=localhost:2181"));

        assertEquals("/get", redisHelper.hget("REST:" + app, app + ".get", ENV));
        assertEquals("/get", redisHelper.hget("REST", app + ".get", ENV));
        assertEquals("com.demo.Rpc", redisHelper.hget("DUBBO:" + app, app + ".rpc", ENV));
        assertEquals("com.demo.Rpc", redisHelper.hget("DUBBO", app + ".rpc", ENV));
        // MT-APP maps every method key, whether a route or a Dubbo key, back to its app.
        assertEquals(app, redisHelper.hget("MT-APP", app + ".get", ENV));
        assertEquals(app, redisHelper.hget("MT-APP", app + ".rpc", ENV));
        assertEquals("UP", serverInfo(app, ip).getStatus());
        assertEquals("http://127.0.0.1:8081/actuator", serverInfo(app, ip).getActuatorUrl());
        assertNull(redisHelper.hget("APP-INFO-BACK:" + app, ip, ENV));
        // CLUSTER holds one weight per instance, and a new instance is expected to start at 1.
        assertEquals("1", redisHelper.hget("CLUSTER:" + app, ip, ENV));
        for (String register : new String[]{"127.0.0.1:2181", "localhost:2181"}) {
            assertNotNull(redisHelper.hget("REGISTER:" + app + ":" + register, ip, ENV));
            assertNotNull(redisHelper.hget("REGISTER-APP:" + register + ":" + app, ip, ENV));
            assertEquals("1", redisHelper.hget("CLUSTER:REGISTER:" + app, "zookeeper://" + register, ENV));
            // Polled rather than asserted once, because the watch may appear only after register
            // returns.
            await(() -> RegisterHandler.getZkMap().containsKey("zookeeper://" + register));
        }
    }

    @Test
    void registerMakesTheWeightPositiveKeepsALeadingZeroAndNeedsARegisterForDubbo() {
        String app = newApp();
        // Weights already present before registering: -3 is expected to become 3, and 005 to
        // become 05, not the 5 that a parse to a number would give.
        redisHelper.hset("CLUSTER:" + app, "host/127.0.0.1:8081", "-3", ENV);
        redisHelper.hset("CLUSTER:" + app, "host/127.0.0.1:8082", "005", ENV);

        // A null register address: no Dubbo keys are expected, and the stored registerAddress is
        // expected to be the text ---.
        registerService.register(registerInfo(app, "host/127.0.0.1:8081", null));
        registerService.register(registerInfo(app, "host/127.0.0.1:8082", null));

        assertEquals("3", redisHelper.hget("CLUSTER:" + app, "host/127.0.0.1:8081", ENV));
        assertEquals("05", redisHelper.hget("CLUSTER:" + app, "host/127.0.0.1:8082", ENV));
        assertNull(redisHelper.hget("DUBBO:" + app, app + ".rpc", ENV));
        assertEquals("---", serverInfo(app, "host/127.0.0.1:8081").getRegisterAddress());
    }

    @Test
    void pingTurnsAServerThatIsNotUpBackUpAndPushes() throws Exception {
        String app = newApp();
        String ip = "host/127.0.0.1:8085";
        registerService.register(registerInfo(app, ip, null));
        // Turns the stored status to DOWN by replacing text in the JSON, so the ping has a server
        // that is not UP to bring back.
        redisHelper.hset("APP-INFO:" + app, ip, redisHelper.hget("APP-INFO:" + app, ip, ENV).replace("\"UP\"", "\"DOWN\""), ENV);
        redisHelper.hset("CLUSTER:" + app, ip, "-4", ENV);

        try (Client client = new Client(); Client other = new Client()) {
            // Frame type 0x01 is the ping, and its body is app|ip.
            client.send(0x01, app + "|" + ip);
            // The push is caught on the second socket and must carry this instance's weight under
            // cluster, where -4 is expected to have become 4.
            String push = other.receive(app);
            assertEquals("4", JSONObject.parseObject(push).getJSONObject("cluster").getJSONObject(app).getString(ip));
        }
        assertEquals("UP", serverInfo(app, ip).getStatus());
        assertEquals("4", redisHelper.hget("CLUSTER:" + app, ip, ENV));
        // The millisecond count is divided as a long before widening, so now is in whole seconds.
        // The ±60 s window allows for delay in the test.
        double now = System.currentTimeMillis() / 1000;
        // APP-STATUS is a sorted set of app|ip members scored by time, and the ping is expected to
        // stamp this instance.
        assertTrue(redisHelper.zrangeByScore("APP-STATUS", now - 60, now + 60, ENV).containsKey(app + "|" + ip));
    }

    @Test
    void offLineTurnsTheServerAndItsEurekaWeightNegativeAndPushes() throws Exception {
        String app = newApp();
        String ip = "host/127.0.0.1:8084";
        registerService.register(registerInfo(app, ip, "eureka://127.0.0.1:8084"));

        try (Client client = new Client(); Client other = new Client()) {
            // Frame type 0x05 takes the instance off line.
            client.send(0x05, app + "|" + ip);
            assertTrue(other.receive("off-line").contains(app));
        }
        assertEquals("OFF_LINE", serverInfo(app, ip).getStatus());
        // Both the instance weight and the weight of its eureka centre are expected to be -1
        // afterwards.
        assertEquals("-1", redisHelper.hget("CLUSTER:" + app, ip, ENV));
        assertEquals("-1", redisHelper.hget("CLUSTER:REGISTER:" + app, "eureka://127.0.0.1:8084", ENV));
    }

    @Test
    void onLineIsLogged(CapturedOutput output) throws Exception {
        String app = newApp();
        try (Client client = new Client()) {
            // Frame type 0x06 is only logged, so the test waits for the log line in the captured
            // standard output.
            client.send(0x06, app + "|host/127.0.0.1:8086");
            await(() -> output.getOut().contains("online message " + app + "|host/127.0.0.1:8086"));
        }
    }

    @Test
    void getDataRestoresABackedUpServerAnswersItsChannelAndPushesOnLine() throws Exception {
        String app = newApp();
        String ip = "host/127.0.0.1:8083";
        registerService.register(registerInfo(app, ip, "zookeeper://127.0.0.1:2181"));
        // Builds a server whose record was moved aside. It keeps an OFF_LINE copy, deletes the
        // live APP-INFO and REGISTER entries, puts the copy in APP-INFO-BACK and sets the weight
        // to -2.
        String backUp = redisHelper.hget("APP-INFO:" + app, ip, ENV).replace("\"UP\"", "\"OFF_LINE\"");
        redisHelper.hdel("APP-INFO:" + app, ip, ENV);
        redisHelper.hdel("REGISTER:" + app + ":127.0.0.1:2181", ip, ENV);
        redisHelper.hset("APP-INFO-BACK:" + app, ip, backUp, ENV);
        redisHelper.hset("CLUSTER:" + app, ip, "-2", ENV);

        try (Client client = new Client(); Client other = new Client()) {
            // Frame type 0x07 asks for data. The third part of the body is this socket's local
            // address, which is the key the server files this channel under, so the answer comes
            // back on this socket.
            client.send(0x07, app + "|" + ip + "|" + client.address());
            // The reply is the frame whose body holds the const key. It is expected to carry the
            // Dubbo keys, cluster_config and the weights, with -2 turned to 2.
            JSONObject data = JSONObject.parseObject(client.receive("\"const\""));
            assertEquals("com.demo.Rpc", data.getJSONObject("const").getString(app + ".rpc"));
            assertNotNull(data.getJSONObject("cluster_config"));
            assertEquals("2", data.getJSONObject("cluster").getJSONObject(app).getString(ip));
            // The on-line notice is pushed to the other client.
            assertNotNull(other.receive("on-line"));
        }
        assertEquals("UP", serverInfo(app, ip).getStatus());
        assertNull(redisHelper.hget("APP-INFO-BACK:" + app, ip, ENV));
        assertNotNull(redisHelper.hget("REGISTER:" + app + ":127.0.0.1:2181", ip, ENV));

        // Second case: a backed-up record that is already UP, with weight 1, is expected to be
        // restored still UP.
        String upIp = "host/127.0.0.1:8084";
        redisHelper.hset("APP-INFO-BACK:" + app, upIp, backUp.replace("\"OFF_LINE\"", "\"UP\""), ENV);
        redisHelper.hset("CLUSTER:" + app, upIp, "1", ENV);
        try (Client client = new Client()) {
            client.send(0x07, app + "|" + upIp + "|" + client.address());
            // Waiting for the reply makes sure the server has handled the frame before the status
            // is read.
            client.receive("\"const\"");
        }
        assertEquals("UP", serverInfo(app, upIp).getStatus());
    }

    @Test
    void sendDataReachesOneChannelOneAppsChannelsOrAll() throws Exception {
        String app = newApp();
        try (Client mine = new Client(); Client other = new Client()) {
            // Any frame files this socket's address under the body's first '|'-separated part,
            // here the app.
            mine.send(0x06, app + "|host/127.0.0.1:8086");
            await(() -> AppNameAndChannelAddressMap.getOrDefault(app, Set.of()).contains(mine.address()));

            // With a channel id and no app, only that channel is expected to get the push. The 500
            // ms receive on the other socket must time out with null.
            dataHandler.sendData(null, other.address(), Map.of("one", app), (byte) 0x04);
            assertNotNull(other.receive("\"one\""));
            assertNull(mine.receive("\"one\"", 500));

            // With an app and no channel, only the channels filed under that app are expected to
            // get the push.
            dataHandler.sendData(app, null, Map.of("app", app), (byte) 0x04);
            assertNotNull(mine.receive("\"app\""));
            assertNull(other.receive("\"app\"", 500));

            // With neither an app nor a channel, every connected channel is expected to get the
            // push.
            dataHandler.sendData(null, null, Map.of("all", app), (byte) 0x04);
            assertNotNull(mine.receive("\"all\""));
            assertNotNull(other.receive("\"all\""));
        }
    }
}
