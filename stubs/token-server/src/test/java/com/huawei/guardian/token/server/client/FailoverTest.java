package com.huawei.guardian.token.server.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.guardian.token.server.TokenServer;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Failover over token.server.rpc.address. The client keeps one provider list per JVM, so the
 * cases run in an order in which each one starts from the list the one before left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FailoverTest {

    private static TokenServer server;

    private static String liveServer;

    private static String deadServer;

    @BeforeAll
    static void startServer() throws Exception {
        Configuration conf = new Configuration();
        conf.setInt(ClientConstants.TOKEN_SERVER_RPC_PORT, 0);
        server = new TokenServer(conf);
        server.start();
        liveServer = "localhost:" + server.getConnectAddress().getPort();
        try (ServerSocket socket = new ServerSocket(0)) {
            deadServer = "localhost:" + socket.getLocalPort();
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static TokenServerClient client(String addresses) throws IOException {
        Configuration conf = new Configuration();
        if (addresses != null) {
            conf.set(ClientConstants.TOKEN_SERVER_RPC_ADDRESS, addresses);
        }
        TokenServerClient client = new LoadBalanceTokenServerClientImpl();
        client.init(conf);
        return client;
    }

    @Test
    @Order(1)
    void unsetAddressNamesTheKey() throws Exception {
        IOException e = assertThrows(IOException.class, () -> client(null).getGroupNames("root"));
        assertTrue(e.getMessage().contains(ClientConstants.TOKEN_SERVER_RPC_ADDRESS), e.getMessage());
    }

    @Test
    @Order(2)
    void allServersDeadFails() {
        assertThrows(IOException.class, () -> client(deadServer + ";" + deadServer).getSTS("r", "b", "p"));
    }

    @Test
    @Order(3)
    void everyCallSucceedsWithOneDeadServer() throws Exception {
        TokenServerClient client = client(deadServer + ";" + liveServer);
        String user = UserGroupInformation.getCurrentUser().getShortUserName();
        for (int i = 0; i < 4; i++) {
            assertFalse(client.getGroupNames(user).isEmpty());
        }
    }
}
