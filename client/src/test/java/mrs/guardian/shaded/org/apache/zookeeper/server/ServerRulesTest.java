/*
 * Covers four server rules through their static entry points: the per-session request limit of
 * SessionTpsLimit, also under several threads; refusal of the /zookeeper subtree; the superuser
 * check against zookeeper.superUser; and the root node ACL parsed from
 * zookeeper.root.node.permission. The limiter from getInstance and the system properties are
 * JVM-wide, so both limit tests leave maxTps at -1 when they finish.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import mrs.guardian.shaded.org.apache.zookeeper.KeeperException;
import mrs.guardian.shaded.org.apache.zookeeper.ZooDefs;
import mrs.guardian.shaded.org.apache.zookeeper.data.ACL;
import mrs.guardian.shaded.org.apache.zookeeper.data.Id;

import org.junit.jupiter.api.Test;

/**
 * Session TPS limit, system reserved paths, superuser check and root node ACL.
 */
class ServerRulesTest {

    @Test
    void sessionTpsLimitRejectsRequestsOverTheLimitPerSession() throws Exception {
        SessionTpsLimit limit = SessionTpsLimit.getInstance();
        // With a maximum of 5, session 1 gets five calls through in its window and the sixth is
        // refused.
        limit.setMaxTps(5);
        for (int i = 0; i < 5; i++) {
            limit.checkTps(1L);
        }
        assertThrows(KeeperException.APIErrorException.class, () -> limit.checkTps(1L));
        // Session 2 is counted apart from session 1, so it still passes. Removing session 1 drops
        // its count, so its next request passes too.
        limit.checkTps(2L);
        limit.removeSession(1L);
        limit.checkTps(1L);

        // A negative maximum turns the limit off: session 2, already at one call, makes ten more
        // with none refused.
        limit.setMaxTps(-1);
        for (int i = 0; i < 10; i++) {
            limit.checkTps(2L);
        }
    }

    @Test
    void sessionTpsLimitHoldsForRequestsFromSeveralThreads() throws Exception {
        SessionTpsLimit limit = SessionTpsLimit.getInstance();
        limit.setMaxTps(3);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Integer>> accepted = new ArrayList<>();
            for (int thread = 0; thread < 4; thread++) {
                accepted.add(pool.submit(() -> {
                    int count = 0;
                    // All four threads walk the same 5000 session ids, so each session gets four
                    // requests, and with a limit of 3 exactly one of them is refused.
                    for (long sessionId = 100; sessionId < 5100; sessionId++) {
                        try {
                            limit.checkTps(sessionId);
                            count++;
                        } catch (KeeperException.APIErrorException e) {
                            // the fourth request of a session in its window
                        }
                    }
                    return count;
                }));
            }
            int total = 0;
            for (Future<Integer> count : accepted) {
                total += count.get();
            }
            // 3 accepted per session times 5000 sessions gives 15000. Counts racing between
            // threads would let extra requests through or refuse too many.
            assertEquals(3 * 5000, total);
        } finally {
            pool.shutdown();
            // Turns the limit off again so that later tests on the same limiter are not throttled.
            limit.setMaxTps(-1);
        }
    }

    @Test
    void systemReservedPathsAndSuperuser() throws Exception {
        // /zookeeper and paths under it are reserved. /zookeeperx only shares the prefix and
        // passes, so the check works by path segment, not by string prefix.
        assertThrows(KeeperException.SystemReservedPathException.class,
            () -> SystemReservedPathHelper.checkSystemReservedPath("/zookeeper", 1L));
        assertThrows(KeeperException.SystemReservedPathException.class,
            () -> SystemReservedPathHelper.checkSystemReservedPath("/zookeeper/quota", 1L));
        SystemReservedPathHelper.checkSystemReservedPath("/zookeeperx", 1L);

        // The super scheme passes whatever its id. A sasl id passes only when it equals the
        // configured superuser name, so sasl:user is refused.
        System.setProperty("zookeeper.superUser", "admin");
        SystemReservedPathHelper.checkSuperuser(Collections.singletonList(new Id("super", "anyone")));
        SystemReservedPathHelper.checkSuperuser(Collections.singletonList(new Id("sasl", "admin")));
        assertThrows(KeeperException.NoAuthException.class,
            () -> SystemReservedPathHelper.checkSuperuser(Collections.singletonList(new Id("sasl", "user"))));
    }

    @Test
    void rootNodeAclComesFromTheProperty() {
        ReferenceCountedACLCache cache = new ReferenceCountedACLCache();
        // With the permission property unset, the helper returns -1.
        assertEquals(-1L, SystemReservedPathHelper.getRootNodeACL(cache));

        // Entries are comma-separated scheme:id:perms. Malformed ones such as bad, ip::r and ip:1:
        // are absent from the result, as is the unknown scheme nosuch, which given alone makes the
        // call throw.
        System.setProperty("zookeeper.root.node.permission", "ip:127.0.0.1:rw, bad,world:anyone:r,nosuch:x:r,ip::r,ip:1:");
        List<ACL> acl = cache.convertLong(SystemReservedPathHelper.getRootNodeACL(cache));
        // r maps to READ and rw to READ|WRITE, and the valid entries keep their written order.
        assertEquals(Arrays.asList(new ACL(ZooDefs.Perms.READ | ZooDefs.Perms.WRITE, new Id("ip", "127.0.0.1")),
            new ACL(ZooDefs.Perms.READ, ZooDefs.Ids.ANYONE_ID_UNSAFE)), acl);

        System.setProperty("zookeeper.root.node.permission", "nosuch:x:r");
        assertThrows(IllegalArgumentException.class, () -> SystemReservedPathHelper.getRootNodeACL(cache));
    }
}
