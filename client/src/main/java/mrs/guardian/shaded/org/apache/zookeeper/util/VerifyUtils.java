package mrs.guardian.shaded.org.apache.zookeeper.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the timestamp and the service signature carried in CSP auth data.
 */
public class VerifyUtils {

    private static final Logger LOG = LoggerFactory.getLogger(VerifyUtils.class);

    /**
     * How far, in milliseconds, the auth data's time may lie from this server's clock.
     */
    private static final long MAX_TIME_DIFF_MILLIS = 5 * 60 * 1000L;

    /**
     * True when the timestamp, in milliseconds since the epoch, lies within five minutes of now.
     */
    public static boolean isTimestampValid(String timestamp) {
        try {
            // The check counts times both behind and ahead of now. For example, now 1,000,000 with
            // a timestamp of 700,000 gives exactly 300,000, which is accepted. A null timestamp
            // throws NullPointerException; only non-numeric text returns false.
            long diff = Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp.trim()));
            if (diff <= MAX_TIME_DIFF_MILLIS) {
                return true;
            }
            LOG.error("auth data timestamp {} is {} ms away from now", timestamp, diff);
        } catch (NumberFormatException e) {
            LOG.error("auth data timestamp {} is not a number", timestamp);
        }
        return false;
    }

    /**
     * True when the service name and IP in the auth data are the ones this server is configured
     * with.
     */
    public static boolean isServiceSignatureValid(String serverName, String nativeServerName, String serverIp,
        String nativeServerIp) {
        // Both checks are exact, case-sensitive matches. A null serverName or serverIp throws
        // NullPointerException.
        return serverName.equals(nativeServerName) && serverIp.equals(nativeServerIp);
    }
}
