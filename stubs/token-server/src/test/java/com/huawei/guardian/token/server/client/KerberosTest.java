package com.huawei.guardian.token.server.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.guardian.common.GuardianZookeeperException;
import com.huawei.guardian.common.utils.ZooKeeperUtils;
import com.huawei.guardian.token.server.TokenServer;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;

import java.io.File;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kerberos (J7): the stand-in logs in from its keytab, a Kerberos client calls it, and the server's
 * ZooKeeper login is set up from the same keys.
 */
class KerberosTest {

    private static MiniKdc kdc;

    private static TokenServer server;

    private static Configuration conf;

    private static File keytab;

    @BeforeAll
    static void startKdcAndServer(@TempDir Path dir) throws Exception {
        kdc = new MiniKdc(MiniKdc.createConf(), dir.toFile());
        kdc.start();
        keytab = dir.resolve("test.keytab").toFile();
        kdc.createPrincipal(keytab, "tokenserver/localhost", "client");

        conf = new Configuration();
        conf.set("hadoop.security.authentication", "kerberos");
        conf.set("token.server.kerberos.principal", "tokenserver/localhost@" + kdc.getRealm());
        conf.set("token.server.kerberos.keytab", keytab.getPath());
        conf.setInt(ClientConstants.TOKEN_SERVER_RPC_PORT, 0);
        server = new TokenServer(conf);
        server.start();
        conf.set(ClientConstants.TOKEN_SERVER_RPC_ADDRESS, "localhost:" + server.getConnectAddress().getPort());
    }

    @AfterAll
    static void stopAll() {
        server.stop();
        kdc.stop();
    }

    @Test
    void kerberosClientCallsTheServer() throws Exception {
        UserGroupInformation clientUser =
            UserGroupInformation.loginUserFromKeytabAndReturnUGI("client@" + kdc.getRealm(), keytab.getPath());
        Token<?> token = clientUser.doAs((PrivilegedExceptionAction<Token<?>>) () -> {
            TokenServerClient client = new LoadBalanceTokenServerClientImpl();
            client.init(conf);
            assertFalse(client.getGroupNames(System.getProperty("user.name")).isEmpty());
            return client.getDelegationToken("client");
        });
        assertEquals("client@" + kdc.getRealm(), ((DelegationTokenIdentifier) token.decodeIdentifier()).getOwner().toString());
    }

    @Test
    void serverZooKeeperLoginUsesItsKeytab() throws Exception {
        ZooKeeperUtils.setZooKeeperAuth(conf, false);
        AppConfigurationEntry[] entries = javax.security.auth.login.Configuration.getConfiguration()
            .getAppConfigurationEntry(System.getProperty("zookeeper.sasl.clientconfig"));
        Map<String, ?> options = entries[0].getOptions();
        assertEquals(keytab.getPath(), options.get("keyTab"));
        assertEquals("tokenserver/localhost@" + kdc.getRealm(), options.get("principal"));

        Configuration noKeytab = new Configuration(conf);
        noKeytab.unset("token.server.kerberos.keytab");
        assertThrows(GuardianZookeeperException.class, () -> ZooKeeperUtils.setZooKeeperAuth(noKeytab, false));
    }
}
