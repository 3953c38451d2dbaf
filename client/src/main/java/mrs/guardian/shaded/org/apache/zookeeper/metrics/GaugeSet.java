package mrs.guardian.shaded.org.apache.zookeeper.metrics;

import java.util.Map;

/**
 * Gauge Set is a group of metrics as Gauge with a prefix key names.
 */
public interface GaugeSet {

    /**
     * it should return the current value of all gauges. It will be called from a dedicated thread.
     *
     * @return map from identifier in the set to Gauge values
     */
    Map<String, Number> values();

}
