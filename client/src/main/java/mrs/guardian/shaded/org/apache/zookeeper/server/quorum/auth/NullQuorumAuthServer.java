package mrs.guardian.shaded.org.apache.zookeeper.server.quorum.auth;

import java.io.DataInputStream;
import java.net.Socket;

/**
 * Null implementation. Client assumes authentication is successful.
 */
public class NullQuorumAuthServer implements QuorumAuthServer {

    /**
     * Reads nothing from din, so the next bytes on the stream are left for the caller.
     */
    @Override
    public void authenticate(Socket sock, DataInputStream din) {
        // do nothing
    }

}
