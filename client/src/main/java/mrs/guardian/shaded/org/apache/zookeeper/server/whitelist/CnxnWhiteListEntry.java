package mrs.guardian.shaded.org.apache.zookeeper.server.whitelist;

import mrs.guardian.shaded.org.apache.zookeeper.common.whitelist.PortRange;

/**
 * connection entry which contains ip address and corresponding port of the
 * client.
 *
 * This instance is immutable
 */
public class CnxnWhiteListEntry {

    private final String ip;
    private PortRange portRange;

    /**
     * Create an entry for an IP.
     *
     * @param ip
     *            the IP address of the connection.
     */
    public CnxnWhiteListEntry(String ip) {
        this.ip = ip;
    }

    /**
     * Create an entry for an IP and Port.
     *
     * @param ip
     *            the IP address of the connection.
     * @param portRange
     *            the port range (:) of the connection.
     */
    public CnxnWhiteListEntry(String ip, PortRange portRange) {
        // Chains so ip is set in one place; an entry made with the one-argument constructor keeps
        // a null portRange.
        this(ip);
        this.portRange = portRange;
    }

    /**
     * returns true if the given IP and port is whiteListed.
     *
     * @param clientIP
     *            clients ip address
     * @param clientPort
     *            client port number
     * @return true : if ip and port is inclusively matching the white listed
     *         client otherwise false.
     */
    public boolean match(String clientIP, int clientPort) {
        // IP address is matching
        if (null == clientIP) {
            // A null client IP never matches.
            return false;
        }

        // Exact string comparison, so clientIP must be in the same textual form as ip; the service
        // stores ip through getHostAddress and passes the client's getHostAddress.
        if (!ip.equals(clientIP)) {
            return false;
        }

        // No port range is defined in white list so its true
        if (null == portRange) {
            // An entry built without a port range accepts any client port from this IP.
            return true;
        }

        // white list contains port range so need to match port
        return portRange.isInTheRange(clientPort);
    }

    /**
     * get the host address stored in this entry.
     *
     * @return the host address
     */
    public String getHost() {
        return ip;
    }

    public PortRange getPortRange() {
        return portRange;
    }

}
