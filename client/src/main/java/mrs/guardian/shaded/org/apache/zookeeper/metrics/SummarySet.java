package mrs.guardian.shaded.org.apache.zookeeper.metrics;

/**
 * Summary Set is a group of metrics as Summary.
 */
public interface SummarySet {

    /**
     * Adds the given value to the summary identified by {@code key}.
     *
     * @param key key identifies Summary inside the set
     * @param value value to add
     */
    public void add(String key, long value);

}
