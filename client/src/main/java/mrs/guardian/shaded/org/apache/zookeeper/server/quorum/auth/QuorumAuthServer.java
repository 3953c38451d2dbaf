package mrs.guardian.shaded.org.apache.zookeeper.server.quorum.auth;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Interface for quorum server authentication mechanism.
 */
public interface QuorumAuthServer {

    /**
     * Implementation of this method should authenticate the learner. It could
     * be with out-of-box quorum authentication mechanism Digest-MD5 or from
     * quorum protocol based authentication(SASL, DIGEST-MD5) or it can be
     * custom mechanism.
     * 
     * @param sock
     *            quorum connection end socket
     * 
     * @param din
     *            DataInputStream for the sock
     */
    public void authenticate(Socket sock, DataInputStream din)
            throws IOException;

}
