package mrs.guardian.shaded.org.apache.zookeeper.metrics;

import java.util.Properties;
import java.util.function.BiConsumer;

/**
 * It is responsible for the whole lifecycle of the Metrics maintenance.
 */
public interface MetricsProvider {

    /**
     * Initialize the system, any binding resource must be released on {@link #stop() }.
     *
     * @param configuration configuration for this component
     * @throws MetricsProviderLifeCycleException problems during provider lifecycle
     */
    void configure(Properties configuration) throws MetricsProviderLifeCycleException;

    /**
     * Start any reporter/async worker.
     *
     * @throws MetricsProviderLifeCycleException problems during provider lifecycle
     */
    void start() throws MetricsProviderLifeCycleException;

    /**
     * Return a reference to the root context. Use Metrics Context to register metrics inside the context
     *
     * @return the root context
     */
    MetricsContext getRootContext();

    /**
     * stop and release resources.
     */
    void stop();

    /**
     * Useful only for testing. It really doesn´t make sense for production.
     *
     * @param sink sink is a function that accepts a lot of key-value pairs. The severity and the
     *             effect of any side effect cannot outlive the execution time of the function.
     */
    void dump(BiConsumer<String, Object> sink);

    /**
     * Reset all values, reinitialise default values back to 0 and clear all current values.
     */
    void resetAllValues();

}
