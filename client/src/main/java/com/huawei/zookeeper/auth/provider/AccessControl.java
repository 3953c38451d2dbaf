/*
 * Authenticates ZooKeeper connections by where they come from, not by any credential.
 * handleAuthentication ignores authData and passes a connection only when the white list service
 * accepts its remote IP and port.
 */
package com.huawei.zookeeper.auth.provider;

import java.net.InetSocketAddress;

import mrs.guardian.shaded.org.apache.zookeeper.KeeperException;
import mrs.guardian.shaded.org.apache.zookeeper.server.ServerCnxn;
import mrs.guardian.shaded.org.apache.zookeeper.server.auth.AuthenticationProvider;
import mrs.guardian.shaded.org.apache.zookeeper.server.whitelist.CnxnWhiteListService;

/**
 * The IP list check that IPlistCheckAuthentication loads: a connection passes only when its remote
 * address is in the connection white list.
 */
public class AccessControl implements AuthenticationProvider {

    /**
     * Each provider instance builds its own white list service when the provider is created.
     */
    private final CnxnWhiteListService whiteListService = new CnxnWhiteListService();

    @Override
    public String getScheme() {
        return "iplist";
    }

    @Override
    public KeeperException.Code handleAuthentication(ServerCnxn cnxn, byte[] authData) {
        InetSocketAddress remote = cnxn.getRemoteSocketAddress();
        // A connection with no remote address, or with an unresolved one, fails before any lookup.
        if (remote != null && remote.getAddress() != null
            && whiteListService.isWhiteListAddress(remote.getAddress().getHostAddress(), remote.getPort())) {
            return KeeperException.Code.OK;
        }
        return KeeperException.Code.AUTHFAILED;
    }

    @Override
    public boolean matches(String id, String aclExpr) {
        // Ids match ACL expressions only by exact string equality, with no wildcard or prefix
        // matching.
        return id.equals(aclExpr);
    }

    @Override
    public boolean isAuthenticated() {
        // Returning false keeps ids of this scheme from being used as the creator's identity in
        // ACLs.
        return false;
    }

    @Override
    public boolean isValid(String id) {
        // Any non-null, non-empty id is accepted.
        return id != null && !id.isEmpty();
    }
}
