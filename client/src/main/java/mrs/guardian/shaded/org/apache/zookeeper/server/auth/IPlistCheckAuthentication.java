/*
 * Optional connection gate: init loads a provider class by name through the context class loader,
 * and isAuthorized lets every connection through unless that load succeeded.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.auth;

import mrs.guardian.shaded.org.apache.zookeeper.KeeperException;
import mrs.guardian.shaded.org.apache.zookeeper.server.ServerCnxn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPlistCheckAuthentication {
    protected static final Logger LOG = LoggerFactory.getLogger(IPlistCheckAuthentication.class);

    private static AuthenticationProvider authProvider = null;

    public static void init() {
        try {
            authProvider = (AuthenticationProvider) Thread.currentThread().getContextClassLoader().
                    loadClass("com.huawei.zookeeper.auth.provider.AccessControl").newInstance();
        } catch (Throwable e) {
            // Any failure, including a missing class, is only logged and leaves the provider null.
            LOG.info("Can not initialize IP Whitelist authentication", e);
        }
    }

    public static boolean isAuthorized(ServerCnxn cnxn) {
        if (null == authProvider) {
            return true;
        }
        // Passes null auth data, and only an OK code authorizes the connection.
        return authProvider.handleAuthentication(cnxn, null) == KeeperException.Code.OK;
    }
}
