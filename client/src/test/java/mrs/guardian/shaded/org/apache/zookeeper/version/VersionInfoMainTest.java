/*
 * Captures standard output while the version main runs and compares it with the exact expected
 * banner line; the saved stream is put back in finally so a failing call leaves no output
 * redirected.
 */
package mrs.guardian.shaded.org.apache.zookeeper.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The version banner.
 */
class VersionInfoMainTest {

    @Test
    void printsTheBanner() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes the printed line reach the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            VersionInfoMain.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Apache ZooKeeper, version 3.8.1-h0.cbu.mrs.351.r22 2025-03-27 21:53 GMT+08:00"
            + System.lineSeparator(), out.toString());
    }
}
