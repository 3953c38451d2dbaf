/*
 * Declares the remote calls a client uses to obtain, renew and cancel delegation tokens, and to
 * fetch an STS response for a request. Every call is marked idempotent, so a retry layer may
 * resend it after a failure.
 */
package org.apache.ranger.obs.protocol;

import com.huawei.guardian.token.server.security.sts.GetSTSRequest;
import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.DelegationTokenIdentifier;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.retry.Idempotent;
import org.apache.hadoop.security.token.Token;

public interface RangerObsServiceProtocol {

    /**
     * The renewer names the principal allowed to renew the returned token.
     */
    @Idempotent
    Token<DelegationTokenIdentifier> getDelegationToken(Text renewer)
            throws IOException;

    /**
     * The returned long is the result of renewal; repeating the call should yield the same
     * outcome.
     */
    @Idempotent
    long renewDelegationToken(Token<DelegationTokenIdentifier> token)
            throws IOException;

    @Idempotent
    void cancelDelegationToken(Token<DelegationTokenIdentifier> token)
            throws IOException;

    @Idempotent
    public GetSTSResponse getSTS(GetSTSRequest getSTSRequest) throws IOException;

}
