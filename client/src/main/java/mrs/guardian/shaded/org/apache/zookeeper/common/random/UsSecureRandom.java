/*
 * Gives callers one shared random generator: the synchronized getInstance builds it on the first
 * call and returns that same object on every later call, so it is built at most once even when
 * several threads ask at the same time.
 */
package mrs.guardian.shaded.org.apache.zookeeper.common.random;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

/**
 * Lazily builds a shared AES CTR DRBG seeded from the platform's strong SecureRandom.
 */
public class UsSecureRandom {
    private static SecureRandom SECURE_RANDOM;

    private static final int CIPHER_LEN = 256;
    /**
     * The DRBG must draw this many bits from the source when it seeds; 384 is one and a half times
     * the 256-bit AES key.
     */
    private static final int ENTROPY_BITS_REQUIRED = 384;

    public static synchronized SecureRandom getInstance() throws NoSuchAlgorithmException {
        if (null == SECURE_RANDOM) {
            // getInstanceStrong may block while it gathers entropy, and it throws
            // NoSuchAlgorithmException when no strong source is configured; SECURE_RANDOM then
            // stays null, so the next call tries again.
            final SecureRandom source = SecureRandom.getInstanceStrong();
            final boolean predictionResistant = true;
            final BlockCipher cipher = new AESEngine();
            final byte[] nonce = null;
            final boolean reSeed = false;
            SECURE_RANDOM = new SP800SecureRandomBuilder(source, predictionResistant)
                    .setEntropyBitsRequired(ENTROPY_BITS_REQUIRED)
                    .buildCTR(cipher, CIPHER_LEN, nonce, reSeed);
        }
        return SECURE_RANDOM;
    }
}
