package mrs.guardian.shaded.org.apache.zookeeper.server.whitelist;

import java.util.ArrayList;
import java.util.List;

/**
 * Store client connections white list
 */
public class CnxnWhiteList {

    /**
     * List of CnxnWhiteListEntry
     */
    private volatile List<CnxnWhiteListEntry> whiteListEntries = new ArrayList<CnxnWhiteListEntry>();

    public void setWhiteListEntries(List<CnxnWhiteListEntry> whiteListEntries) {
        // Swaps the whole list reference, so a lookup already iterating keeps the old list, and
        // this call does not modify that list.
        this.whiteListEntries = whiteListEntries;
    }

    public List<CnxnWhiteListEntry> getWhiteListEntries() {
        return whiteListEntries;
    }

    public void addWhiteListEntries(CnxnWhiteListEntry whiteListEntry) {
        // Appends in place to the current list, unlike setWhiteListEntries which replaces it.
        whiteListEntries.add(whiteListEntry);
    }

    /**
     * white list address for the input ip and port.
     *
     * @param clientIP
     *            clients ip address
     * @param clientPort
     *            client port number
     *
     * @return true : if the given address matches any white list entry
     *         inclusively. false : otherwise
     */
    public boolean isWhiteListAddress(String clientIP, int clientPort) {
        // The first matching entry wins; an empty list rejects every address.
        for (CnxnWhiteListEntry entry : whiteListEntries) {
            if (entry.match(clientIP, clientPort)) {
                return true;
            }
        }
        return false;
    }

}
