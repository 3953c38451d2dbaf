/*
 * Four-letter command that answers the client with an invalid-client message.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.command;

import java.io.PrintWriter;

import mrs.guardian.shaded.org.apache.zookeeper.server.ServerCnxn;

public class InvCommand extends AbstractFourLetterCommand {

    public InvCommand(PrintWriter pw, ServerCnxn serverCnxn) {
        super(pw, serverCnxn);

    }

    @Override
    public void commandRun() {
        // The embedded newline plus println's own line end leave a blank line after the text.
        pw.println("Invalid client\n");

    }

}
