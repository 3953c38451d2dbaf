/*
 * Holds the configuration key names and default values that the token server client reads. They
 * cover server addresses and the RPC port, failover retry and sleep settings, and the
 * delegation-token service name. They also cover zookeeper-based server discovery and the lifetime
 * of the cached server list.
 */
package com.huawei.guardian.token.server.client;

/**
 * Some config keys for client.
 *
 */
public class ClientConstants {

    //Token server config.
    public static final String TOKEN_SERVER_RPC_ADDRESS = "token.server.rpc.address";
    /**
     * Port applied to a token server address that carries no port of its own;
     * DEFAULT_TOKEN_SERVER_RPC_PORT is the fallback when this key is unset.
     */
    public static final String TOKEN_SERVER_RPC_PORT = "token.server.rpc.port";
    public static final int DEFAULT_TOKEN_SERVER_RPC_PORT = 26902;

    // token server client impl.
    public static final String TOKEN_SERVER_CLIENT_IMPL = "token.server.client.impl";
    /**
     * The client implementation class given as the default, the load-balancing client in this
     * package.
     */
    public static final Class<LoadBalanceTokenServerClientImpl> DEFAULT_TOKEN_SERVER_CLIENT_IMPL =
        LoadBalanceTokenServerClientImpl.class;

    // RPC params
    public static final String TOKEN_SERVER_CLIENT_FAILOVER_MAX_RETRIES =
        "token.server.client.failover.max.retries";
    /**
     * Base and maximum failover sleep in milliseconds, passed to the Hadoop failover retry policy;
     * the max retries key has no constant default because the load-balancing client falls back to
     * the number of providers.
     */
    public static final String TOKEN_SERVER_CLIENT_FAILOVER_SLEEP_BASE_MILLIS =
        "token.server.client.failover.sleep.base.millis";
    public static final int DEFAULT_TOKEN_SERVER_CLIENT_FAILOVER_SLEEP_BASE_MILLIS = 100;
    public static final String TOKEN_SERVER_CLIENT_FAILOVER_SLEEP_MAX_MILLIS =
        "token.server.client.failover.sleep.max.millis";
    public static final int DEFAULT_TOKEN_SERVER_CLIENT_FAILOVER_SLEEP_MAX_MILLIS = 2000;

    // token service name
    public static final String TOKEN_SERVER_DT_SERVICE_NAME = "token.server.dt.service.name";
    /**
     * The delegation-token service name; the load-balancing client resolves its host to an IP and
     * keeps its port, and the default uses the same port as DEFAULT_TOKEN_SERVER_RPC_PORT.
     */
    public static final String DEFAULT_TOKEN_SERVER_DT_SERVICE_NAME = "127.0.0.1:26902";

    // zookeeper configs
    public static final String TOKEN_SERVER_DYNAMIC_DISCOVERY_ENABLE = "token.server.dynamic.discovery.enable";

    public static final String TOKEN_SERVER_ZOOKEEPER_QUORUM = "token.server.zookeeper.quorum";

    public static final String TOKEN_SERVER_ZOOKEEPER_PORT = "token.server.zookeeper.port";

    public static final String DEFAULT_TOKEN_SERVER_ZOOKEEPER_PORT = "2181";

    public static final String TOKEN_SERVER_ZOOKEEPER_SESSION_TIMEOUT = "token.server.zookeeper.session.timeout";

    public static final int DEFAULT_TOKEN_SERVER_ZOOKEEPER_SESSION_TIMEOUT = 1200000;

    public static final String TOKEN_SERVER_ZOOKEEPER_CONNECTION_MAX_RETRIES =
        "token.server.zookeeper.connection.max.retries";

    public static final int DEFAULT_TOKEN_SERVER_ZOOKEEPER_CONNECTION_MAX_RETRIES = 3;

    public static final String TOKEN_SERVER_ZOOKEEPER_CONNECTION_TIMEOUT =
        "token.server.zookeeper.connection.timeout";

    public static final int DEFAULT_TOKEN_SERVER_ZOOKEEPER_CONNECTION_TIMEOUT = 15000;

    public static final String TOKEN_SERVER_ZOOKEEPER_SLEEP_TIME =
        "token.server.zookeeper.connection.sleep.time";

    public static final int DEFAULT_TOKEN_SERVER_ZOOKEEPER_SLEEP_TIME = 1000;

    public static final String TOKEN_SERVER_ZOOKEEPER_MONITOR_INTERVAL =
        "token.server.zookeeper.monitor.interval";

    public static final long DEFAULT_TOKEN_SERVER_ZOOKEEPER_MONITOR_INTERVAL = 2 * 60;

    public static final String GUARDIAN_ZOOKEEPER_ROOT = "guardian.zookeeper.namespace.root";

    public static final String DEFAULT_GUARDIAN_ZOOKEEPER_ROOT = "guardian";

    public static final String ZK_SSL_ENABLED = "zk_ssl_enabled";

    // client refresh interval
    public static final String TOKEN_SERVER_CLIENT_REFRESH_INTERVAL = "token.server.client.refresh.interval";

    /**
     * 30 * 60 * 1000 = 1,800,000 milliseconds, thirty minutes; the load-balancing client uses it
     * as the lifetime of its cached provider list before rebuilding the list on the next call.
     */
    public static final long DEFAULT_TOKEN_SERVER_CLIENT_REFRESH_INTERVAL = 30 * 60 * 1000;
}
