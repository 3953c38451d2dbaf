/*
 * JAAS login configuration that answers one named login context with a single required Kerberos
 * login module entry. Every other context name is delegated to the configuration that was
 * installed when this object was constructed. ZooKeeperUtils installs it process-wide so the
 * ZooKeeper client can authenticate through SASL.
 */
package com.huawei.guardian.common.zookeeper;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.security.authentication.util.KerberosUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaasConfiguration extends Configuration {

    private static final Logger LOG = LoggerFactory.getLogger(JaasConfiguration.class);
    /**
     * Captured before this object is installed, so it holds the previous configuration and lookups
     * for other contexts keep working.
     */
    private final Configuration baseConfig = Configuration.getConfiguration();

    private final String loginContextName;
    private final String principal;
    private final String keyTabFile;
    private AppConfigurationEntry[] confEntry;

    public JaasConfiguration(String loginContextName, String principal, String keyTabFile) {
        this.loginContextName = loginContextName;
        this.principal = principal;
        this.keyTabFile = keyTabFile;

        Map<String, String> options = new HashMap<String, String>();

        // The keytab is used only when both the keytab and the principal are given; otherwise the
        // login relies on the existing Kerberos ticket cache.
        if (StringUtils.isEmpty(keyTabFile) || StringUtils.isEmpty(principal)) {
            LOG.debug("No keytab or principal provided, use ticket cache instead.");
            options.put("useKeyTab", "false");
            options.put("useTicketCache", "true");
        } else {
            options.put("keyTab", keyTabFile);
            options.put("principal", principal);
            options.put("useKeyTab", "true");
            options.put("storeKey", "true");
            options.put("useTicketCache", "false");
        }

        options.put("refreshKrb5Config", "true");

        // Setting GUARDIAN_JAAS_DEBUG to true, in any letter case, turns on the login module's
        // debug output.
        String jaasEnvVar = System.getenv("GUARDIAN_JAAS_DEBUG");
        if (jaasEnvVar != null && "true".equalsIgnoreCase(jaasEnvVar)) {
            options.put("debug", "true");
        }

        confEntry = new AppConfigurationEntry[] {
            new AppConfigurationEntry(KerberosUtil.getKrb5LoginModuleName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
        };
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
        if (!StringUtils.isEmpty(appName) && appName.equals(this.loginContextName)) {
            return confEntry;
        }

        if (baseConfig != null)
            return baseConfig.getAppConfigurationEntry(appName);

        return null;
    }

}
