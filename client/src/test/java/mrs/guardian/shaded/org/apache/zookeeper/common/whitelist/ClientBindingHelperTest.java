/*
 * Tests ClientBindingHelper as built from ZKClientConfig properties. A bind address plus a
 * start:end port range make the helper bind a socket to that address and the range's first port,
 * after which its port provider steps through the range and wraps. A range whose end is below its
 * start is dropped.
 */
package mrs.guardian.shaded.org.apache.zookeeper.common.whitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import mrs.guardian.shaded.org.apache.zookeeper.client.ZKClientConfig;

import org.junit.jupiter.api.Test;

/**
 * Client bind address and port range.
 */
class ClientBindingHelperTest {

    @Test
    void socketsAreBoundToTheConfiguredAddressAndPortsInTurn() throws Exception {
        int port;
        // The OS reports this port as free, and the socket is closed so the helper can bind it.
        // Only this first port is really bound; port+1 and port+2 are just handed out.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ZKClientConfig config = new ZKClientConfig();
        config.setProperty("zookeeper.client.bind.address", "127.0.0.1");
        config.setProperty("zookeeper.client.bind.port.range", port + ":" + (port + 2));
        ClientBindingHelper helper = new ClientBindingHelper(config);
        try (Socket socket = new Socket()) {
            helper.bind(socket);
            assertEquals(InetAddress.getByName("127.0.0.1"), socket.getLocalAddress());
            assertEquals(port, socket.getLocalPort());
        }
        ClientBindPortProvider ports = helper.getBindPortProvider();
        // After the bind, the current port is the range's first port; getPort then gives port+1,
        // port+2 and wraps back to port past the inclusive end.
        assertEquals(port, ports.getCurrentPort());
        assertEquals(port + 1, ports.getPort());
        assertEquals(port + 2, ports.getPort());
        assertEquals(port, ports.getPort());
    }

    @Test
    void malformedRangeIsIgnoredAndNothingSetBindsNothing() throws Exception {
        ZKClientConfig config = new ZKClientConfig();
        config.setProperty("zookeeper.client.bind.port.range", "5000:4000");
        ClientBindingHelper helper = new ClientBindingHelper(config);
        // The reversed range 5000:4000 is rejected, so no port provider exists, and with no bind
        // address set there is no address either.
        assertNull(helper.getBindPortProvider());
        assertNull(helper.getClientBindAddress());

        config.setProperty("zookeeper.client.bind.port.range", "5000:5001");
        // With a valid range but still no bind address, the helper's address is the wildcard (any
        // local) address.
        assertTrue(new ClientBindingHelper(config).getClientBindAddress().isAnyLocalAddress());
    }
}
