/*
 * Tests the connection white list: entries loaded from the file named by a system property,
 * matching by address and port, reloading after the file changes, validation of port-range
 * strings, and the IP list check that consults the list. The system properties set here stay set
 * for the rest of the JVM, so the third test overrides the file path left by the first.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.whitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import mrs.guardian.shaded.org.apache.zookeeper.server.ServerCnxn;
import mrs.guardian.shaded.org.apache.zookeeper.server.auth.IPlistCheckAuthentication;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection white list and the IP list check that follows it.
 */
class ConnectionWhiteListTest {

    @TempDir
    Path dir;

    @Test
    void whiteListIsLoadedAndReloadedOnChange() throws Exception {
        File file = dir.resolve("whitelist").toFile();
        Files.write(file.toPath(), Arrays.asList("127.0.0.1:2000:3000", "", "127.0.0.2", "127.0.0.3:80", "[::1]:4000"));
        System.setProperty(CnxnWhiteListService.ZOOKEEPER_CNXN_WHITELIST_FILE_PATH, file.getPath());
        // A short refresh interval lets the reload be seen well within the ten-second deadline of
        // the polling loop below.
        System.setProperty(CnxnWhiteListService.ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL, "50");
        CnxnWhiteListService service = new CnxnWhiteListService();
        try {
            assertEquals(3, service.getCnxnWhiteList().getWhiteListEntries().size());
            assertTrue(service.isWhiteListAddress("127.0.0.1", 3000));
            assertFalse(service.isWhiteListAddress("127.0.0.1", 3001));
            assertTrue(service.isWhiteListAddress("127.0.0.2", 1));
            assertFalse(service.isWhiteListAddress("127.0.0.3", 80));
            // The bracketed "[::1]" from the file is matched by the fully written IPv6 loopback
            // address.
            assertTrue(service.isWhiteListAddress("0:0:0:0:0:0:0:1", 4000));

            Files.write(file.toPath(), Arrays.asList("127.0.0.4"));
            // Moving the modification time ten seconds ahead makes sure it differs from the first
            // write's; the assert fails if the file system refuses the change.
            assertTrue(file.setLastModified(file.lastModified() + 10000));
            long deadline = System.currentTimeMillis() + 10000;
            // Polls every 20 ms until the old entry is gone or ten seconds pass; the asserts after
            // the loop fail if no reload happened in time.
            while (service.isWhiteListAddress("127.0.0.2", 1) && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertFalse(service.isWhiteListAddress("127.0.0.2", 1));
            assertTrue(service.isWhiteListAddress("127.0.0.4", 1));
        } finally {
            // In finally, so the service is shut down even when an assert above fails.
            service.shutdown();
        }
    }

    @Test
    void portRangesAreValidated() {
        // A single port gives a range of one; empty, reversed, three-part and non-numeric strings
        // throw, and so does port 1023.
        assertEquals(1, CnxnWhiteListUtil.getPortRange("2181").size());
        assertThrows(IllegalArgumentException.class, () -> CnxnWhiteListUtil.getPortRange(""));
        assertThrows(IllegalArgumentException.class, () -> CnxnWhiteListUtil.getPortRange("3000:2000"));
        assertThrows(IllegalArgumentException.class, () -> CnxnWhiteListUtil.getPortRange("1023"));
        assertThrows(IllegalArgumentException.class, () -> CnxnWhiteListUtil.getPortRange("2000:3000:4000"));
        assertThrows(IllegalArgumentException.class, () -> CnxnWhiteListUtil.getPortRange("port"));
    }

    @Test
    void ipListCheckFollowsTheWhiteList() throws Exception {
        ServerCnxn listed = mock(ServerCnxn.class);
        when(listed.getRemoteSocketAddress()).thenReturn(new InetSocketAddress("127.0.0.1", 2500));
        ServerCnxn unlisted = mock(ServerCnxn.class);
        when(unlisted.getRemoteSocketAddress()).thenReturn(new InetSocketAddress("127.0.0.5", 2500));
        // Before init is called with a white list, even an address with no entry is authorized.
        assertTrue(IPlistCheckAuthentication.isAuthorized(unlisted));

        File file = dir.resolve("iplist").toFile();
        Files.write(file.toPath(), Arrays.asList("127.0.0.1:2000:3000"));
        System.setProperty(CnxnWhiteListService.ZOOKEEPER_CNXN_WHITELIST_FILE_PATH, file.getPath());
        IPlistCheckAuthentication.init();
        assertTrue(IPlistCheckAuthentication.isAuthorized(listed));
        assertFalse(IPlistCheckAuthentication.isAuthorized(unlisted));
    }
}
