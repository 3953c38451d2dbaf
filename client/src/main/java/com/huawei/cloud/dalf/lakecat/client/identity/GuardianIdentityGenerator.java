/*
 * Builds an Identity from the token list that a token server client issues for the current Hadoop
 * user under an agency name read from the configuration. initialize stores the Hadoop
 * Configuration and creates the client, and generateIdentity reads both, so it must run
 * afterwards. Failures are logged and give a null Identity rather than an exception.
 */
package com.huawei.cloud.dalf.lakecat.client.identity;

import com.huawei.cloud.dalf.lakecat.client.ConfigCenter;
import com.huawei.cloud.dalf.lakecat.client.HadoopConfigCenter;
import com.huawei.cloud.dalf.lakecat.client.exception.LakeFormationLakeCatClientException;
import com.huawei.guardian.token.server.client.LoadBalanceTokenServerClientImpl;
import com.huawei.guardian.token.server.client.TokenServerClient;
import com.huawei.guardian.token.server.security.token.GetTokenResponse;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardianIdentityGenerator implements IdentityGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(GuardianIdentityGenerator.class);

    /**
     * Configuration key whose value is sent as the agency in the token request; if the key is
     * unset, Configuration.get returns null and that null is passed on.
     */
    private static final String AGENCY_NAME = "lakeformation.end.tenant.agency.name";
    private Configuration configuration;
    private TokenServerClient client;

    @Override
    public void initialize(ConfigCenter configCenter) {
        if (!(configCenter instanceof HadoopConfigCenter)) {
            throw new LakeFormationLakeCatClientException(
                    "GuardianIdentityGenerator initialize fail, configCenter not support: " + configCenter.getClass()
                            .getName(), null);
        }

        this.configuration = ((HadoopConfigCenter)configCenter).getConf();

        client = new LoadBalanceTokenServerClientImpl();
        try {
            client.init(this.configuration);
        } catch (IOException e) {
            LOGGER.error("Failed to get init token client", e);
        }
    }

    @Override
    public Identity generateIdentity() {
        String agency = this.configuration.get(AGENCY_NAME);
        try {
            GetTokenResponse token = client.getToken(agency, getLdapUsername());
            // A null response gives a null Identity, the same result as an IOException below.
            if (token == null) {
                return null;
            }

            List<String> tokenList = token.getTokenList();
            return new Identity(tokenList);
        } catch (IOException e) {
            LOGGER.error("Failed to get token from lakeformation.");
            LOGGER.error(e.getMessage());
            return null;
        }
    }

    /**
     * Returns the short name of the current Hadoop user, such as the first component of a Kerberos
     * principal. If the current user cannot be resolved, a warning is logged and an empty name is
     * returned.
     */
    private String getLdapUsername () {
        try {
            return UserGroupInformation.getCurrentUser().getShortUserName();
        } catch (IOException e) {
            LOGGER.warn("getCurrentUser failed", e);
        }

        return "";
    }
}
