package mrs.guardian.shaded.org.apache.zookeeper.metrics;

/**
 * Summary metric accumulate some observations, providing a total count of all observations,
 * and a sum of all values.
 */
public interface Summary {

    /**
     * Adds the given value to the summary.
     *
     * @param value value to add
     */
    public void add(long value);

}
