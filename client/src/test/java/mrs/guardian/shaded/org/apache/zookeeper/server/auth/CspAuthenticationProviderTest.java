package mrs.guardian.shaded.org.apache.zookeeper.server.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import mrs.guardian.shaded.org.apache.zookeeper.CreateMode;
import mrs.guardian.shaded.org.apache.zookeeper.KeeperException;
import mrs.guardian.shaded.org.apache.zookeeper.Watcher;
import mrs.guardian.shaded.org.apache.zookeeper.ZooDefs;
import mrs.guardian.shaded.org.apache.zookeeper.ZooKeeper;
import mrs.guardian.shaded.org.apache.zookeeper.data.ACL;
import mrs.guardian.shaded.org.apache.zookeeper.data.Id;
import mrs.guardian.shaded.org.apache.zookeeper.server.ServerCnxn;
import mrs.guardian.shaded.org.apache.zookeeper.server.embedded.ExitHandler;
import mrs.guardian.shaded.org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;
import mrs.guardian.shaded.org.apache.zookeeper.util.CertificateUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CSP auth provider, registered through zookeeper.authProvider.N in an embedded
 * ZooKeeper: signed and encrypted auth data for this service authenticates its user.
 */
class CspAuthenticationProviderTest {

    private static KeyStore keyStore;

    @BeforeAll
    static void keyPair(@TempDir Path dir) throws Exception {
        File file = dir.resolve("csp.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keyalg", "RSA", "-keysize", "2048", "-alias", "csp", "-dname", "CN=csp", "-storetype", "PKCS12",
            "-keystore", file.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keyStore.load(in, "secret".toCharArray());
        }
        System.setProperty(CertificateUtils.KEYSTORE_PATH, file.getPath());
        System.setProperty(CertificateUtils.KEYSTORE_PASSWORD, "secret");
        System.setProperty(CertificateUtils.KEYSTORE_ALIAS, "csp");
        System.setProperty("zookeeper.csp.auth.serverconfig", "CspServer");
        Map<String, String> options = new HashMap<>();
        options.put("server", "zk-service");
        options.put("serverIp", "127.0.0.1");
        AppConfigurationEntry[] section = {new AppConfigurationEntry("unused",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return "CspServer".equals(name) ? section : null;
            }
        });
    }

    private static byte[] authData(String serverName, long timestamp, String extraToken) throws Exception {
        String info = String.join("\u0000", "user1", "x", String.valueOf(timestamp), serverName, "127.0.0.1") + extraToken;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate("csp").getPublicKey());
        byte[] encrypted = cipher.doFinal(info.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) keyStore.getKey("csp", "secret".toCharArray()));
        signature.update(encrypted);
        return (Base64.getEncoder().encodeToString(encrypted) + "\u0000"
            + Base64.getEncoder().encodeToString(signature.sign())).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void embeddedZooKeeperAuthenticatesTheUserOfValidData(@TempDir Path dir) throws Exception {
        System.setProperty("zookeeper.authProvider.1", CspAuthenticationProvider.class.getName());
        Properties properties = new Properties();
        try (ServerSocket socket = new ServerSocket(0)) {
            properties.setProperty("clientPort", String.valueOf(socket.getLocalPort()));
        }
        try (ZooKeeperServerEmbedded server = ZooKeeperServerEmbedded.builder().baseDir(dir)
            .configuration(properties).exitHandler(ExitHandler.LOG_ONLY).build()) {
            server.start();
            String connect = "127.0.0.1:" + properties.getProperty("clientPort");

            ZooKeeper zk = connect(connect);
            zk.addAuthInfo("sasl", authData("zk-service", System.currentTimeMillis(), ""));
            zk.create("/csp", new byte[0], ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
            assertEquals(Collections.singletonList(new ACL(ZooDefs.Perms.ALL, new Id("sasl", "user1"))),
                zk.getACL("/csp", null));
            zk.close();

            ZooKeeper refused = connect(connect);
            refused.addAuthInfo("sasl", authData("other-service", System.currentTimeMillis(), ""));
            assertThrows(KeeperException.AuthFailedException.class, () -> refused.exists("/csp", false));
            refused.close();
        }
    }

    private static ZooKeeper connect(String connect) throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(connect, 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        connected.await(30, TimeUnit.SECONDS);
        return zk;
    }

    @Test
    void badAuthDataFails() throws Exception {
        CspAuthenticationProvider provider = new CspAuthenticationProvider();
        ServerCnxn cnxn = mock(ServerCnxn.class);
        assertEquals(KeeperException.Code.AUTHFAILED, provider.handleAuthentication(cnxn, new byte[0]));
        assertEquals(KeeperException.Code.AUTHFAILED,
            provider.handleAuthentication(cnxn, "no-separator".getBytes(StandardCharsets.UTF_8)));
        byte[] valid = authData("zk-service", System.currentTimeMillis(), "");
        valid[valid.length - 3] ^= 1;
        assertEquals(KeeperException.Code.AUTHFAILED, provider.handleAuthentication(cnxn, valid));
        assertEquals(KeeperException.Code.AUTHFAILED,
            provider.handleAuthentication(cnxn, authData("zk-service", System.currentTimeMillis() - 3600000, "")));
        assertEquals(KeeperException.Code.AUTHFAILED,
            provider.handleAuthentication(cnxn, authData("zk-service", System.currentTimeMillis(), "\u0000extra")));
    }
}
