package com.huawei.guardian.common.utils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Helpers for checking kerberos authentication and doing kerberos login.
 */
public class SecurityUtils {

    /**
     * Judge whether conf has kerberos authentication method or not
     * 
     * @return true if hadoop is secure mode. return false otherwise
     */
    public static boolean isKerberosEnable(Configuration conf) {
        // Only KERBEROS counts; every other authentication method, including TOKEN, returns false.
        return SecurityUtil.getAuthenticationMethod(conf) == UserGroupInformation.AuthenticationMethod.KERBEROS;
    }

    /**
     * The keytab and user name arguments are configuration keys, not values; Hadoop reads both
     * from conf and substitutes hostname for _HOST in the principal.
     */
    public static void loginKerberosWithKeyTab(Configuration conf, String keytabFileKey, String userNameKey, String hostname) throws IOException {
        SecurityUtil.login(conf, keytabFileKey, userNameKey, hostname);
    }

}
