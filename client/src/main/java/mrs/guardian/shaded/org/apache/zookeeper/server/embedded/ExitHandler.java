/*
 * Two constants, EXIT and LOG_ONLY, that select an exit-handling mode.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.embedded;

public enum ExitHandler {
    EXIT,LOG_ONLY
}
