package mrs.guardian.shaded.org.apache.zookeeper.common.whitelist;

/**
 * Provides methods to get port/ports of current client and also indicate
 * the bind port range.
 */
public class ClientBindPortProvider {

    private final PortRange portRange;

    // 端口线性增加
    private int currentIndex = -1;

    public ClientBindPortProvider(PortRange portRange) {

        this.portRange = portRange;
    }

    /**
     * Get port of current client and move on to the next port
     * @return port of current client
     */
    public synchronized int getPort() {
        // Cycles through the range in order. For example, start 5000 and size 3 give 5000, 5001,
        // 5002, 5000 and so on. The range must hold at least one port, or the modulo throws.
        currentIndex = (currentIndex+1) % portRange.size();
        return portRange.getStartPort() + currentIndex;
    }

    /**
     * Get port of current client but do not move on to the next port
     * @return port of current client
     */
    public synchronized int getCurrentPort() {
        // Before the first getPort call, the first port of the range is reported.
        if (currentIndex == -1 ) {
            return portRange.getStartPort();
        } else {
            return portRange.getStartPort() + currentIndex;
        }
    }

    /**
     * Get bind port count
     * @return The count of bind ports
     */
    public int size() {
        return portRange.size();
    }

    /**
     * Get bind port range
     * @return bind port range
     */
    public PortRange getPortRange() {
        return portRange;
    }
}
