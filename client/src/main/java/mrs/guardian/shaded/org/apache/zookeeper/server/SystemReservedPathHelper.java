/*
 * Enforces three server-side rules: paths in the reserved "/zookeeper" subtree are refused,
 * superuser credentials are checked, and the root node ACL is built from a system property. Root
 * ACL parsing reads comma-separated scheme:id:perm entries and skips malformed ones with a
 * warning. The remaining entries are de-duplicated and checked for a registered authentication
 * provider in validateRootNodeACL. The result is turned into an ACL cache reference, and an empty
 * result is a configuration error.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import mrs.guardian.shaded.org.apache.zookeeper.KeeperException;
import mrs.guardian.shaded.org.apache.zookeeper.cli.AclParser;
import mrs.guardian.shaded.org.apache.zookeeper.data.ACL;
import mrs.guardian.shaded.org.apache.zookeeper.data.Id;
import mrs.guardian.shaded.org.apache.zookeeper.server.auth.AuthenticationProvider;
import mrs.guardian.shaded.org.apache.zookeeper.server.auth.ProviderRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains all utility methods related to SystemReservedPath.
 */
public class SystemReservedPathHelper {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(SystemReservedPathHelper.class);

    /**
     * System property holding the root node ACL; when unset it defaults to world:anyone:cdrwa.
     */
    final static String ROOT_NODE_PERMISSION = "zookeeper.root.node.permission";

    /**
     * Check whether path is equal to or starts from system reserved Path.
     *
     * @param path
     * @param connectionId for logging
     * @throws KeeperException.SystemReservedPathException
     */
    public static void checkSystemReservedPath(String path, long connectionId)
            throws KeeperException.SystemReservedPathException {
        // Only "/zookeeper" itself or paths under "/zookeeper/" are refused. "/zookeeperx" and
        // "/zoo" return without error.
        if (!path.equals("/zookeeper")) {
            if (!path.startsWith("/zookeeper/")) {
                return;
            }
        }

        LOGGER.debug("Invalid path {} with connectionid 0x{}, reason: {}",
                path, Long.toHexString(connectionId),
                "path is system reserved path");
        throw new KeeperException.SystemReservedPathException(path);
    }

    /**
     * Passes when ACL checks are skipped, when any id uses the "super" scheme, or when any id's
     * value equals the zookeeper.superUser property. If none of these holds, including for an
     * empty list, it throws NoAuthException.
     */
    public static void checkSuperuser(List<Id> ids) throws KeeperException.NoAuthException {
        if (ZooKeeperServer.skipACL) {
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Client credentials: " + ids);
        }
        String superUser = System.getProperty("zookeeper.superUser");
        for (Id authId : ids) {
            if (authId.getScheme().equals("super")) {
                return;
            }
            if (authId.getId().equals(superUser)) {
                return;
            }
        }
        throw new KeeperException.NoAuthException();
    }

    public static void checkSystemReservedPaths(List<String> paths,
                                                Request request)
            throws KeeperException.SystemReservedPathException {
        for (String path : paths) {
            checkSystemReservedPath(path, request.sessionId);
        }
    }

    /**
     * Returns -1L when the property holds exactly the default world:anyone:cdrwa; otherwise it
     * returns the cache's reference for the parsed ACL list.
     */
    public static Long getRootNodeACL(ReferenceCountedACLCache aclCache) {
        String rootNodePermission = System
                .getProperty(SystemReservedPathHelper.ROOT_NODE_PERMISSION,
                        "world:anyone:cdrwa");
        if ("world:anyone:cdrwa".equals(rootNodePermission)) {
            return -1L;
        }

        //Check the configured rootNodePermission.
        rootNodePermission = rootNodePermission.trim();
        List<ACL> acl = new ArrayList<ACL>();
        String[] acls = rootNodePermission.split(",");
        for (String entry : acls) {
            // Splitting at the first and last colon lets the id itself contain colons. For
            // "digest:user:hash:cdrwa" the scheme is "digest", the id is "user:hash" and the
            // permissions are "cdrwa".
            int firstColon = entry.indexOf(':');
            int lastColon = entry.lastIndexOf(':');
            //check the format of entry
            if (firstColon == -1 || lastColon == -1 || firstColon == lastColon) {
                LOGGER.warn(entry + " does not have the form scheme:id:perm");
                continue;
            }
            String scheme = entry.substring(0, firstColon);
            if ("".equals(scheme)) {
                LOGGER.warn(entry + " does not have valid scheme");
                continue;
            }
            String id = entry.substring(firstColon + 1, lastColon);
            if ("".equals(id)) {
                LOGGER.warn(entry + " does not have valid id");
                continue;
            }
            int perms = AclParser
                    .getPermFromString(entry.substring(lastColon + 1));
            // An entry whose permission string yields 0 grants nothing, so it is skipped.
            if (perms == 0) {
                LOGGER.warn(entry + " does not have valid permissions");
                continue;
            }

            ACL newAcl = new ACL();
            newAcl.setId(new Id(scheme, id));
            newAcl.setPerms(perms);
            acl.add(newAcl);
        }

        List<ACL> rootAcl = SystemReservedPathHelper
                .validateRootNodeACL("/", acl);
        // When every entry has been dropped, startup fails with an exception rather than leaving
        // the root without an ACL.
        if (rootAcl.size() == 0) {
            LOGGER.error("Invalid configuration of root node ACL");
            throw new IllegalArgumentException(
                    "Invalid configuration of root node ACL");
        }

        return aclCache.convertAcls(rootAcl);
    }

    /**
     * Keeps world:anyone entries unconditionally. Any other entry is kept only if its scheme has a
     * registered provider that accepts the id; otherwise it is dropped with a warning. Duplicates
     * are removed first, and the returned list is empty when no entry survives.
     */
    private static List<ACL> validateRootNodeACL(String path,
                                                List<ACL> acls) {
        List<ACL> uniqueAcls = PrepRequestProcessor.removeDuplicates(acls);
        List<ACL> rv = new LinkedList<ACL>();
        if (uniqueAcls.size() == 0) {
            return rv;
        }
        for (ACL a : uniqueAcls) {
            LOGGER.debug("Processing ACL of root node: " + a);
            Id id = a.getId();
            if (!id.getScheme().equals("world") || !id.getId().equals("anyone")) {
                // Any other id needs a registered provider that accepts it.
                AuthenticationProvider ap = ProviderRegistry
                        .getProvider(id.getScheme());
                if (ap == null || !ap.isValid(id.getId())) {
                    LOGGER.warn(
                            "Missing AuthenticationProvider for " + id.getScheme());
                    continue;
                }
            }
            rv.add(a);
        }
        return rv;
    }
}
