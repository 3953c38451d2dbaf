/*
 * Admin server whose start, shutdown and server-setting methods all do nothing and never throw.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.admin;

import mrs.guardian.shaded.org.apache.zookeeper.server.ZooKeeperServer;

public class DummyAdminServer implements AdminServer {

    @Override
    public void start() throws AdminServerException {
    }

    @Override
    public void shutdown() throws AdminServerException {
    }

    @Override
    public void setZooKeeperServer(ZooKeeperServer zkServer) {
    }

}
