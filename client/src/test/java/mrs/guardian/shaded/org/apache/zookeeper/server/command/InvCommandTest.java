/*
 * Checks that the inv command, run against a mocked connection, writes "Invalid client" and a
 * newline, followed by the platform line separator.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import java.io.PrintWriter;
import java.io.StringWriter;

import mrs.guardian.shaded.org.apache.zookeeper.server.ServerCnxn;

import org.junit.jupiter.api.Test;

/**
 * The inv four-letter command.
 */
class InvCommandTest {

    @Test
    void answersInvalidClient() {
        StringWriter out = new StringWriter();
        new InvCommand(new PrintWriter(out), mock(ServerCnxn.class)).start();
        assertEquals("Invalid client\n" + System.lineSeparator(), out.toString());
    }
}
