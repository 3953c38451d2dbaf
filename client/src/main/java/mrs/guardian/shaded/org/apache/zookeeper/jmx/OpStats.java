/*
 * Keeps packet counts and request latency figures. updateLatency folds each request's age into a
 * running total, count, minimum and maximum. The getters work out the average and report a minimum
 * that has no samples as 0. The reset methods clear the latency values, the packet counters, or
 * both.
 */
package mrs.guardian.shaded.org.apache.zookeeper.jmx;

import mrs.guardian.shaded.org.apache.zookeeper.server.Request;

/**
 * Packet counters and request latency statistics (min, max, average, total).
 */
public class OpStats {

    private long packetsSent;
    private long packetsReceived;
    private long maxLatency;
    /**
     * Long.MAX_VALUE stands for "no sample yet", so the first recorded latency always becomes the
     * minimum.
     */
    private long minLatency = Long.MAX_VALUE;
    private long totalLatency = 0L;
    private long totalReqCount = 0L;

    public OpStats() { }

    public long getPacketsReceived() {
        return packetsReceived;
    }

    public long getPacketsSent() {
        return packetsSent;
    }

    public long getMinLatency() {
        return minLatency == Long.MAX_VALUE ? 0 : minLatency;
    }

    public long getMaxLatency() {
        return maxLatency;
    }

    public long getAvgLatency() {
        if (totalReqCount != 0) {
            // Integer division truncates the result: latencies 3 and 4 give a total of 7 over a
            // count of 2, so the average is 3.
            return totalLatency / totalReqCount;
        }
        return 0;
    }

    public void updateLatency(Request request, long currentTime) {
        // Latency is measured from request.createTime to the currentTime the caller passes in, so
        // both must come from the same clock in the same units.
        long latency = currentTime - request.createTime;
        totalLatency += latency;
        totalReqCount++;
        if (latency < minLatency) {
            minLatency = latency;
        }
        if (latency > maxLatency) {
            maxLatency = latency;
        }
    }

    public void resetLatency() {
        totalLatency = 0;
        totalReqCount = 0;
        maxLatency = 0;
        minLatency = Long.MAX_VALUE;
    }

    public void resetMaxLatency() {
        // Sets the maximum to the current minimum, or to 0 when no latency has been recorded since
        // the last reset.
        maxLatency = getMinLatency();
    }

    public void incrementPacketsReceived() {
        packetsReceived++;
    }

    public void incrementPacketsSent() {
        packetsSent++;
    }

    public void resetRequestCounters() {
        packetsReceived = 0;
        packetsSent = 0;
    }

    public void reset() {
        resetLatency();
        resetRequestCounters();
    }

    public long getTotalLatency() {
        return totalLatency;
    }

    public long getTotalRequestCount() {
        return totalReqCount;
    }

}
