package mrs.guardian.shaded.org.apache.zookeeper.metrics;

/**
 * A group of metrics.
 */
public interface MetricsContext {

    /**
     * Level of detailing of logging metrics information.
     */
    enum DetailLevel {
        /**
         * Basic detail level.
         */
        BASIC,
        /**
         * Advanced detail level.
         */
        ADVANCED
    }

    /**
     * Return a subcontext.
     *
     * @param name name of context
     * @return a sub context
     */
    MetricsContext getContext(String name);

    /**
     * Gets or creates a Counter.
     *
     * @param name the name of the metric
     * @return the singleton Counter instance inside this Context
     */
    Counter getCounter(String name);

    /**
     * Gets or creates a CounterSet.
     *
     * @param name the name of the CounterSet
     * @return the singleton CounterSet instance inside this Context
     */
    CounterSet getCounterSet(String name);

    /**
     * register a Gauge for a simple metric.
     *
     * @param name name of metric
     * @param gauge gauge descriptor
     */
    void registerGauge(String name, Gauge gauge);

    /**
     * Remove a previously registered gauge.
     *
     * @param name name of metric
     */
    void unregisterGauge(String name);

    /**
     * register a GaugeSet for a group of similar metrics.
     *
     * @param name name of metric
     * @param gaugeSet set of gauge values
     */
    void registerGaugeSet(String name, GaugeSet gaugeSet);

    /**
     * Remove a previously registered GaugeSet.
     *
     * @param name name of metric
     */
    void unregisterGaugeSet(String name);

    /**
     * Get or create a Summary.
     *
     * @param name name of metric
     * @param detailLevel level of detailing
     * @return summary Instance
     */
    Summary getSummary(String name, DetailLevel detailLevel);

    /**
     * Get or create a SummarySet.
     *
     * @param name name of metric
     * @param detailLevel level of detailing
     * @return summary set Instance
     */
    SummarySet getSummarySet(String name, DetailLevel detailLevel);

}
