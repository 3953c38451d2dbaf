/*
 * Looks up a user's group names through a load-balancing token server client built from the Hadoop
 * configuration. initialize must run before getGroupNames because it creates the client held in
 * the field. Both methods log IOExceptions instead of throwing them.
 */
package com.huawei.cloud.dalf.lakecat.client.hiveclient.group;

import com.huawei.cloud.dalf.lakecat.client.ConfigCenter;
import com.huawei.cloud.dalf.lakecat.client.HadoopConfigCenter;
import com.huawei.cloud.dalf.lakecat.client.exception.LakeFormationLakeCatClientException;
import com.huawei.guardian.token.server.client.LoadBalanceTokenServerClientImpl;
import com.huawei.guardian.token.server.client.TokenServerClient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardianUserGroupManager implements UserGroupManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GuardianUserGroupManager.class);
    private TokenServerClient client;

    @Override
    public void initialize(ConfigCenter configCenter) {
        // Only a HadoopConfigCenter carries the Hadoop Configuration the client needs, so any
        // other type is rejected with an unchecked exception.
        if (!(configCenter instanceof HadoopConfigCenter)) {
            throw new LakeFormationLakeCatClientException(
                    "GuardianUserGroupManager initialize fail, configCenter not support: " + configCenter.getClass()
                            .getName(), null);
        }

        client = new LoadBalanceTokenServerClientImpl();
        try {
            client.init(((HadoopConfigCenter)configCenter).getConf());
        } catch (IOException e) {
            LOGGER.error("Failed to get init token client", e);
        }
    }

    @Override
    public List<String> getGroupNames(final String username) {
        try {
            return client.getGroupNames(username);
        } catch (IOException e) {
            LOGGER.error("Failed to get groupNames", e);
        }

        // Reached only after the lookup threw an IOException, so the caller gets an empty list
        // rather than null or an exception.
        return Collections.emptyList();
    }
}
