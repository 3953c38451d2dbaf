/*
 * Limits how many requests each session may have checked per one-second window, rejecting the
 * excess with an APIErrorException. A single shared instance keeps, per session id, a counter and
 * the start time of its current window. Callers set the limit once through setMaxTps, call
 * checkTps for each request and call removeSession when a session ends. While the limit is -1 no
 * state is kept and every check passes.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mrs.guardian.shaded.org.apache.zookeeper.KeeperException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionTpsLimit {
    private static final Logger LOG = LoggerFactory.getLogger(SessionTpsLimit.class);

    /**
     * -1 disables limiting: checkTps returns before touching the map.
     */
    private static int tpsLimitValue = -1;

    /**
     * Shared by every caller and touched only inside the synchronized methods of the single
     * instance, which serialise access to this plain HashMap.
     */
    private static Map<Long, SessionLimit> sessionTps = new HashMap<Long, SessionLimit>();

    private static SessionTpsLimit sessionTpsLimit = new SessionTpsLimit();

    private SessionTpsLimit(){

    }

    public static SessionTpsLimit getInstance(){
        return sessionTpsLimit;
    }

    public void setMaxTps(int sessionMaxTps) {
        LOG.info("maxSessionTps set to " + sessionMaxTps);
        tpsLimitValue = sessionMaxTps;
    }

    public synchronized void checkTps(Long sessionId) throws KeeperException.APIErrorException {
        if (null == sessionId || sessionId.equals("") || tpsLimitValue == -1) {
            return;
        }
        if (!sessionTps.containsKey(sessionId)) {
            sessionTps.put(sessionId, new SessionLimit(new AtomicInteger(0), System.currentTimeMillis()));
        }
        SessionLimit sessionLimit = sessionTps.get(sessionId);
        // A window lasts 1000 ms from its first counted request. With a limit of 2 and calls at 0,
        // 100 and 200 ms, the third call reaches 3 and is rejected. A call at 1100 ms resets the
        // counter and restamps the window, then counts 1.
        if (System.currentTimeMillis() - sessionLimit.getTime() > 1000) {
            sessionLimit.getCounter().set(0);
            sessionLimit.setTime(System.currentTimeMillis());
        }
        // Rejected requests still increment the counter, so they use up the window as well.
        if (sessionLimit.getCounter().incrementAndGet() > tpsLimitValue) {
            LOG.error("[TpsLimit]Number of received write requests exceeding threshold,SessionId=0x"
                    + Long.toHexString(sessionId)
                            + " CurrentTps=" + sessionLimit.getCounter() + " MaxTps=" + tpsLimitValue
                            + " ,reject this request");
            throw new KeeperException.APIErrorException();
        }
    }


    /**
     * Without this, the entry stays in the map after its session ends.
     */
    public synchronized void removeSession(Long sessionId){
        if (sessionTps.containsKey(sessionId)) {
            sessionTps.remove(sessionId);
        }
    }

    /**
     * Holds one session's counter and window start time in milliseconds.
     */
    private static class SessionLimit {
        private AtomicInteger counter;
        private Long time;

        protected SessionLimit(AtomicInteger counter, Long updateTime) {
            this.counter = counter;
            this.time = updateTime;
        }

        public AtomicInteger getCounter() {
            return this.counter;
        }

        public void setCounter(AtomicInteger counter) {
            this.counter = counter;
        }

        public Long getTime() {
            return this.time;
        }

        public void setTime(Long time) {
            this.time = time;
        }
    }
}
