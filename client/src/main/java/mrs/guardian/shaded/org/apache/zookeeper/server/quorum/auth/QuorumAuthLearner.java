package mrs.guardian.shaded.org.apache.zookeeper.server.quorum.auth;

import java.io.IOException;
import java.net.Socket;

/**
 * Interface for quorum learner authentication mechanism.
 */
public interface QuorumAuthLearner {

    /**
     * Implementation of this method should connect to peer and perform
     * authentication. It could be with out-of-box quorum authentication
     * mechanism Digest-MD5 or from quorum protocol based authentication(SASL,
     * DIGEST-MD5) or it can be custom mechanism.
     * 
     * @param sock
     *            quorum connection end socket
     * 
     * @param hostname
     *            myid host name
     */
    public void authenticate(Socket sock, String hostname) throws IOException;

}
