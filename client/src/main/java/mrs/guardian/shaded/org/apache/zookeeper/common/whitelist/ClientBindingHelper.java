/*
 * Reads an optional bind address and bind port range from the client configuration and uses them
 * to bind a client socket. The constructor parses the port range first because the address step
 * checks whether a port provider exists: when only a range is configured, the wildcard address is
 * chosen so that binding still happens. bind() does nothing unless an address was set. Each call
 * with a provider takes the next port in the range; without a provider it uses port 0, which lets
 * the system pick the port.
 */
package mrs.guardian.shaded.org.apache.zookeeper.common.whitelist;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import mrs.guardian.shaded.org.apache.zookeeper.client.ZKClientConfig;
import mrs.guardian.shaded.org.apache.zookeeper.server.whitelist.CnxnWhiteListUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Provides client binding address and binding port configurations.
 */
public class ClientBindingHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ClientBindingHelper.class);

    private InetAddress clientBindAddress;
    private ClientBindPortProvider bindPortProvider;

    /**
     * Order matters here: initClientBindAddress reads bindPortProvider, so swapping these two
     * calls would leave the address null whenever only a port range is configured.
     */
    public ClientBindingHelper(ZKClientConfig config) {
        initClientBindingPort(config);
        initClientBindAddress(config);
    }

    private void initClientBindAddress(ZKClientConfig config) {
        String clientBindAddressProp = config.getProperty("zookeeper.client.bind.address");

        if (null != clientBindAddressProp) {
            try {
                clientBindAddress = InetAddress.getByName(clientBindAddressProp);
                LOG.info("{} configured value is {}.", "zookeeper.client.bind.address", clientBindAddressProp);
            } catch (UnknownHostException e) {
                // clientBindAddress stays null in this case, so bind() leaves the socket unbound
                // even when a port range was parsed.
                LOG.warn("The value configured {} for {} is not correct.  Going with the default, client will bind on any available address", clientBindAddressProp, "zookeeper.client.bind.address");
            }
        } else {
            LOG.info("{} is not configured.", "zookeeper.client.bind.address");
            if (null != this.bindPortProvider) {
                // if there is only bind port range configured, go with the default bind address
                clientBindAddress = new InetSocketAddress(0).getAddress();
                LOG.info("Client will bind on ip {}", clientBindAddress.getHostAddress());
            }
        }
    }

    private void initClientBindingPort(ZKClientConfig config) {
        String clientBindPortProp = config.getProperty("zookeeper.client.bind.port.range");

        if (null != clientBindPortProp) {
            LOG.info("{} configured value is {}.", "zookeeper.client.bind.port.range", clientBindPortProp);

            PortRange portRange = null;
            try {
                portRange = CnxnWhiteListUtil.getPortRange(clientBindPortProp);
                // A one-port range is accepted with only a warning; every bind then reuses that
                // single port, because the provider's index wraps modulo 1.
                if (portRange.size() == 1) {
                    LOG.warn("There is only one port in the configured value of the property {}, at least two ports should be configured.",
                            "zookeeper.client.bind.port.range");
                }
            } catch (IllegalArgumentException e) {
                // The bad value leaves portRange null, so no provider is created, and bind() uses
                // port 0 whenever it binds at all.
                LOG.error("The configured value {} for property {} is not correct. It is being ignored.", clientBindPortProp, "zookeeper.client.bind.port.range", e);
            }

            if (null != portRange)
                bindPortProvider = new ClientBindPortProvider(portRange);
        } else {
            LOG.info("{} is not configured.", "zookeeper.client.bind.port.range");
        }
    }

    /**
     * Get client bind address.  If not found return null.
     * @return The client bind address
     */
    public InetAddress getClientBindAddress() {
        return clientBindAddress;
    }

    /**
     * Get client bind port.  If there is no specific port range configured, return null.
     * @return Client bind port provider
     */
    public ClientBindPortProvider getBindPortProvider() {
        return bindPortProvider;
    }

    public void bind(Socket sock) throws IOException {
        if (null != this.clientBindAddress) {
            // getPort advances the shared provider on every call, so successive sockets cycle
            // through the range. For example, with a range that starts at 5000 and has size 3,
            // four binds use 5000, 5001, 5002 and then 5000 again.
            int bindPort = (null == bindPortProvider) ? 0 : bindPortProvider.getPort();
            InetSocketAddress bindpoint = new InetSocketAddress(this.clientBindAddress, bindPort);
            LOG.debug("socket bind IP = {}, bind port = {}", this.clientBindAddress, bindPort);
            sock.bind(bindpoint);
        }
    }
}
