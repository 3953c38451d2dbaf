package mrs.guardian.shaded.org.apache.zookeeper.server.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.login.AppConfigurationEntry;

import mrs.guardian.shaded.org.apache.zookeeper.KeeperException;
import mrs.guardian.shaded.org.apache.zookeeper.data.Id;
import mrs.guardian.shaded.org.apache.zookeeper.server.ServerCnxn;
import mrs.guardian.shaded.org.apache.zookeeper.util.CertificateUtils;
import mrs.guardian.shaded.org.apache.zookeeper.util.ConfigurationUtils;
import mrs.guardian.shaded.org.apache.zookeeper.util.VerifyUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CspAuthenticationProvider implements AuthenticationProvider {

    private static final Logger LOG = LoggerFactory.getLogger(CspAuthenticationProvider.class);

    private static String CSP_AUTH_SERVER_NAME_KEY = System.getProperty("zookeeper.csp.auth.serverconfig");

    private static final String DEFAULT_CSP_AUTH_SERVER_NAME_KEY = "Server";

    private static final String SERVER_NAME_KEY = "server";

    private static final String SERVER_IP_KEY = "serverIp";

    private static final String SEP = "\u0000";

    static {
        if (null == CSP_AUTH_SERVER_NAME_KEY || CSP_AUTH_SERVER_NAME_KEY.isEmpty()) {
            CSP_AUTH_SERVER_NAME_KEY = DEFAULT_CSP_AUTH_SERVER_NAME_KEY;
        }
    }

    @Override
    public String getScheme() {
        return "sasl";
    }

    @Override
    public KeeperException.Code handleAuthentication(ServerCnxn cnxn, byte[] authData) {
        if (authData.length == 0) {
            LOG.error("got invalid auth data from {}, auth data length is 0", cnxn.getRemoteSocketAddress());
            return KeeperException.Code.AUTHFAILED;
        }

        String[] tokens;
        tokens = new String(authData, StandardCharsets.UTF_8).split(SEP);
        if (tokens.length != 2) {
            LOG.error("invalid auth data, expect 2 tokens, got {}", tokens.length);
            return KeeperException.Code.AUTHFAILED;
        }
        byte[] encodedAuthData = Base64.getDecoder().decode(tokens[0]);
        String sign = tokens[1];

        if (!CertificateUtils.verifySign(encodedAuthData, sign)) {
            LOG.error("verify sign failed");
            return KeeperException.Code.AUTHFAILED;
        }
        byte[] data = CertificateUtils.decryptByPrivateKey(encodedAuthData);
        String[] authInfo = new String(data, StandardCharsets.UTF_8).split(SEP);
        if (authInfo.length != 5) {
            LOG.error("invalid auth info, expect 6 tokens, got {}", authInfo.length);
            return KeeperException.Code.AUTHFAILED;
        }
        //Compare timestamp
        if (!VerifyUtils.isTimestampValid(authInfo[2])) {
            return KeeperException.Code.AUTHFAILED;
        }
        //Verify service sign
        AppConfigurationEntry[] entries = ConfigurationUtils.getAppConfigurationEntries(CSP_AUTH_SERVER_NAME_KEY);
        if (entries == null || entries.length == 0) {
            LOG.error("No JAAS configuration section named {}, so auth fail fast", CSP_AUTH_SERVER_NAME_KEY);
            return KeeperException.Code.AUTHFAILED;
        }
        String nativeServerName = "";
        String nativeServerIp = "";
        for (AppConfigurationEntry entry : entries) {
            if (entry.getOptions().containsKey(SERVER_NAME_KEY)) {
                nativeServerName = (String) entry.getOptions().get(SERVER_NAME_KEY);
            }
            if (entry.getOptions().containsKey(SERVER_IP_KEY)) {
                nativeServerIp = (String) entry.getOptions().get(SERVER_IP_KEY);
            }
        }
        String serverName = authInfo[3];
        String serverIp = authInfo[4];
        if (!VerifyUtils.isServiceSignatureValid(serverName, nativeServerName, serverIp, nativeServerIp)) {
            LOG.error("service signature error {}", serverName);
            return KeeperException.Code.AUTHFAILED;
        }

        String userName = authInfo[0];
        cnxn.addAuthInfo(new Id(getScheme(), userName));
        return KeeperException.Code.OK;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public boolean isValid(String id) {
        return null != id && !id.isEmpty();
    }

    @Override
    public boolean matches(String id, String aclExpr) {
        return null != id && id.equals(aclExpr);
    }

}
