package mrs.guardian.shaded.org.apache.zookeeper.common.whitelist;

/**
 * An inclusive range of ports, from the start port to the end port.
 */
public class PortRange {

    private final int startPort;

    private final int endPort;

    public PortRange(int startPort, int endPort) {
        this.startPort = startPort;
        this.endPort = endPort;
    }

    public int getStartPort() {
        return startPort;
    }

    /**
     * The count of ports in the range, both ends included.
     */
    public int size() {
        // For example, 4000 to 4002 gives 3. A start above the end gives zero or less, and
        // isInTheRange is then false for every port.
        return endPort - startPort + 1;
    }

    public boolean isInTheRange(int port) {
        return port >= startPort && port <= endPort;
    }
}
