package com.huawei.cloud.dalf.lakecat.client.hiveclient.group;

import com.huawei.cloud.dalf.lakecat.client.ConfigCenter;

import java.util.List;

/**
 * Stand-in for the host client's API: the plug-in that resolves a user's groups.
 */
public interface UserGroupManager {

    void initialize(ConfigCenter configCenter);

    List<String> getGroupNames(String username);
}
