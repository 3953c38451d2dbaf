/*
 * Prints one fixed version line to standard output; it reads none of the constants it inherits.
 */
package mrs.guardian.shaded.org.apache.zookeeper.version;

public class VersionInfoMain implements Info {
    public static void main(String[] args) {
        System.out.println("Apache ZooKeeper, version 3.8.1-h0.cbu.mrs.351.r22 2025-03-27 21:53 GMT+08:00");
    }
}
