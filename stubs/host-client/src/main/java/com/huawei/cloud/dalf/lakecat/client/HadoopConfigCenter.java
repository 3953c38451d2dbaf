package com.huawei.cloud.dalf.lakecat.client;

import org.apache.hadoop.conf.Configuration;

/**
 * Stand-in for the host client's API: a ConfigCenter that holds a Hadoop configuration.
 */
public class HadoopConfigCenter implements ConfigCenter {

    private final Configuration conf;

    public HadoopConfigCenter(Configuration conf) {
        this.conf = conf;
    }

    public Configuration getConf() {
        return conf;
    }
}
