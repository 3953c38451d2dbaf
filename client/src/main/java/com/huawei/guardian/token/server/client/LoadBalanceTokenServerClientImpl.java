/*
 * Implements the token server client by sending each RPC to one of several server addresses and
 * failing over between them. Every remote operation goes through doCall, which builds the provider
 * list on first use or once the shared expiry has passed. It picks a starting index in round-robin
 * order, opens a new protobuf RPC proxy to that address and runs the operation, moving to the next
 * address on IOException under a Hadoop failover retry policy. The address list comes from
 * zookeeper when dynamic discovery is enabled and returns nodes, otherwise from the
 * semicolon-separated address setting, and is shuffled before use. The provider array and its
 * expiry date are static and shared by all instances, while the configuration, retry policy and
 * cursor belong to each instance; init must run before any call that takes no configuration, since
 * doCall reads conf.
 */
package com.huawei.guardian.token.server.client;

import com.google.common.base.Preconditions;
import com.huawei.guardian.common.GuardianZookeeperException;
import com.huawei.guardian.common.zookeeper.GuardianZookeeperProxy;
import com.huawei.guardian.token.server.protocol.TokenServerProtocol;
import com.huawei.guardian.token.server.protocolpb.TokenServerProtocolPB;
import com.huawei.guardian.token.server.protocolpb.TokenServerProtocolTranslatorPB;
import com.huawei.guardian.token.server.security.sts.GetSTSRequest;
import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;
import com.huawei.guardian.token.server.security.token.GetTokenRequest;
import com.huawei.guardian.token.server.security.token.GetTokenResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.retry.RetryPolicies;
import org.apache.hadoop.io.retry.RetryPolicy;
import org.apache.hadoop.ipc.Client;
import org.apache.hadoop.ipc.ProtobufRpcEngine2;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token Server client.
 *
 */
public class LoadBalanceTokenServerClientImpl implements TokenServerClient {

    /**
     * the expire time of the cached client providers
     */
    private static final long EXPIRE_TIME = ClientConstants.DEFAULT_TOKEN_SERVER_CLIENT_REFRESH_INTERVAL;

    /**
     * Shared by every instance: set at class load to now plus the thirty-minute refresh interval,
     * and pushed forward by needRefreshClient each time it has passed.
     */
    private static Date clientExpireDate = new Date(System.currentTimeMillis() + EXPIRE_TIME);

    /**
     * Guards only the assignment of the shared provider array during a refresh.
     */
    private static final Object LOCK = new Object();

    private static final Logger LOG = LoggerFactory.getLogger(LoadBalanceTokenServerClientImpl.class);

    private Configuration conf;

    private String serviceName;

    /**
     * Static, so all instances share one provider list; a refresh swaps in a whole new array
     * rather than editing the old one.
     */
    private static volatile Provider[] clients;

    /**
     * Non-null only while getClientProviders looks up nodes; that method's finally block closes
     * and clears it.
     */
    GuardianZookeeperProxy zookeeperProxy;

    /**
     * Round-robin cursor over clients, created on first use in nextIdx and reseeded from the clock
     * on every refresh.
     */
    private AtomicInteger currentIdx;

    /**
     * Stays null until refreshProviders builds it from the failover settings.
     */
    private RetryPolicy retryPolicy = null;

    /**
     * Only the first call takes effect, and later calls keep the first configuration. Registering
     * the protobuf engine for the PB protocol on conf lets getRpcProxy obtain a protobuf proxy
     * from RPC.getProtocolProxy.
     */
    @Override
    public synchronized void init(Configuration configuration) throws IOException {
        if (conf != null) {
            return;
        }
        conf = configuration;
        initServiceName();
        RPC.setProtocolEngine(conf, TokenServerProtocolPB.class, ProtobufRpcEngine2.class);
    }

    @Override
    public Token<DelegationTokenIdentifier> getDelegationToken(String renewer) throws IOException {
        return doCall(client -> client.getDelegationToken(new Text(renewer)));
    }

    /**
     * Opens the zookeeper proxy only when dynamic discovery is enabled (default false); if
     * construction fails the field ends up null, so the caller falls back to the configured
     * addresses.
     */
    private void initZookeeperProxy() {
        if (conf.getBoolean(ClientConstants.TOKEN_SERVER_DYNAMIC_DISCOVERY_ENABLE, false)) {
            try {
                LOG.debug("Dynamic token server discovering is opened, start to init zookeeper proxy.");
                zookeeperProxy = new GuardianZookeeperProxy(conf, true);
            } catch (GuardianZookeeperException guardianZookeeperException) {
                LOG.warn("Failed to init GuardianZookeeperProxy: ", guardianZookeeperException);
                closeZookeeperProxy();
            }
        }
    }

    /**
     * Returns the resolved IP and port set by initServiceName, or null before init.
     */
    @Override
    public String getCanonicalServiceName() {
        return serviceName;
    }

    /**
     * Initializes with the supplied configuration if none is set yet, so renewal also works on an
     * instance whose init was never called.
     */
    @Override
    public long renewDelegationToken(Token<?> token, Configuration configuration) throws IOException {
        if (conf == null) {
            init(configuration);
        }

        return doCall(client -> client.renewDelegationToken((Token<DelegationTokenIdentifier>) token));
    }

    /**
     * The cancel call has no result, so the operation returns null to fit the Void return type.
     */
    @Override
    public Void cancelDelegationToken(Token<?> token, Configuration configuration) throws IOException {
        if (conf == null) {
            init(configuration);
        }
        return doCall(client -> {
            client.cancelDelegationToken((Token<DelegationTokenIdentifier>) token);
            return null;
        });
    }

    /**
     * The request is built inside the operation, so each failover attempt sends a newly built
     * request.
     */
    @Override
    public GetSTSResponse getSTS(String region, String bucketName, String allowPrefix) throws IOException {
        return doCall(client -> {
            GetSTSRequest getSTSRequest = new GetSTSRequest();
            getSTSRequest.setRegion(region);
            getSTSRequest.setBucketName(bucketName);
            getSTSRequest.setAllowPrefix(allowPrefix);
            return client.getSTS(getSTSRequest);
        });
    }

    /**
     * Returns the current cursor and advances it by one, wrapping at the array length: with three
     * providers and a cursor of 2, it returns 2 and stores 0. The compare-and-set loop retries if
     * the value changed between the read and the write. Requires a non-empty clients array, which
     * doCall checks before calling.
     */
    private synchronized int nextIdx() {
        int saveIdx;
        if (currentIdx == null) {
            long seed = Time.monotonicNow();
            // The starting position is the monotonic clock modulo the provider count, computed as
            // a long before narrowing to int.
            currentIdx = new AtomicInteger((int) (seed % clients.length));
        }
        do {
            saveIdx = currentIdx.get();
            int newIdx = (saveIdx + 1) % clients.length;
            if (currentIdx.compareAndSet(saveIdx, newIdx)) {
                break;
            }
        }
        while (true);
        return saveIdx;
    }

    /**
     * Tries zookeeper discovery first and always closes the proxy afterwards; any exception from
     * the lookup is logged and treated as no result. A missing or empty node list falls back to
     * the configured address list, and an unset or blank address setting throws IOException.
     */
    private Provider[] getClientProviders() throws IOException {
        String[] serverArrays = null;
        try {
            initZookeeperProxy();
            if (zookeeperProxy != null) {
                serverArrays = zookeeperProxy.getTokenServerNodes(conf);
            }
        } catch (Exception e) {
            LOG.error("Failed to get token server list from zookeeperProxy, exception: {}", e.getMessage());
        } finally {
            closeZookeeperProxy();
        }

        if (serverArrays == null || serverArrays.length == 0) {
            LOG.debug("Getting token server list from configuration: {}", ClientConstants.TOKEN_SERVER_RPC_ADDRESS);
            String targetServers = conf.get(ClientConstants.TOKEN_SERVER_RPC_ADDRESS, "").trim();
            if (targetServers.length() == 0) {
                throw new IOException(ClientConstants.TOKEN_SERVER_RPC_ADDRESS + " is not set");
            }
            // Addresses are separated by semicolons, so "hostA;hostB:9000" yields two providers.
            serverArrays = targetServers.split(";");
            LOG.info("Getting client providers: {} from configuration", Arrays.asList(serverArrays));
        } else {
            LOG.info("Get the client providers: {} from zookeeperProxy", Arrays.asList(serverArrays));
        }
        return getClientProviders(serverArrays);
    }

    /**
     * Wraps each address in a Provider, then shuffles the array so its order differs from the
     * order given.
     */
    private Provider[] getClientProviders(String[] addresses) throws IOException {
        Provider[] clients = new LoadBalanceTokenServerClientImpl.Provider[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            clients[i] = new LoadBalanceTokenServerClientImpl.Provider(addresses[i]);
        }
        return shuffle(clients);
    }

    /**
     * Builds a new RPC proxy for every attempt with a try-once retry policy, so failover across
     * servers is handled only by doCall. The RPC timeout and socket factory come from the Hadoop
     * configuration, and the call runs as the current user.
     */
    private TokenServerProtocol getRpcProxy(String target) throws IOException {
        long version = RPC.getProtocolVersion(TokenServerProtocolPB.class);
        UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
        LOG.info("Do rpc request with user: {}", ugi.getShortUserName());
        int timeout = Client.getRpcTimeout(conf);
        SocketFactory socketFactory = NetUtils.getDefaultSocketFactory(conf);
        // The configured RPC port is only a fallback: "hostA" becomes hostA:26902 by default,
        // while "hostA:9000" keeps 9000.
        InetSocketAddress serverIpAddr = NetUtils.createSocketAddr(target,
                conf.getInt(ClientConstants.TOKEN_SERVER_RPC_PORT, ClientConstants.DEFAULT_TOKEN_SERVER_RPC_PORT));
        TokenServerProtocolPB proxy = RPC.getProtocolProxy(TokenServerProtocolPB.class,
            version,
            serverIpAddr,
            ugi,
            conf,
            socketFactory,
            timeout,
            RetryPolicies.TRY_ONCE_THEN_FAIL,
            new AtomicBoolean(false)
        ).getProxy();
        // The translator wraps the protobuf proxy so operations work with the plain protocol
        // interface.
        return new TokenServerProtocolTranslatorPB(proxy);
    }

    /**
     * Runs the operation against one provider after another until it succeeds or the abort rule
     * below ends the loop; only IOException triggers failover, and other exceptions propagate at
     * once.
     */
    private <T> T doCall(ProviderCallable<T> op) throws IOException {
        // Refreshes when no list exists yet or the shared expiry has passed; needRefreshClient
        // moves the expiry forward as a side effect and is evaluated only when the first two tests
        // are false.
        if (clients == null || clients.length == 0 || needRefreshClient()) {
            refreshProviders();
        }

        if (clients.length == 0) {
            throw new IOException("No providers configured !");
        }

        IOException ex = null;
        int numFailovers = 0;
        // The starting provider rotates from one call to the next.
        int index = nextIdx();
        for (int i = 0;; i++, numFailovers++) {
            // Attempts wrap around the array: with three providers and a start of 2, they go 2, 0,
            // 1, 2 and so on.
            LoadBalanceTokenServerClientImpl.Provider activeProvider = clients[(index + i) % clients.length];
            try {
                TokenServerProtocol translatorProxy = getRpcProxy(activeProvider.getTarget());
                return op.call(translatorProxy);
            } catch (IOException ioe) {
                // Only the first failure reloads the list, which also rebuilds the retry policy
                // and reseeds the cursor; later attempts index into the reloaded array.
                if (i == 0) {
                    // Refresh the provider list after the first failure.
                    LOG.warn("Failed to do call, will refresh token server node list");
                    refreshProviders();
                }

                LOG.warn("client at [{}] threw an IOException: ", activeProvider.getTarget(), ioe);
                ex = ioe;
                RetryPolicy.RetryAction action = null;
                try {
                    // The retry count passed is always 0 and only the failover count grows, so the
                    // decision depends on the failovers done so far; the returned delay is derived
                    // from the base and maximum sleep settings.
                    action = retryPolicy.shouldRetry(ioe, 0, numFailovers, false
                    );
                } catch (Exception e) {
                    throw new IOException(e);
                }
                // Aborting needs both a FAIL decision and at least one try per provider: with
                // three providers, the earliest abort comes on the third failure, when
                // numFailovers is 2.
                if ((action.action == RetryPolicy.RetryAction.RetryDecision.FAIL)
                    && (numFailovers >= clients.length - 1)) {
                    LOG.error("Aborting since the Request has failed with all token-server providers"
                            + "(depending on {}={} setting and numProviders={}) in the group OR the exception is not recoverable",
                            ClientConstants.TOKEN_SERVER_CLIENT_FAILOVER_MAX_RETRIES,
                            conf.getInt(
                                    ClientConstants.TOKEN_SERVER_CLIENT_FAILOVER_MAX_RETRIES, clients.length),
                            clients.length);
                    throw ex;
                }
                // With three providers, the sleep follows the failures where numFailovers is 2, 5,
                // 8, that is after each full round.
                if (((numFailovers + 1) % clients.length) == 0) {
                    // Sleep only after we try all providers once
                    try {
                        Thread.sleep(action.delayMillis);
                    } catch (InterruptedException e) {
                        // An interrupt during the backoff ends the call with an
                        // InterruptedIOException.
                        throw new InterruptedIOException("Thread Interrupted");
                    }
                }
                LOG.warn("client retrying [{} times]", numFailovers + 1);
            }
        }
    }

    /**
     * Replaces the shared list, then rebuilds this instance's retry policy and cursor from it. Max
     * retries default to the provider count, and a negative retry or sleep setting makes
     * Preconditions throw IllegalStateException.
     */
    private void refreshProviders() throws IOException {
        LOG.info("refresh client providers.");
        synchronized (LOCK) {
            clients = getClientProviders();
        }
        LOG.debug("Clients info: {}", Arrays.toString(clients));
        int maxNumRetries =
                conf.getInt(ClientConstants.TOKEN_SERVER_CLIENT_FAILOVER_MAX_RETRIES, clients.length);
        int sleepBaseMillis = conf.getInt(
                ClientConstants.TOKEN_SERVER_CLIENT_FAILOVER_SLEEP_BASE_MILLIS,
                ClientConstants.DEFAULT_TOKEN_SERVER_CLIENT_FAILOVER_SLEEP_BASE_MILLIS);
        int sleepMaxMillis = conf.getInt(
                ClientConstants.TOKEN_SERVER_CLIENT_FAILOVER_SLEEP_MAX_MILLIS,
                ClientConstants.DEFAULT_TOKEN_SERVER_CLIENT_FAILOVER_SLEEP_MAX_MILLIS);
        Preconditions.checkState(maxNumRetries >= 0);
        Preconditions.checkState(sleepBaseMillis >= 0);
        Preconditions.checkState(sleepMaxMillis >= 0);
        retryPolicy = RetryPolicies.failoverOnNetworkException(
                RetryPolicies.TRY_ONCE_THEN_FAIL, maxNumRetries, 0, sleepBaseMillis, sleepMaxMillis);
        long seed = Time.monotonicNow();
        currentIdx = new AtomicInteger((int) (seed % clients.length));
    }

    @Override
    public void close() {
        closeZookeeperProxy();
    }

    @Override
    public GetTokenResponse getToken(String agency, String userName) throws IOException {
        return doCall(client -> {
            GetTokenRequest request = new GetTokenRequest();
            request.setUserName(userName);
            request.setAgency(agency);
            return client.getLakeFormationToken(request);
        });
    }

    @Override
    public List<String> getGroupNames(String userName) throws IOException {
        return doCall(client -> client.getGroupNames(userName));
    }

    /**
     * Does nothing when no proxy is open, and clearing the field makes the next lookup open a new
     * one.
     */
    private void closeZookeeperProxy() {
        if (zookeeperProxy != null) {
            zookeeperProxy.close();
        }
        zookeeperProxy = null;
    }

    /**
     * Resolves the configured service name to an IP and port. A name without a port gets
     * DEFAULT_TOKEN_SERVER_RPC_PORT, not the configured RPC port, so "hostA" becomes the IP of
     * hostA followed by :26902.
     */
    private void initServiceName() throws IOException {
        final String address = conf.get(ClientConstants.TOKEN_SERVER_DT_SERVICE_NAME,
            ClientConstants.DEFAULT_TOKEN_SERVER_DT_SERVICE_NAME);

        InetSocketAddress addr = NetUtils.createSocketAddr(address,
            ClientConstants.DEFAULT_TOKEN_SERVER_RPC_PORT);
        String host = addr.getAddress().getHostAddress();
        this.serviceName = host + ":" + addr.getPort();
    }

    /**
     * One operation against a single server proxy; throwing IOException makes doCall move on to
     * the next provider.
     */
    interface ProviderCallable<T> {
        T call(TokenServerProtocol proxy) throws IOException;
    }

    /**
     * Holds one server address string as it came from zookeeper or the configuration.
     */
    static class Provider {
        private String target;

        public Provider(String target) {
            this.target = target;
        }

        public String getTarget() {
            return target;
        }

        @Override
        public String toString() {
            return "Provider{" +
                "target='" + target + '\'' +
                '}';
        }
    }

    /**
     * Arrays.asList is backed by the given array, so the shuffle reorders that array in place, and
     * toArray, whose target is large enough, returns the same array.
     */
    private static Provider[] shuffle(Provider[] providers) {
        List<Provider> list = Arrays.asList(providers);
        Collections.shuffle(list);
        return list.toArray(providers);
    }

    /**
     * Returns true to the first caller that sees the shared expiry passed and moves the expiry to
     * thirty minutes after now, so later callers get false until it lapses again.
     */
    private boolean needRefreshClient() {
        long now = System.currentTimeMillis();
        if (clientExpireDate.getTime() < now) {
            LOG.info("client cache is expired, need refresh! clientExpireDate: " + clientExpireDate);
            clientExpireDate = new Date(now + EXPIRE_TIME);
            LOG.info("new clientExpireDate: " + clientExpireDate);
            return true;
        } else {
            return false;
        }
    }

}
