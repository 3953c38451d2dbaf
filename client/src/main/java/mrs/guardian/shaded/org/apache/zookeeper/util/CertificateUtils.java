package mrs.guardian.shaded.org.apache.zookeeper.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA signature check and decryption for CSP auth data, with the key pair of one entry of a
 * keystore. The keystore is named by system properties: its path, its password and the alias of
 * the entry.
 */
public class CertificateUtils {

    public static final String KEYSTORE_PATH = "zookeeper.csp.auth.keystore.path";

    public static final String KEYSTORE_PASSWORD = "zookeeper.csp.auth.keystore.password";

    public static final String KEYSTORE_ALIAS = "zookeeper.csp.auth.keystore.alias";

    private static final Logger LOG = LoggerFactory.getLogger(CertificateUtils.class);

    /**
     * True when sign, in Base64, is a SHA256withRSA signature of data made with the entry's key.
     */
    public static boolean verifySign(byte[] data, String sign) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            // The keystore is read from disk on every call. Any failure is caught and gives false:
            // a missing property, an unreadable file, an unknown alias (null certificate) or
            // malformed Base64.
            signature.initVerify(loadKeyStore().getCertificate(System.getProperty(KEYSTORE_ALIAS)).getPublicKey());
            signature.update(data);
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            LOG.error("Failed to verify the sign", e);
            return false;
        }
    }

    /**
     * Decrypts RSA data with the entry's private key; an empty array when that fails.
     */
    public static byte[] decryptByPrivateKey(byte[] data) {
        try {
            // Without the password property, an empty password is used for both the keystore and
            // the key.
            char[] password = System.getProperty(KEYSTORE_PASSWORD, "").toCharArray();
            PrivateKey key = (PrivateKey) loadKeyStore().getKey(System.getProperty(KEYSTORE_ALIAS), password);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // With PKCS#1 padding the input must be a single RSA block, the key's size in bytes;
            // for example, 256 bytes for a 2048-bit key.
            return cipher.doFinal(data);
        } catch (Exception e) {
            LOG.error("Failed to decrypt the auth data", e);
            // An empty array is also the failure result, so an empty plaintext looks the same as a
            // failed decryption.
            return new byte[0];
        }
    }

    private static KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A missing path property fails here, and the callers catch that failure.
        try (InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PATH))) {
            keyStore.load(in, System.getProperty(KEYSTORE_PASSWORD, "").toCharArray());
        }
        return keyStore;
    }
}
