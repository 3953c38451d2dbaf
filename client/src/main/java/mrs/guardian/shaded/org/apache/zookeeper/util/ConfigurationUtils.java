package mrs.guardian.shaded.org.apache.zookeeper.util;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads sections of the JAAS configuration in force.
 */
public class ConfigurationUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationUtils.class);

    /**
     * The entries of the JAAS section of that name, or null when there is no such section or no
     * JAAS configuration can be read.
     */
    public static AppConfigurationEntry[] getAppConfigurationEntries(String name) {
        try {
            // getConfiguration throws SecurityException when no JAAS configuration can be loaded.
            // An unknown name gives null from getAppConfigurationEntry, and other runtime
            // exceptions propagate.
            return Configuration.getConfiguration().getAppConfigurationEntry(name);
        } catch (SecurityException e) {
            LOG.error("Failed to read the JAAS configuration", e);
            return null;
        }
    }
}
