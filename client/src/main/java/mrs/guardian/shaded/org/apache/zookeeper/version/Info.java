/*
 * Constant build metadata (version numbers, qualifier, revision and build time) shared through an
 * interface that implementers inherit.
 */
package mrs.guardian.shaded.org.apache.zookeeper.version;

public interface Info {
    int MAJOR = 3;
    int MINOR = 8;
    int MICRO = 1;
    /**
     * QUALIFIER becomes null when the literal is empty, so readers must handle a null qualifier.
     */
    String QUALIFIER =  "h0.cbu.mrs.351.r22".isEmpty() ? null : "h0.cbu.mrs.351.r22";
    int REVISION = -1;
    String REVISION_HASH = "4fbcc052534a907a0a46e8666e85464c53f57f2e-dirty";
    String BUILD_DATE = "2025-03-27 21:53 GMT+08:00";
}
