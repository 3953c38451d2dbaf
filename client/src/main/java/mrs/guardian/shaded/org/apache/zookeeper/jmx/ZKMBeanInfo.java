package mrs.guardian.shaded.org.apache.zookeeper.jmx;

/**
 * Zookeeper Management Bean Information.
 * <p>
 * This interface is implemented by all ZooKeeper MBeans. It provides
 * meta information that can be used by managing applications to correctly
 * display ZooKeeper MBeans, without restricting the MBeans to a specific
 * management interface.
 */
public interface ZKMBeanInfo {

    /**
     * Identifier of MBean which must be unique among peers registered
     * under the same parent.
     */
    public String getName();

    /**
     * Return true if this MBean should not be registered with the MBeanServer.
     */
    public boolean isHidden();

}
