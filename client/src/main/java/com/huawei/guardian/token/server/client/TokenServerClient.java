/*
 * Declares the operations a token server client offers: issuing, renewing and cancelling
 * delegation tokens, requesting temporary credentials and tokens, and looking up group names.
 * Implementations are set up with init, name their token service through getCanonicalServiceName,
 * and are released with close.
 */
package com.huawei.guardian.token.server.client;

import com.huawei.guardian.token.server.security.sts.GetSTSResponse;
import com.huawei.guardian.token.server.security.token.GetTokenResponse;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.token.Token;

/**
 * Token Server client.
 *
 */
public interface TokenServerClient {

    void init(Configuration configuration) throws IOException;

    String getCanonicalServiceName();

    Token<?> getDelegationToken(String renewer) throws IOException;

    /**
     * The configuration lets an implementation set itself up when init has not run.
     */
    long renewDelegationToken(Token<?> token, Configuration configuration) throws IOException;

    Void cancelDelegationToken(Token<?> token, Configuration configuration) throws IOException;

    GetSTSResponse getSTS(String region, String bucketName, String allowPrefix) throws IOException;

    void close();

    GetTokenResponse getToken(String agency, String userName) throws IOException;

    List<String> getGroupNames(String userName) throws IOException;

}
