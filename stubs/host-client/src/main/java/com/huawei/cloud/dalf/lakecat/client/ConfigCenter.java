package com.huawei.cloud.dalf.lakecat.client;

/**
 * Stand-in for the host client's API: the configuration source that the host hands to each plug-in.
 */
public interface ConfigCenter {
}
