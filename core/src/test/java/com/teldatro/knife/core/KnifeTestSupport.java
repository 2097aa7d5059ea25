package com.teldatro.knife.core;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.teldatro.boot.bus.redis.RedisBusApplication;
import com.teldatro.boot.core.entity.RegisterInfo;
import com.teldatro.knife.core.helper.RedisHelper;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Resource;

import org.springframework.boot.test.context.SpringBootTest;

import static com.teldatro.boot.core.netty.common.LocalCacheData.AddressAndChannelMap;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the redis-bus stand-in and the knife server as its start joins them, on the Redis and
 * ZooKeeper of README; the environment is "test" (surefire's spring.profiles.active).
 */
@SpringBootTest(classes = KnifeApplication.class)
public abstract class KnifeTestSupport {

    /**
     * The environment passed on every Redis call; RedisHelperTest expects test to map to database
     * 2.
     */
    protected static final String ENV = "test";

    static {
        // Runs once, when the class is first initialized.
        RedisBusApplication.export();
    }

    @Resource
    protected RedisHelper redisHelper;

    /**
     * Eight characters of a random UUID, such as app-1a2b3c4d, so each test writes under keys that
     * no other test or run uses.
     */
    protected static String newApp() {
        return "app-" + UUID.randomUUID().toString().substring(0, 8);
    }

    protected static RegisterInfo registerInfo(String app, String ip, String registerAddress) {
        RegisterInfo info = new RegisterInfo();
        info.setApplicationName(app);
        info.setIp(ip);
        info.setEnv(ENV);
        info.setRegisterAddress(registerAddress);
        // Each info carries one route key, app.get → /get, and one Dubbo key, app.rpc →
        // com.demo.Rpc, which the tests look for in Redis.
        info.setRouteUrlMap(new HashMap<>(Map.of(app + ".get", "/get")));
        info.setRouteDubboMap(new HashMap<>(Map.of(app + ".rpc", "com.demo.Rpc")));
        return info;
    }

    /** A Dubbo client of the knife server, found through the registry as a client service finds it. */
    protected static <T> T reference(Class<T> type) {
        ReferenceConfig<T> reference = new ReferenceConfig<>();
        reference.setApplication(new ApplicationConfig("knife-test"));
        reference.setRegistry(new RegistryConfig("zookeeper://127.0.0.1:2181"));
        reference.setInterface(type);
        // Remote scope keeps Dubbo from calling an export in this JVM directly, so the call goes
        // out over the network.
        reference.setScope("remote");
        // get builds the proxy from the registry entry.
        return reference.get();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 20 seconds, then fails the test with the message timed out.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /** A socket client of the Netty server: int length (header included) | byte type | UTF-8 body. */
    protected static class Client implements Closeable {

        /**
         * Needs the netty.port system property to be set.
         */
        private final Socket socket = new Socket("127.0.0.1", Integer.getInteger("netty.port"));
        private final DataInputStream in = new DataInputStream(socket.getInputStream());
        private final DataOutputStream out = new DataOutputStream(socket.getOutputStream());

        /** Connects and waits until the server keeps the channel. */
        protected Client() throws IOException, InterruptedException {
            // The server keys a channel by its remote address, which is this socket's local
            // address, so the wait ends once the server has stored the channel.
            await(() -> AddressAndChannelMap.get(address()) != null);
        }

        public String address() {
            return socket.getLocalSocketAddress().toString();
        }

        public void send(int type, String body) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length counts the 4-byte length and the 1-byte type too, so the body abc gives
            // 8.
            out.writeInt(5 + bytes.length);
            out.writeByte(type);
            out.write(bytes);
            out.flush();
        }

        /** The body of the first 0x04 frame holding marker within the time given, or null. */
        public String receive(String marker, long millis) throws IOException {
            long end = System.currentTimeMillis() + millis;
            try {
                while (System.currentTimeMillis() < end) {
                    // Each read waits at most the time left and at least 1 ms, since a timeout of
                    // 0 would mean waiting forever.
                    socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                    // Frames of other types, or without the marker, are still read in full and
                    // dropped, so the next read starts at a frame boundary.
                    byte[] body = new byte[in.readInt() - 5];
                    byte type = in.readByte();
                    in.readFully(body);
                    String message = new String(body, StandardCharsets.UTF_8);
                    if (type == 0x04 && message.contains(marker)) {
                        return message;
                    }
                }
            } catch (SocketTimeoutException e) {
                return null;
            }
            // Reached when the deadline passes between frames.
            return null;
        }

        public String receive(String marker) throws IOException {
            // Waits up to 10 seconds.
            return receive(marker, 10000);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
