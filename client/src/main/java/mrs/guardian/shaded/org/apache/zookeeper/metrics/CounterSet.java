package mrs.guardian.shaded.org.apache.zookeeper.metrics;

/**
 * group of cumulative metrics counter.
 */
public interface CounterSet {

    /**
     * Increments the counter by 1.
     *
     * @param key key identifies Counter inside the set
     */
    default void inc(String key) {
        // Delegates to add with a delta of 1, so implementations only need to provide add.
        add(key, 1L);
    }

    /**
     * Increments the object by {@code delta}.
     *
     * @param key key identifies Counter inside the set
     * @param delta the value to use
     */
    void add(String key, long delta);

}
