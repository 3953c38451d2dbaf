package mrs.guardian.shaded.org.apache.zookeeper.server.watch;

import java.util.Set;

/**
 * Listener to process dead watchers.
 */
public interface IDeadWatcherListener {

    /**
     * Takes a list of watchers and removes them from the relevant
     * watch managers.
     */
    void processDeadWatchers(Set<Integer> deadWatchers);
}
