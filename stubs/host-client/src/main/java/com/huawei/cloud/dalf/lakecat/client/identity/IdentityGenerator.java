package com.huawei.cloud.dalf.lakecat.client.identity;

import com.huawei.cloud.dalf.lakecat.client.ConfigCenter;

/**
 * Stand-in for the host client's API: the plug-in that builds the caller's identity.
 */
public interface IdentityGenerator {

    void initialize(ConfigCenter configCenter);

    Identity generateIdentity();
}
