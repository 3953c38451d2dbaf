package com.huawei.guardian.token.server;

import com.huawei.guardian.common.utils.SecurityUtils;
import com.huawei.guardian.common.utils.ZooKeeperUtils;
import com.huawei.guardian.common.zookeeper.GuardianZookeeperProxy;
import com.huawei.guardian.token.server.client.ClientConstants;
import com.huawei.guardian.token.server.protocol.TokenServerProtocol;
import com.huawei.guardian.token.server.protocol.proto.TokenServerProtocolProtos.TokenServerProtocolService;
import com.huawei.guardian.token.server.protocolpb.TokenServerProtocolPB;
import com.huawei.guardian.token.server.protocolpb.TokenServerProtocolServerSideTranslatorPB;
import com.huawei.guardian.token.server.security.sts.GetSTSRequest;
import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;
import com.huawei.guardian.token.server.security.token.GetTokenRequest;
import com.huawei.guardian.token.server.security.token.GetTokenResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.ipc.ProtobufRpcEngine2;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.security.Groups;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.delegation.AbstractDelegationTokenSecretManager;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the real token server, which can't be had: serves TokenServerProtocol over Hadoop
 * RPC. Delegation tokens come from a real Hadoop secret manager and groups from Hadoop Groups; the
 * cloud sign-in service is not rebuilt, so STS credentials and the agency token list are plain
 * stand-in values computed from the request and the caller.
 */
public class TokenServer implements TokenServerProtocol {

    private static final Logger LOG = LoggerFactory.getLogger(TokenServer.class);

    private static final long HOUR = 60 * 60 * 1000L;

    private static final long DAY = 24 * HOUR;

    private final Configuration conf;

    private final SecureRandom random = new SecureRandom();

    private DelegationTokenSecretManager secretManager;

    private RPC.Server rpcServer;

    private InetSocketAddress connectAddress;

    private GuardianZookeeperProxy zookeeperProxy;

    public TokenServer(Configuration conf) {
        this.conf = conf;
    }

    /**
     * Logs in from the keytab when Hadoop security is Kerberos, serves the protocol on
     * token.server.rpc.port, and registers in ZooKeeper when dynamic discovery is on.
     */
    public void start() throws Exception {
        UserGroupInformation.setConfiguration(conf);
        if (SecurityUtils.isKerberosEnable(conf)) {
            SecurityUtils.loginKerberosWithKeyTab(conf, "token.server.kerberos.keytab",
                "token.server.kerberos.principal", InetAddress.getLocalHost().getCanonicalHostName());
        }
        secretManager = new DelegationTokenSecretManager();
        secretManager.startThreads();

        RPC.setProtocolEngine(conf, TokenServerProtocolPB.class, ProtobufRpcEngine2.class);
        rpcServer = new RPC.Builder(conf).setProtocol(TokenServerProtocolPB.class)
            .setInstance(TokenServerProtocolService.newReflectiveBlockingService(
                new TokenServerProtocolServerSideTranslatorPB(this)))
            .setBindAddress("0.0.0.0")
            .setPort(conf.getInt(ClientConstants.TOKEN_SERVER_RPC_PORT, ClientConstants.DEFAULT_TOKEN_SERVER_RPC_PORT))
            .build();
        rpcServer.start();
        connectAddress = NetUtils.getConnectAddress(rpcServer);
        LOG.info("Token server listens on {}, reachable at {}", rpcServer.getListenerAddress(), connectAddress);

        if (conf.getBoolean(ClientConstants.TOKEN_SERVER_DYNAMIC_DISCOVERY_ENABLE, false)) {
            zookeeperProxy = new GuardianZookeeperProxy(conf, false);
            zookeeperProxy.initTokenServerNamespace();
            zookeeperProxy.registerTokenServerNode(ZooKeeperUtils.getServerZNode(conf, connectAddress));
        }
    }

    public InetSocketAddress getConnectAddress() {
        return connectAddress;
    }

    public void join() throws InterruptedException {
        rpcServer.join();
    }

    public void stop() {
        if (zookeeperProxy != null) {
            zookeeperProxy.close();
        }
        if (rpcServer != null) {
            rpcServer.stop();
        }
        if (secretManager != null) {
            secretManager.stopThreads();
        }
    }

    @Override
    public Token<DelegationTokenIdentifier> getDelegationToken(Text renewer) throws IOException {
        UserGroupInformation caller = UserGroupInformation.getCurrentUser();
        Text realUser = caller.getRealUser() == null ? null : new Text(caller.getRealUser().getUserName());
        DelegationTokenIdentifier identifier =
            new DelegationTokenIdentifier(new Text(caller.getUserName()), renewer, realUser);
        Token<DelegationTokenIdentifier> token = new Token<>(identifier, secretManager);
        token.setService(SecurityUtil.buildTokenService(connectAddress));
        return token;
    }

    @Override
    public long renewDelegationToken(Token<DelegationTokenIdentifier> token) throws IOException {
        return secretManager.renewToken(token, UserGroupInformation.getCurrentUser().getShortUserName());
    }

    @Override
    public void cancelDelegationToken(Token<DelegationTokenIdentifier> token) throws IOException {
        secretManager.cancelToken(token, UserGroupInformation.getCurrentUser().getUserName());
    }

    @Override
    public GetSTSResponse getSTS(GetSTSRequest request) throws IOException {
        String expiresAt = Instant.ofEpochMilli(Time.now() + HOUR).toString();
        GetSTSResponse sts = new GetSTSResponse();
        sts.setAccessKey(StringUtils.byteToHexString(randomBytes(10)).toUpperCase());
        sts.setSecretKey(Base64.getEncoder().encodeToString(randomBytes(30)));
        sts.setSecurityToken(standInToken("user=" + UserGroupInformation.getCurrentUser().getShortUserName(),
            "region=" + request.getRegion(), "bucket=" + request.getBucketName(),
            "prefix=" + request.getAllowPrefix(), "expires=" + expiresAt));
        sts.setExpiresAt(expiresAt);
        return sts;
    }

    @Override
    public GetTokenResponse getLakeFormationToken(GetTokenRequest request) throws IOException {
        GetTokenResponse response = new GetTokenResponse();
        response.setTokenList(Collections.singletonList(standInToken("agency=" + request.getAgency(),
            "user=" + request.getUserName(), "caller=" + UserGroupInformation.getCurrentUser().getShortUserName(),
            "expires=" + Instant.ofEpochMilli(Time.now() + HOUR))));
        return response;
    }

    @Override
    public List<String> getGroupNames(String userName) throws IOException {
        return Groups.getUserToGroupsMappingService(conf).getGroups(userName);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String standInToken(String... fields) {
        return Base64.getEncoder().encodeToString(String.join(";", fields).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keys roll daily; a token lives a day unless renewed, and a week at most.
     */
    private static class DelegationTokenSecretManager
        extends AbstractDelegationTokenSecretManager<DelegationTokenIdentifier> {

        DelegationTokenSecretManager() {
            super(DAY, 7 * DAY, DAY, HOUR);
        }

        @Override
        public DelegationTokenIdentifier createIdentifier() {
            return new DelegationTokenIdentifier();
        }
    }

    /**
     * Starts the server from the Hadoop configuration file named on the command line and serves
     * until stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: TokenServer <hadoop configuration file>");
            System.exit(1);
        }
        Configuration conf = new Configuration();
        conf.addResource(new Path(args[0]));
        TokenServer server = new TokenServer(conf);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.join();
    }
}
