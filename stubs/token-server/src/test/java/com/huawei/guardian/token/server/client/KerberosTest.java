package com.huawei.guardian.token.server.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.guardian.common.GuardianZookeeperException;
import com.huawei.guardian.common.utils.ZooKeeperUtils;
import com.huawei.guardian.common.zookeeper.JaasConfiguration;
import com.huawei.guardian.token.server.TokenServer;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import mrs.guardian.shaded.org.apache.zookeeper.server.auth.SASLAuthenticationProvider;
import mrs.guardian.shaded.org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;
import mrs.guardian.shaded.org.apache.zookeeper.server.util.KerberosUtil;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kerberos and the default realm: the stand-in logs in from its keytab and registers in
 * a SASL ZooKeeper with its JAAS entry, and only a Kerberos client gets through to it.
 */
class KerberosTest {

    private static MiniKdc kdc;

    private static ZooKeeperServerEmbedded zooKeeper;

    private static TokenServer server;

    private static Configuration conf;

    private static File keytab;

    @BeforeAll
    static void startKdcAndServer(@TempDir Path dir) throws Exception {
        kdc = new MiniKdc(MiniKdc.createConf(), dir.toFile());
        kdc.start();
        keytab = dir.resolve("test.keytab").toFile();
        kdc.createPrincipal(keytab, "tokenserver/localhost", "client", "zookeeper/localhost");

        javax.security.auth.login.Configuration.setConfiguration(
            new JaasConfiguration("Server", "zookeeper/localhost@" + kdc.getRealm(), keytab.getPath()));
        System.setProperty("zookeeper.authProvider.1", SASLAuthenticationProvider.class.getName());
        conf = new Configuration();
        zooKeeper = ZooKeeperDiscoveryTest.startZooKeeper(dir, conf);
        conf.set("hadoop.security.authentication", "kerberos");
        conf.set("token.server.kerberos.principal", "tokenserver/localhost@" + kdc.getRealm());
        conf.set("token.server.kerberos.keytab", keytab.getPath());
        conf.setInt(ClientConstants.TOKEN_SERVER_RPC_PORT, 0);
        // In Kerberos mode the server's node grants all rights to the creator's authenticated ids,
        // which ZooKeeper refuses unless the server's client logged in through its JAAS entry.
        server = new TokenServer(conf);
        server.start();
    }

    @AfterAll
    static void stopAll() throws Exception {
        server.stop();
        zooKeeper.close();
        kdc.stop();
    }

    private static <T> T call(UserGroupInformation user, PrivilegedExceptionAction<T> action) throws Exception {
        return user.doAs(action);
    }

    @Test
    void kerberosClientFindsAndCallsTheServer() throws Exception {
        UserGroupInformation clientUser =
            UserGroupInformation.loginUserFromKeytabAndReturnUGI("client@" + kdc.getRealm(), keytab.getPath());
        Token<?> token = call(clientUser, () -> {
            TokenServerClient client = new LoadBalanceTokenServerClientImpl();
            client.init(conf);
            assertFalse(client.getGroupNames(System.getProperty("user.name")).isEmpty());
            return client.getDelegationToken("client");
        });
        assertEquals("client@" + kdc.getRealm(), ((DelegationTokenIdentifier) token.decodeIdentifier()).getOwner().toString());
    }

    @Test
    void clientWithoutKerberosLoginIsRefused() {
        IOException e = assertThrows(IOException.class, () -> call(UserGroupInformation.createRemoteUser("client"), () -> {
            TokenServerClient client = new LoadBalanceTokenServerClientImpl();
            client.init(conf);
            return client.getDelegationToken("client");
        }));
        assertTrue(e.getMessage().contains("Client cannot authenticate"), e.getMessage());
    }

    @Test
    void serverZooKeeperLoginUsesItsKeytab() throws Exception {
        Configuration hostConf = new Configuration(conf);
        hostConf.set("token.server.kerberos.principal", "tokenserver/_HOST@" + kdc.getRealm());
        ZooKeeperUtils.setZooKeeperAuth(hostConf, false);
        javax.security.auth.login.Configuration installed = javax.security.auth.login.Configuration.getConfiguration();
        Map<String, ?> options =
            installed.getAppConfigurationEntry(System.getProperty("zookeeper.sasl.clientconfig"))[0].getOptions();
        assertEquals(keytab.getPath(), options.get("keyTab"));
        String host = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
        assertEquals("tokenserver/" + host + "@" + kdc.getRealm(), options.get("principal"));

        ZooKeeperUtils.setZooKeeperAuth(new Configuration(), false);
        assertSame(installed, javax.security.auth.login.Configuration.getConfiguration());

        Configuration noKeytab = new Configuration(conf);
        noKeytab.unset("token.server.kerberos.keytab");
        assertThrows(GuardianZookeeperException.class, () -> ZooKeeperUtils.setZooKeeperAuth(noKeytab, false));
    }

    @Test
    void defaultRealmComesFromTheKdcConfiguration() {
        assertEquals(kdc.getRealm(), KerberosUtil.getDefaultRealm());
    }
}
