package com.huawei.guardian.token.server.protocol;

import com.huawei.guardian.token.server.security.token.GetTokenRequest;
import com.huawei.guardian.token.server.security.token.GetTokenResponse;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.io.retry.Idempotent;
import org.apache.ranger.obs.protocol.RangerObsServiceProtocol;

/**
 * The token server's protocol: delegation tokens and STS credentials, the agency token list and a
 * user's groups.
 */
public interface TokenServerProtocol extends RangerObsServiceProtocol {

    /**
     * Marked idempotent, so a Hadoop retry policy may send the call again after a failure; a
     * repeat must not change anything on the server.
     */
    @Idempotent
    GetTokenResponse getLakeFormationToken(GetTokenRequest request) throws IOException;

    @Idempotent
    List<String> getGroupNames(String userName) throws IOException;

}
