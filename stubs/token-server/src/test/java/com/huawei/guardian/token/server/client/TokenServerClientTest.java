package com.huawei.guardian.token.server.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.guardian.token.server.TokenServer;
import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Delegation tokens and STS credentials through the client against the stand-in server.
 */
class TokenServerClientTest {

    private static TokenServer server;

    private static Configuration conf;

    @BeforeAll
    static void startServer() throws Exception {
        conf = new Configuration();
        conf.setInt(ClientConstants.TOKEN_SERVER_RPC_PORT, 0);
        server = new TokenServer(conf);
        server.start();
        conf.set(ClientConstants.TOKEN_SERVER_RPC_ADDRESS, "localhost:" + server.getConnectAddress().getPort());
        conf.set(ClientConstants.TOKEN_SERVER_DT_SERVICE_NAME, "localhost:26999");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void delegationTokenIsIssuedRenewedAndCancelled() throws Exception {
        TokenServerClient client = new LoadBalanceTokenServerClientImpl();
        client.init(conf);
        assertEquals(InetAddress.getByName("localhost").getHostAddress() + ":26999", client.getCanonicalServiceName());

        UserGroupInformation user = UserGroupInformation.getCurrentUser();
        Token<?> token = client.getDelegationToken(user.getShortUserName());
        DelegationTokenIdentifier identifier = (DelegationTokenIdentifier) token.decodeIdentifier();
        assertEquals(user.getUserName(), identifier.getOwner().toString());
        assertEquals(user.getShortUserName(), identifier.getRenewer().toString());

        assertTrue(client.renewDelegationToken(token, conf) > identifier.getIssueDate());
        client.cancelDelegationToken(token, conf);
        assertThrows(IOException.class, () -> client.renewDelegationToken(token, conf));
    }

    @Test
    void onlyTheRenewerNamedInTheTokenMayRenewIt() throws Exception {
        TokenServerClient client = new LoadBalanceTokenServerClientImpl();
        client.init(conf);
        Token<?> token = client.getDelegationToken("someone-else");
        assertThrows(IOException.class, () -> client.renewDelegationToken(token, conf));
    }

    @Test
    void stsCredentialsAreDerivedFromTheRequest() throws Exception {
        TokenServerClient client = new LoadBalanceTokenServerClientImpl();
        client.init(conf);
        GetSTSResponse sts = client.getSTS("region-1", "bucket-1", "data/");

        String securityToken = new String(Base64.getDecoder().decode(sts.getSecurityToken()), StandardCharsets.UTF_8);
        assertTrue(securityToken.contains("region=region-1;bucket=bucket-1;prefix=data/"), securityToken);
        assertTrue(Instant.parse(sts.getExpiresAt()).isAfter(Instant.now()));
        assertTrue(!sts.getAccessKey().isEmpty() && !sts.getSecretKey().isEmpty());
    }
}
