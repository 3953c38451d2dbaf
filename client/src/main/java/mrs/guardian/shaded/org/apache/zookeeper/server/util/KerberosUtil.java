/*
 * Reads the default Kerberos realm by building a throwaway principal without a realm and asking
 * for its realm.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.util;

import javax.security.auth.kerberos.KerberosPrincipal;

public class KerberosUtil {
    public static String getDefaultRealm() throws IllegalArgumentException {
        return new KerberosPrincipal("tmp", KerberosPrincipal.KRB_NT_PRINCIPAL)
                .getRealm();
    }
}
