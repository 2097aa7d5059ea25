/*
 * Checks that register-centre weights in CLUSTER:REGISTER:<app> follow the centre's state. An
 * embedded ZooKeeper server is watched and then stopped, and Eureka reports are fed straight to
 * EurekaRegisterWatcher. Every change is expected to be pushed to connected clients in a frame
 * that contains register-<app>.
 */
package com.teldatro.knife.core;

import com.teldatro.knife.core.handler.EurekaRegisterWatcher;
import com.teldatro.knife.core.handler.RegisterHandler;

import java.io.File;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The weights of a register centre follow its state, and clients are told.
 */
class RegisterWatcherTest extends KnifeTestSupport {

    @Test
    void zooKeeperWeightsArePositiveWhileConnectedAndNegativeOnceItStops(@TempDir File dir) throws Exception {
        String app = newApp();
        String ip = "host/127.0.0.1:8087";
        ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
        // Port 0 picks a free port, and 10 caps the number of client connections.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(0, 10);
        factory.startup(server);
        String address = "127.0.0.1:" + factory.getLocalPort();
        String register = "zookeeper://" + address;
        String key = "CLUSTER:REGISTER:" + app;
        // The weight starts at -2 and is expected to turn to 2 while connected and back to -2 once
        // the server stops. The REGISTER entries tie the app and its instance to this centre.
        redisHelper.hset(key, register, "-2", ENV);
        redisHelper.hset("REGISTER:" + app + ":" + address, ip, "time", ENV);
        redisHelper.hset("REGISTER-APP:" + address + ":" + app, ip, "time", ENV);

        try (Client client = new Client()) {
            RegisterHandler.addRegister(register, redisHelper);
            await(() -> "2".equals(redisHelper.hget(key, register, ENV)));
            assertTrue(client.receive("register-" + app).contains("\"2\""));

            // Stopping the server drops the connection, and the test then waits until the weight
            // is negative again.
            factory.shutdown();
            server.shutdown();
            await(() -> "-2".equals(redisHelper.hget(key, register, ENV)));
            assertTrue(client.receive("register-" + app).contains("\"-2\""));
        } finally {
            // Removes and closes the watch whether or not the assertions passed.
            RegisterHandler.getZkMap().remove(register).close();
        }
    }

    @Test
    void eurekaWeightsFlipOncePerChange() throws Exception {
        String app = newApp();
        String register = "eureka://" + app + ":8761";
        String key = "CLUSTER:REGISTER:" + app;
        // In the REGISTER key, the centre appears as app:8761, which is the eureka address without
        // its scheme.
        redisHelper.hset("REGISTER:" + app + ":" + app + ":8761", "host/127.0.0.1:8088", "time", ENV);
        redisHelper.hset(key, register, "3", ENV);

        try (Client client = new Client()) {
            // A false report on the positive weight 3 is expected to flip it to -3 and send a
            // push.
            EurekaRegisterWatcher.sendDataToClient(register, redisHelper, ENV, false);
            assertEquals("-3", redisHelper.hget(key, register, ENV));
            assertTrue(client.receive("register-" + app).contains("eureka"));
        }

        redisHelper.hset(key, register, "5", ENV);
        // A second false report for the same centre is not a change, so the weight of 5 is
        // expected to stay as it is.
        EurekaRegisterWatcher.sendDataToClient(register, redisHelper, ENV, false);
        assertEquals("5", redisHelper.hget(key, register, ENV));

        redisHelper.hset(key, register, "-5", ENV);
        // A true report then turns -5 back to 5.
        EurekaRegisterWatcher.sendDataToClient(register, redisHelper, ENV, true);
        assertEquals("5", redisHelper.hget(key, register, ENV));
    }
}
