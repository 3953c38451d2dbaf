/*
 * Matches a client auth id against an ACL expression, first exactly and then by a shortened form
 * of the id when the compare-short-name system property is set. Two Kerberos principal properties
 * decide how the id is shortened. All three properties are read each time an instance is built.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortNameACLValidator {

    /**
     * Field initializers run before this body, so the logged values are the ones this instance
     * will use.
     */
    public ShortNameACLValidator() {
        LOG.info("Property {} value is {}", PROP_COMPARE_SHORT_NAME, compareShortName);
        LOG.info("Property {} value is {}", "zookeeper.kerberos.removeHostFromPrincipal", removeHost);
        LOG.info("Property {} value is {}", "zookeeper.kerberos.removeRealmFromPrincipal", removeRelm);
    }

    private static final Logger LOG = LoggerFactory.getLogger(ShortNameACLValidator.class);

    static final String PROP_COMPARE_SHORT_NAME = "zookeeper.acl.compare.shortName";

    private boolean compareShortName = Boolean.getBoolean(PROP_COMPARE_SHORT_NAME);

    private boolean removeHost = Boolean.getBoolean("zookeeper.kerberos.removeHostFromPrincipal");
    private boolean removeRelm = Boolean.getBoolean("zookeeper.kerberos.removeRealmFromPrincipal");

    public boolean match(String id, String aclExpr) {
        if (id.equals(aclExpr)) {
            return true;
        }
        if (compareShortName) {
            String shortName = getShortName(id);

            boolean matched = shortName.equals(aclExpr);
            // Falls back to the service name that KerberosName parses from the expression, and an
            // expression it rejects gives false.
            if (!matched) {
                try {
                    KerberosName aclExprShortName = new KerberosName(aclExpr);
                    return shortName.equals(aclExprShortName.getServiceName());
                } catch (IllegalArgumentException e) {
                    LOG.debug("Failed to parse the ACL Expression with KerberosName {}", aclExpr, e);
                    return matched;
                }
            }
            return matched;
        } else {
            return false;
        }
    }

    /**
     * With neither flag or only removeRelm set, the id is cut at its last slash, or at its last
     * '@' if it has no slash. With only removeHost set, it is cut at the last '@'. With both set,
     * it is returned unchanged. For example, zk/host@EXAMPLE gives zk with neither flag, and
     * zk/host with only removeHost.
     */
    private String getShortName(String clientAuthId) {
        if (removeHost && removeRelm) {
            return clientAuthId;
        } else {
            if (removeHost) {
                return getShortNameUptoRealm(clientAuthId);
            } else {
                // removeRelm case remove realm and unknown case remove realm and host
                int lastIndexOfSlash = clientAuthId.lastIndexOf('/');
                if (lastIndexOfSlash != -1) {
                    return clientAuthId.substring(0, lastIndexOfSlash);
                }
                return getShortNameUptoRealm(clientAuthId);
            }
        }
    }

    private String getShortNameUptoRealm(String clientAuthId) {
        int lastIndexOfAt = clientAuthId.lastIndexOf('@');
        if (lastIndexOfAt == -1) {
            return clientAuthId;
        } else {
            return clientAuthId.substring(0, lastIndexOfAt);
        }
    }
}
