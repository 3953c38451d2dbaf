/*
 * Turns a port-range string from a white list line into a PortRange and exposes a Netty channel's
 * socket addresses. Bad input raises IllegalArgumentException, which CnxnWhiteListService catches
 * so that it can skip that line.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.whitelist;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import mrs.guardian.shaded.org.apache.zookeeper.common.whitelist.PortRange;

/**
 * Utility methods for reusing by different impl.
 */
public class CnxnWhiteListUtil {
    public static PortRange getPortRange(String str) {

        if (0 == str.length()) {
            throw new IllegalArgumentException("Empty port range");
        }

        // "2181" splits into one element and "2000:3000" into two, while "1:2:3" gives three and
        // is rejected. Trailing empty parts are dropped, so "2000:" is the single port 2000, but
        // ":3000" fails on the empty start.
        String[] strs = str.split(":");

        if (strs.length < 1 || strs.length > 2) {
            throw new IllegalArgumentException("Invalid port range format:" + str);
        }

        int startPort = validatePort(strs[0]);
        int endPort = startPort;

        if (2 == strs.length) {
            endPort = validatePort(strs[1]);
        }

        // Equal bounds are allowed, so "3000:3000" means the single port 3000, while "3000:2000"
        // fails here.
        if (startPort > endPort) {
            throw new IllegalArgumentException("start port " + startPort + " is greater than end port " + endPort);
        }
        return new PortRange(startPort, endPort);
    }

    /**
     * returns valid port number
     *
     * @param port
     *            port string
     * @return port number
     */
    private static int validatePort(String port) {
        int portInt;
        try {
            portInt = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("port can not be parsed to int:" + port);
        }
        
        // Ports below 1024 are rejected, so they can never be white-listed.
        if (portInt < 1024 || portInt > 65535) {
        	throw new IllegalArgumentException("port out of range:" + portInt);
        }
        return portInt;

    }

    public static InetSocketAddress getLocalAddress(Channel channel) {
        return (InetSocketAddress) channel.localAddress();
    }

    /**
     * The result is null when the channel is not connected, and the service checks for that before
     * using it.
     */
    public static InetSocketAddress getRemoteAddress(Channel channel) {
        return (InetSocketAddress) channel.remoteAddress();
    }
}
