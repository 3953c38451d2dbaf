/*
 * Checks that the short-name ACL validator matches principals only exactly by default, and
 * compares short names once the compare-short-name system property is set; a fresh validator is
 * built after each property change.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Short name ACL matching.
 */
class KerberosNamesTest {

    @Test
    void shortNamesMatchOnlyWhenEnabled() {
        assertTrue(new ShortNameACLValidator().match("zk/host@EXAMPLE.COM", "zk/host@EXAMPLE.COM"));
        assertFalse(new ShortNameACLValidator().match("zk/host@EXAMPLE.COM", "zk"));

        // System properties stay set for the rest of the JVM, so later tests in the same run see
        // this setting too.
        System.setProperty(ShortNameACLValidator.PROP_COMPARE_SHORT_NAME, "true");
        ShortNameACLValidator validator = new ShortNameACLValidator();
        assertTrue(validator.match("zk/host@EXAMPLE.COM", "zk"));
        assertTrue(validator.match("zk/host@EXAMPLE.COM", "zk/other@EXAMPLE.COM"));
        assertTrue(validator.match("zk@EXAMPLE.COM", "zk"));
        assertFalse(validator.match("zk/host@EXAMPLE.COM", "hdfs"));
        assertFalse(validator.match("zk/host@EXAMPLE.COM", "zk@A@B"));

        System.setProperty("zookeeper.kerberos.removeHostFromPrincipal", "true");
        validator = new ShortNameACLValidator();
        assertTrue(validator.match("zk@EXAMPLE.COM", "zk"));
        assertTrue(validator.match("zk/host@EXAMPLE.COM", "zk/host"));
        assertFalse(validator.match("zk/host@EXAMPLE.COM", "zk"));
    }
}
