/*
 * Writes a command response to a writer and reports the content type of that output.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.admin;

import java.io.PrintWriter;

public interface CommandOutputter {
    public String getContentType();

    public void output(CommandResponse response, PrintWriter pw);
}
