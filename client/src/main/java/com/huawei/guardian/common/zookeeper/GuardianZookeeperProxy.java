/*
 * Wraps a Curator ZooKeeper client that token servers use to register themselves and clients use
 * to find them under a configurable namespace path. The constructor first installs ZooKeeper
 * authentication through ZooKeeperUtils and then builds and starts the client from the quorum,
 * timeout and retry settings. All other methods therefore work on a started client held in one
 * field. Servers call initTokenServerNamespace and then registerTokenServerNode with a path from
 * ZooKeeperUtils.getServerZNode. Clients call getTokenServerNodes to list the registered host:port
 * names. Nodes get ACLs from the inner provider, and close shuts the client down.
 */
package com.huawei.guardian.common.zookeeper;

import com.huawei.guardian.common.GuardianZookeeperException;
import com.huawei.guardian.common.utils.ZooKeeperUtils;
import com.huawei.guardian.token.server.client.ClientConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mrs.guardian.shaded.org.apache.curator.framework.CuratorFramework;
import mrs.guardian.shaded.org.apache.curator.framework.CuratorFrameworkFactory;
import mrs.guardian.shaded.org.apache.curator.framework.api.ACLProvider;
import mrs.guardian.shaded.org.apache.curator.framework.imps.CuratorFrameworkState;
import mrs.guardian.shaded.org.apache.curator.retry.ExponentialBackoffRetry;
import mrs.guardian.shaded.org.apache.zookeeper.CreateMode;
import mrs.guardian.shaded.org.apache.zookeeper.KeeperException;
import mrs.guardian.shaded.org.apache.zookeeper.ZooDefs;
import mrs.guardian.shaded.org.apache.zookeeper.client.ZKClientConfig;
import mrs.guardian.shaded.org.apache.zookeeper.data.ACL;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardianZookeeperProxy {

    private static final Logger LOG = LoggerFactory.getLogger(GuardianZookeeperProxy.class);

    private CuratorFramework zookeeperClient;

    private Configuration conf;

    /**
     * isGuardianClient is true on the client side, where setZooKeeperAuth installs no JAAS login;
     * only server use with Kerberos enabled installs one. Authentication is set up before the
     * client is built so the login configuration is already in place when the client starts
     * connecting. An IOException from either step is rethrown as an unchecked
     * GuardianZookeeperException.
     */
    public GuardianZookeeperProxy(Configuration conf, boolean isGuardianClient) {
        this.conf = conf;
        try {
            ZooKeeperUtils.setZooKeeperAuth(this.conf, isGuardianClient);
            initZookeeperClient();

        } catch (IOException e) {
            LOG.error("Failed to init GuardianZookeeperProxy: ", e);
            throw new GuardianZookeeperException(e);
        }
    }

    /**
     * Lists the child names under the namespace derived from the conf argument, not the stored
     * one; each name has the host:port form written by getServerZNode. Any failure, including a
     * missing namespace, is logged and gives null, so callers must check for null.
     */
    public String[] getTokenServerNodes(Configuration conf) {
        List<String> tokenServerNodeList = null;
        try {
            tokenServerNodeList = zookeeperClient.getChildren().forPath(ZooKeeperUtils.getTokenServerNamespace(conf));
        } catch (Exception e) {
            LOG.warn("Failed to get token server node list on zookeeper");
        }

        if (tokenServerNodeList != null) {
            LOG.debug("Get token server list from zookeeper, node list: {}", tokenServerNodeList);
            return tokenServerNodeList.toArray(new String[tokenServerNodeList.size()]);
        }

        return null;
    }

    /**
     * Creates the persistent namespace path, with any missing parents, if it is absent. Another
     * server may create the path between the existence check and the create. That NODEEXISTS error
     * is therefore ignored, while every other failure is rethrown as GuardianZookeeperException.
     */
    public void initTokenServerNamespace() {
        String tokenServerNamespace = ZooKeeperUtils.getTokenServerNamespace(conf);
        try {
            // The namespace is a znode path, e.g. "/guardian/token_servers"
            if (zookeeperClient.checkExists().forPath(tokenServerNamespace) == null) {
                LOG.info("Creating the root namespace: " + tokenServerNamespace + " on ZooKeeper for tokenServer");
                zookeeperClient.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(tokenServerNamespace);
                LOG.info("Created the root namespace: " + tokenServerNamespace + " on ZooKeeper for tokenServer");
            }
        } catch (KeeperException e) {
            if (e.code() != KeeperException.Code.NODEEXISTS) {
                // In case that rootNamespace not exists and other tokenServer node create the namespace concurrently, the rootNamespace will be
                // created by other tokenServer node.
                LOG.error("Unable to create tokenServer namespace: " + tokenServerNamespace + " on ZooKeeper", e);
                throw new GuardianZookeeperException(e);
            }
        } catch (Exception e) {
            LOG.error("Failed to initialize token server namespace. ", e);
            throw new GuardianZookeeperException(e);
        }
    }

    /**
     * Creates an ephemeral node, which ZooKeeper deletes when this client's session ends, so a
     * server stays listed only while its session is alive. Nothing is created if the node already
     * exists, and unlike the other methods any failure propagates to the caller.
     */
    public void registerTokenServerNode(String serverNode) throws Exception {
        if (zookeeperClient.checkExists().forPath(serverNode) == null) {
            zookeeperClient.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(serverNode);
            LOG.info("Created ephemeral node: " + serverNode + " on ZooKeeper for tokenServer");
        }
    }

    private void initZookeeperClient() throws IOException {
        // Build the zookeeper connect string
        String zookeeperServers = ZooKeeperUtils.getQuorumServers(conf);
        // An empty connect string, for example when token.server.zookeeper.quorum is unset, stops
        // construction before any client exists. A valid one looks like "zk1:2181,zk2:2181".
        if (StringUtils.isEmpty(zookeeperServers)) {
            throw new GuardianZookeeperException("No quorum servers found, please set quorum server by config: "
                    + "token.server.zookeeper.quorum");
        }
        // Each setting falls back to its ClientConstants default. The two timeouts are in
        // milliseconds, and baseSleepTime and maxRetries feed ExponentialBackoffRetry, which waits
        // longer after each failed attempt, up to maxRetries attempts.
        int sessionTimeout = conf.getInt(ClientConstants.TOKEN_SERVER_ZOOKEEPER_SESSION_TIMEOUT,
                ClientConstants.DEFAULT_TOKEN_SERVER_ZOOKEEPER_SESSION_TIMEOUT);
        int connectionTimeout = conf.getInt(ClientConstants.TOKEN_SERVER_ZOOKEEPER_CONNECTION_TIMEOUT,
                ClientConstants.DEFAULT_TOKEN_SERVER_ZOOKEEPER_CONNECTION_TIMEOUT);
        int baseSleepTime = conf.getInt(ClientConstants.TOKEN_SERVER_ZOOKEEPER_SLEEP_TIME,
                ClientConstants.DEFAULT_TOKEN_SERVER_ZOOKEEPER_SLEEP_TIME);
        int maxRetries = conf.getInt(ClientConstants.TOKEN_SERVER_ZOOKEEPER_CONNECTION_MAX_RETRIES,
                ClientConstants.DEFAULT_TOKEN_SERVER_ZOOKEEPER_CONNECTION_MAX_RETRIES);

        LOG.info(
                "Creating zookeeper client with zookeeperServers: {} sessionTimeoutMs: {} connectionTimeoutMs: {} exponentialBackoff - "
                        + "sleepTime: {} maxRetries: {}",
                zookeeperServers, sessionTimeout, connectionTimeout, baseSleepTime, maxRetries);
        // With zk_ssl_enabled, the client uses the shaded Netty socket implementation with secure
        // mode switched on. Both branches otherwise build the same client and start it
        // immediately.
        if (conf.getBoolean("zk_ssl_enabled", false)) {
            LOG.info("zk ssl has been enabled.");
            ZKClientConfig zkClientConfig = new ZKClientConfig();
            zkClientConfig.setProperty("zookeeper.clientCnxnSocket", "mrs.guardian.shaded.org.apache.zookeeper.ClientCnxnSocketNetty");
            zkClientConfig.setProperty("zookeeper.client.secure", "true");
            zookeeperClient = CuratorFrameworkFactory.builder().connectString(zookeeperServers).sessionTimeoutMs(sessionTimeout)
                    .connectionTimeoutMs(connectionTimeout).aclProvider(new TokenServerZNodeACLProvider())
                    .retryPolicy(new ExponentialBackoffRetry(baseSleepTime, maxRetries)).zkClientConfig(zkClientConfig).build();

            zookeeperClient.start();
        } else {
            zookeeperClient = CuratorFrameworkFactory.builder().connectString(zookeeperServers).sessionTimeoutMs(sessionTimeout)
                    .connectionTimeoutMs(connectionTimeout).aclProvider(new TokenServerZNodeACLProvider())
                    .retryPolicy(new ExponentialBackoffRetry(baseSleepTime, maxRetries)).build();

            zookeeperClient.start();
        }
    }

    /**
     * Replaces the Curator client.
     * 
     * @param curatorClient Curator Client instance.
     */
    public void setZookeeperClient(CuratorFramework curatorClient) {
        // The client held before is not closed here; the caller remains responsible for it.
        this.zookeeperClient = curatorClient;
    }

    /**
     * Get a Curator client for zookeeper operation.
     * 
     * @return client instance.
     */
    public CuratorFramework getZookeeperClient() {
        return this.zookeeperClient;

    }

    /**
     * Gives every created node the same ACLs, whatever the path.
     * UserGroupInformation.isSecurityEnabled reads the process-wide UGI setting, not this proxy's
     * conf. In secure mode anyone may read and the authenticated creator gets all permissions;
     * otherwise nodes are fully open.
     */
    private class TokenServerZNodeACLProvider implements ACLProvider {

        /**
         * Returns a list of ACLs which should be used for node creation.
         * 
         * @return ACL list
         */
        @Override
        public List<ACL> getDefaultAcl() {
            List<ACL> zNodeACLs = new ArrayList<ACL>();
            if (UserGroupInformation.isSecurityEnabled()) {
                zNodeACLs.addAll(ZooDefs.Ids.READ_ACL_UNSAFE);
                zNodeACLs.add(new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.AUTH_IDS));
            } else {
                zNodeACLs.addAll(ZooDefs.Ids.OPEN_ACL_UNSAFE);
            }

            return zNodeACLs;

        }

        @Override
        public List<ACL> getAclForPath(String path) {
            return this.getDefaultAcl();
        }
    }

    /**
     * Close zookeeper connection
     * 
     */
    public void close() {
        // Does nothing when no client is set. The field is kept after closing, and isRunning then
        // reports false because the client's state is no longer STARTED.
        if (this.zookeeperClient != null) {
            this.zookeeperClient.close();
        }
    }

    public boolean isRunning() {
        return this.zookeeperClient != null && this.zookeeperClient.getState() == CuratorFrameworkState.STARTED;
    }
}
