/*
 * Authentication scheme contract: check a connection's auth bytes, validate ids and match them
 * against ACL expressions.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.auth;

import mrs.guardian.shaded.org.apache.zookeeper.KeeperException;
import mrs.guardian.shaded.org.apache.zookeeper.server.ServerCnxn;

public interface AuthenticationProvider {
    String getScheme();

    KeeperException.Code handleAuthentication(ServerCnxn cnxn, byte[] authData);

    boolean matches(String id, String aclExpr);

    boolean isAuthenticated();

    boolean isValid(String id);

    /**
     * By default the user name is the id unchanged.
     */
    default String getUserName(String id){
        return id;
    }
}
