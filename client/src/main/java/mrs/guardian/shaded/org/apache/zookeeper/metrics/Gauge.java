package mrs.guardian.shaded.org.apache.zookeeper.metrics;

/**
 * A Gauge is a metric that represents a single numerical value that can arbitrarily go up and down
 */
public interface Gauge {

    /**
     * Returns a value. It will be called from a dedicated thread.
     *
     * @return a value
     */
    Number get();

}
