/*
 * Checks how OpStats keeps latency figures measured from a request's createTime: min, max,
 * average, resetMaxLatency, and a full reset that also clears the packet counters.
 */
package mrs.guardian.shaded.org.apache.zookeeper.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import mrs.guardian.shaded.org.apache.zookeeper.server.Request;

import org.junit.jupiter.api.Test;

/**
 * Op statistics.
 */
class OpStatsTest {

    @Test
    void latencyStatistics() {
        OpStats stats = new OpStats();
        assertEquals(0, stats.getMinLatency());
        Request request = new Request(null, 1L, 0, 0, null, null);
        stats.updateLatency(request, request.createTime + 4);
        stats.updateLatency(request, request.createTime + 10);
        stats.updateLatency(request, request.createTime + 2);
        assertEquals(2, stats.getMinLatency());
        assertEquals(10, stats.getMaxLatency());
        // Latencies 4, 10 and 2 sum to 16 over three requests, a mean of 5.33, so 5 shows the
        // average is truncated to a whole number.
        assertEquals(5, stats.getAvgLatency());
        stats.resetMaxLatency();
        // resetMaxLatency does not clear to zero: the max afterwards is 2, which is both the
        // minimum and the latency last recorded.
        assertEquals(2, stats.getMaxLatency());

        stats.incrementPacketsReceived();
        stats.incrementPacketsSent();
        stats.reset();
        // reset brings the average, the minimum and both packet counters back to zero.
        assertEquals(0, stats.getAvgLatency());
        assertEquals(0, stats.getMinLatency());
        assertEquals(0, stats.getPacketsReceived() + stats.getPacketsSent());
    }
}
