package mrs.guardian.shaded.org.apache.zookeeper.server.quorum.auth;

import java.net.Socket;

/**
 * Null implementation. Server assumes authentication is successful.
 */
public class NullQuorumAuthLearner implements QuorumAuthLearner {

    /**
     * Returns without reading from or writing to the socket, so the learner goes on as if the peer
     * had accepted it.
     */
    @Override
    public void authenticate(Socket sock, String hostname) {
        // do nothing
    }

}
