package com.huawei.guardian.token.server.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.guardian.common.GuardianZookeeperException;
import com.huawei.guardian.common.utils.ZooKeeperUtils;
import com.huawei.guardian.common.zookeeper.GuardianZookeeperProxy;
import com.huawei.guardian.token.server.TokenServer;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Properties;

import mrs.guardian.shaded.org.apache.zookeeper.server.embedded.ExitHandler;
import mrs.guardian.shaded.org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registration and discovery of token servers through an embedded relocated ZooKeeper. The
 * client keeps one provider list per JVM, so the cases run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZooKeeperDiscoveryTest {

    private static ZooKeeperServerEmbedded zooKeeper;

    private static TokenServer registeredServer;

    private static TokenServer unregisteredServer;

    private static Configuration discoveryConf;

    /**
     * Starts an embedded ZooKeeper in dir and turns on discovery through it in conf.
     */
    static ZooKeeperServerEmbedded startZooKeeper(Path dir, Configuration conf) throws Exception {
        Properties properties = new Properties();
        try (ServerSocket socket = new ServerSocket(0)) {
            properties.setProperty("clientPort", String.valueOf(socket.getLocalPort()));
        }
        ZooKeeperServerEmbedded server = ZooKeeperServerEmbedded.builder().baseDir(dir).configuration(properties)
            .exitHandler(ExitHandler.LOG_ONLY).build();
        server.start();
        conf.setBoolean(ClientConstants.TOKEN_SERVER_DYNAMIC_DISCOVERY_ENABLE, true);
        conf.set(ClientConstants.TOKEN_SERVER_ZOOKEEPER_QUORUM, "localhost");
        conf.set(ClientConstants.TOKEN_SERVER_ZOOKEEPER_PORT, properties.getProperty("clientPort"));
        return server;
    }

    @BeforeAll
    static void startZooKeeperAndServer(@TempDir Path dir) throws Exception {
        discoveryConf = new Configuration();
        zooKeeper = startZooKeeper(dir, discoveryConf);
        Configuration serverConf = new Configuration(discoveryConf);
        serverConf.setInt(ClientConstants.TOKEN_SERVER_RPC_PORT, 0);
        registeredServer = new TokenServer(serverConf);
        registeredServer.start();
    }

    @AfterAll
    static void stopAll() throws Exception {
        registeredServer.stop();
        if (unregisteredServer != null) {
            unregisteredServer.stop();
        }
        zooKeeper.close();
    }

    private static String currentUser() throws Exception {
        return UserGroupInformation.getCurrentUser().getShortUserName();
    }

    @Test
    @Order(1)
    void unsetQuorumFailsTheProxy() {
        assertThrows(GuardianZookeeperException.class, () -> new GuardianZookeeperProxy(new Configuration(), true));
    }

    @Test
    @Order(2)
    void clientFindsTheRegisteredServer() throws Exception {
        GuardianZookeeperProxy proxy = new GuardianZookeeperProxy(discoveryConf, true);
        String node = ZooKeeperUtils.getServerZNode(discoveryConf, registeredServer.getConnectAddress());
        assertArrayEquals(new String[] {node.substring(node.lastIndexOf('/') + 1)},
            proxy.getTokenServerNodes(discoveryConf));
        proxy.close();

        TokenServerClient client = new LoadBalanceTokenServerClientImpl();
        client.init(discoveryConf);
        assertFalse(client.getGroupNames(currentUser()).isEmpty());
    }

    @Test
    @Order(3)
    void clientFallsBackToTheAddressListWhenNoServerIsRegistered() throws Exception {
        registeredServer.stop();
        Configuration serverConf = new Configuration();
        serverConf.setInt(ClientConstants.TOKEN_SERVER_RPC_PORT, 0);
        unregisteredServer = new TokenServer(serverConf);
        unregisteredServer.start();

        Configuration conf = new Configuration(discoveryConf);
        conf.set(ClientConstants.TOKEN_SERVER_RPC_ADDRESS, "localhost:" + unregisteredServer.getConnectAddress().getPort());
        TokenServerClient client = new LoadBalanceTokenServerClientImpl();
        client.init(conf);
        assertFalse(client.getGroupNames(currentUser()).isEmpty());
    }
}
