package com.huawei.guardian.token.server.security.token;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.delegation.AbstractDelegationTokenIdentifier;

/**
 * Identifies a delegation token that the token server issues: owner, renewer and real user, as
 * Hadoop writes them.
 */
public class DelegationTokenIdentifier extends AbstractDelegationTokenIdentifier {

    public static final Text TOKEN_SERVER_DELEGATION_KIND = new Text("TOKEN_SERVER_DELEGATION_TOKEN");

    /**
     * Hadoop creates identifiers by reflection before reading their fields, which needs this
     * no-argument constructor.
     */
    public DelegationTokenIdentifier() {
    }

    public DelegationTokenIdentifier(Text owner, Text renewer, Text realUser) {
        super(owner, renewer, realUser);
    }

    /**
     * Every instance reports this one kind, whatever token it was read from.
     */
    @Override
    public Text getKind() {
        return TOKEN_SERVER_DELEGATION_KIND;
    }
}
