/*
 * Checks that UsSecureRandom.getInstance returns one shared SecureRandom, and that two successive
 * 32-byte draws from it differ.
 */
package mrs.guardian.shaded.org.apache.zookeeper.common.random;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The shared DRBG.
 */
class UsSecureRandomTest {

    @Test
    void oneGeneratorGivesFreshBytes() throws Exception {
        SecureRandom random = UsSecureRandom.getInstance();
        assertSame(random, UsSecureRandom.getInstance());
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        random.nextBytes(first);
        random.nextBytes(second);
        // Two random 32-byte draws match with odds of 2^-256, so equal arrays here mean the
        // generator repeated itself.
        assertFalse(Arrays.equals(first, second));
    }
}
