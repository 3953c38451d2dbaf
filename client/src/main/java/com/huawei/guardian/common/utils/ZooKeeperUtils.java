package com.huawei.guardian.common.utils;

import com.huawei.guardian.common.GuardianZookeeperException;
import com.huawei.guardian.common.zookeeper.JaasConfiguration;
import com.huawei.guardian.token.server.client.ClientConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.SecurityUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperUtils {

    public static final Logger LOG = LoggerFactory.getLogger(ZooKeeperUtils.class.getName());

    // Name of token server namespace directory on Zookeeper.
    private static final String TOKEN_SERVER_NAMESPACE = "token_servers";

    /**
     * Generate a Zookeeper Quorum servers string according quorum server value
     * set in the given Configuration and the port value.
     * 
     * @param conf Configuration to evaluate.
     * 
     * @return Quorum servers String. Empty if no available quorum servers
     *         found.
     */
    public static String getQuorumServers(Configuration conf) {
        // Comma-separated hosts, e.g. "zk1,zk2:2182,[::1]" with port 2181 gives
        // "zk1:2181,zk2:2182,[::1]:2181".
        String quorums = conf.get("token.server.zookeeper.quorum");
        if (StringUtils.isEmpty(quorums)) {
            LOG.debug("Failed to get quorums value, token.server.zookeeper.quorum is empty");
            return "";
        }

        String[] hosts = quorums.split(",");
        String port = conf.get(ClientConstants.TOKEN_SERVER_ZOOKEEPER_PORT, ClientConstants.DEFAULT_TOKEN_SERVER_ZOOKEEPER_PORT);
        // append the configured port to each host that has none
        StringBuilder quorum = new StringBuilder();
        for (int i = 0; i < hosts.length; i++) {
            quorum.append(hosts[i].trim());
            // bracketed IPv6 addresses get the port, other hosts only when they have no colon
            if (hosts[i].startsWith("[") && hosts[i].endsWith("]")) {
                quorum.append(":");
                quorum.append(port);
            } else if (!hosts[i].contains(":")) {
                quorum.append(":");
                quorum.append(port);
            }

            // No trailing comma after the last host.
            if (i != hosts.length - 1) {
                quorum.append(",");
            }
        }
        return quorum.toString();
    }

    /**
     * Gets the zNode path where a TokenServer node registers itself in ZK. This
     * is where it puts it's address so it can be connected to by clients.
     * 
     * @param conf Configuration to evaluate.
     * @param inetSocketAddress TokenServer node address.
     * 
     * @return ZNode path where ZK node is saved to.
     */
    public static String getServerZNode(Configuration conf, InetSocketAddress inetSocketAddress) {
        InetAddress serverAddress = inetSocketAddress.getAddress();
        // Uses the resolved IP literal rather than the host name, so the node must carry a
        // resolved address or getAddress returns null.
        return getTokenServerNamespace(conf) + "/" + serverAddress.getHostAddress() + ":" + inetSocketAddress.getPort();
    }

    /**
     * Gets the root token server namespace.
     * 
     * @param conf Configuration to evaluate.
     * 
     * @return root token server namespace
     */
    public static String getTokenServerNamespace(Configuration conf) {
        String guardianRootNamespace =
                conf.get("guardian.zookeeper.namespace.root", "guardian");
        // With no root configured this is "/guardian/token_servers".
        return "/" + guardianRootNamespace + "/" + TOKEN_SERVER_NAMESPACE;
    }

    /**
     * Setup token server or client 's zookeeper authorization.
     * <p>
     * 
     * @param conf Configuration to evaluate
     * @param  isClientAuth True if it is guardian client do zookeeper auth, false otherwise
     *         
     * @throws IOException
     */
    public static void setZooKeeperAuth(Configuration conf, Boolean isClientAuth) throws IOException {
        // Without Kerberos, both clients and servers connect to ZooKeeper with no SASL settings.
        if (!SecurityUtils.isKerberosEnable(conf)) {
            // No authentication with kerberos, skip zookeeper auth. 
            LOG.debug("No authentication with kerberos, skip zookeeper auth.");
            return;
        }
        
        LOG.info("Start setting zookeeper authorization on security mode.");
        
        // only set the token server zookeeper authentication
        if (!isClientAuth) {
            String principal = conf.get("token.server.kerberos.principal");
            String keyTabFile = conf.get("token.server.kerberos.keytab");
            if (StringUtils.isEmpty(principal) || StringUtils.isEmpty(keyTabFile)) {
                throw new GuardianZookeeperException("Not found any kerberos Credential for token server, please check the configuration " +
                        "token.server.kerberos.principal" + " & " + "token.server.kerberos.keytab");
            }
            // Node's of the namespace should be sasl authenticated
            final String SASL_LOGIN_CONTEXT_NAME = "TokenServerZooKeeperClient";
            // The ZooKeeper client looks up this login context name, so it must match the name
            // given to JaasConfiguration.
            System.setProperty("zookeeper.sasl.clientconfig", SASL_LOGIN_CONTEXT_NAME);
            
            // Resolves _HOST in the principal; an empty host name makes Hadoop fall back to the
            // local canonical host name.
            principal = SecurityUtil.getServerPrincipal(principal, "");
            JaasConfiguration jaasConf = new JaasConfiguration(SASL_LOGIN_CONTEXT_NAME, principal, keyTabFile);
            
                // Install the JAAS configuration
                javax.security.auth.login.Configuration.setConfiguration(jaasConf);
        }
    }

}
