/*
 * Describes an admin command by its names and doc text, whether it needs a running server, and how
 * it turns keyword arguments into a response.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.admin;

import java.util.Map;
import java.util.Set;

import mrs.guardian.shaded.org.apache.zookeeper.server.ZooKeeperServer;

public interface Command {
    Set<String> getNames();

    String getPrimaryName();

    String getDoc();

    boolean isServerRequired();

    CommandResponse run(ZooKeeperServer zkServer, Map<String, String> kwargs);
}
