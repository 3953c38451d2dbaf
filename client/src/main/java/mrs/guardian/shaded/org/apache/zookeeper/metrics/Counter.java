package mrs.guardian.shaded.org.apache.zookeeper.metrics;

/**
 * A cumulative metric that represents a single monotonically increasing counter whose value can only increase or be reset to zero on restart. For example, you might use a counter to represent the number of requests served, tasks completed, or errors.
 */
public interface Counter {

    /**
     * Increments the counter by 1.
     */
    public default void inc() {
        // Delegates to add, so implementations only need to provide add.
        add(1L);
    }

    /**
     * Increments the counter by a given amount.
     * @param delta the amount to increment the counter by, should be a positive number
     */
    public void add(long delta);

    public long get();

}
