package mrs.guardian.shaded.org.apache.zookeeper.server.whitelist;

import io.netty.channel.Channel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import mrs.guardian.shaded.org.apache.zookeeper.common.IOUtils;
import mrs.guardian.shaded.org.apache.zookeeper.common.NetUtils;
import mrs.guardian.shaded.org.apache.zookeeper.common.whitelist.PortRange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a connection white list from the file named by a system property and answers lookups
 * against it; when the property is unset or blank, every lookup returns false.
 */
public class CnxnWhiteListService {
    public static final String ZOOKEEPER_CNXN_WHITELIST_FILE_PATH = "zookeeper.connection.whitelist.file.path";
    public static final String ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL = "zookeeper.connection.whitelist.refresh.interval";
    public static final long ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL_DEFAULT = 0;

    private static final Logger LOG = LoggerFactory.getLogger(CnxnWhiteListService.class);

    private String whiteListFilePath;
    private File whiteListFile;
    private CnxnWhiteList cnxnWhiteList;
    private ScheduledExecutorService scheduler;

    private boolean isEnabled;

    public CnxnWhiteListService() {
        initCnxnWhiteListService();
    }

    /**
     * Provides the default implementation of a white list service.
     * This service is disabled by default, but provides linkage
     * from accepting sockets such that a whitelist can be enabled.
     *
     * Presently service is only enabled if a whitelist filepath is
     * specified as a system property.
     */
    private void initCnxnWhiteListService() {
        String whiteListProp = System.getProperty(ZOOKEEPER_CNXN_WHITELIST_FILE_PATH);
        String msg = "Connection white list file update check service will not start.";

        // Read before the path check so that an interval set without a path can be logged at warn
        // level.
        long refreshInterval = getRefreshInterval();
        if (null != whiteListProp) {
        	LOG.info("connection.whitelist.file.path configured value is '{}'.", whiteListProp);
            // Trimmed after logging, so the log shows the raw configured value.
            whiteListProp = whiteListProp.trim();

            if (0 == whiteListProp.length()) {
            	LOG.info("connection.whitelist.file.path configured value is empty. {}", msg);
                return;
            }

            // Loads the file once here; unless the interval is above zero, the file is not checked
            // for changes again.
            startService(whiteListProp);
            if (refreshInterval > 0) {
            	LOG.info("Scheduling the connection white list file update check service.");
                scheduleWhiteListUpdate(refreshInterval);
            } else {
            	LOG.info(msg);
            }

        } else {
            if (refreshInterval > 0)
                LOG.warn("connection.whitelist.file.path is not configured. {}", msg);
            else
            	LOG.info("connection.whitelist.file.path is not configured. {}", msg);
        }

    }

    /**
     * Start white list file base service.
     */
    private void startService(String filePath) {
        whiteListFilePath = filePath;
        whiteListFile = new File(filePath);
        cnxnWhiteList = new CnxnWhiteList();
        refreshWhiteList();
        // Set after the first load, so lookups only start once the loaded entries are in place. A
        // missing file still enables the service with an empty list, which rejects everyone.
        isEnabled = true;

    }

    /**
     * Get the refresh interval for reloading the white list, the interval is in
     * milliseconds.
     *
     * @return the interval in milliseconds
     */
    private long getRefreshInterval() {
        String refreshIntervalProp = System.getProperty(ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL);
        if (null != refreshIntervalProp) {
        	LOG.info("{} configured value is {}.", "connection.whitelist.refresh.interval", refreshIntervalProp);
            try {
                // A zero or negative value is returned as is; the caller schedules reloads only
                // for values above zero.
                return Long.parseLong(refreshIntervalProp.trim());
            } catch (NumberFormatException e) {
            	LOG.error("{} configured value '{}' can not be parsed to long, using default value {}.", "connection.whitelist.refresh.interval", refreshIntervalProp, ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL_DEFAULT);
                return ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL_DEFAULT;
            }

        }
        LOG.info("connection.whitelist.refresh.interval is not configured.");
        return ZOOKEEPER_CNXN_WHITELIST_REFRESH_INTERVAL_DEFAULT;
    }

    /**
     * Lookup service for the white list address for the input ip address and
     * return the status of the search.
     *
     * @param socket
     *            Instance of the socket
     *
     * @return Returns the status of whitelist ip address for the input socket
     */
    public boolean isWhiteListAddress(Socket socket) {
        // When the service is disabled, every socket is reported as not white listed.
        if (isEnabled)
            return isWhiteListAddress(socket.getInetAddress().getHostAddress(), socket.getPort());
        return false;
    }

    /**
     * Lookup service for the white list address for the input ip address and
     * return the status of the search.
     *
     * @param channel
     *            Instance of the socket
     *
     * @return Returns the status of whitelist ip address for the given channel
     */
    public boolean isWhiteListAddress(Channel channel) {
        if (isEnabled) {
            InetSocketAddress remoteAddress = CnxnWhiteListUtil.getRemoteAddress(channel);
            InetAddress address;
            // A channel with no remote address, or one with an unresolved address, is rejected.
            if (remoteAddress != null && (address = remoteAddress.getAddress()) != null)
                return isWhiteListAddress(address.getHostAddress(), remoteAddress.getPort());
            LOG.error("Failed to get the local address");
        }
        return false;
    }

    /**
     * Reloading the white list.
     */
    public void refreshWhiteList() {
        // A missing or unreadable file yields no lines, which empties the list on this refresh.
        List<String> lines = readWhiteListFile();

        LOG.info("Total number of configured white list entries are {}", lines.size());

        // Built in a new list and installed by one assignment, so lookups see either the old list
        // or the complete new one.
        List<CnxnWhiteListEntry> entries = new ArrayList<>();

        for (String line : lines) {
            try {
                // An invalid line is logged and dropped; the remaining lines still load.
                entries.add(parseWhiteListEntry(line));
            } catch (IllegalArgumentException ie) {
                LOG.warn("Ignored invalid white list entry {}, Error:{}", line, ie.getMessage());
            }
        }
        LOG.info("Total number of valid white list entries are {}", entries.size());
        cnxnWhiteList.setWhiteListEntries(entries);
    }

    /**
     * Parse the line and returns CnxnWhiteListEntry for the same. line is
     * either a host address or IPV6 with port range, two pieces of info are
     * separated by a ":".
     *
     * @return CnxnWhiteListEntry whitelist entry
     */
    private CnxnWhiteListEntry parseWhiteListEntry(String line) {
        // check if line is only host wich mean port range not defined.
        String[] strs = NetUtils.getIPV6HostAndPort(line);
        if (strs.length == 0) {
            // Its not IPv6, so use the old port.
            int i = line.indexOf(':');
            if (-1 == i) {
                return new CnxnWhiteListEntry(getIP(line));
            } else {
                String portRange = line.substring(i + 1);
                PortRange pr = CnxnWhiteListUtil.getPortRange(portRange);
                // The host is the text before the first colon; everything after it, which may
                // contain one more colon, is the port range.
                return new CnxnWhiteListEntry(getIP(line.split(":")[0]), pr);
            }
        } else if (strs.length == 1) {
            // IPv6 with no port
            return new CnxnWhiteListEntry(getIP(strs[0]));
        } else {
            PortRange pr = CnxnWhiteListUtil.getPortRange(strs[1]);
            return new CnxnWhiteListEntry(getIP(strs[0]), pr);
        }
    }

    private String getIP(String host) {
        try {
            // Hostnames are resolved only when the file is loaded, so later DNS changes take
            // effect only on the next refresh.
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            LOG.error("unknown host {}", host, e);
            // Rethrown as IllegalArgumentException so refreshWhiteList skips only this line.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Schedule the periodic white list update service.
     *
     * @param intervalInMilliSecond
     *            white list file update check interval in milliseconds.
     */
    protected void scheduleWhiteListUpdate(long intervalInMilliSecond) {
        scheduler = Executors.newSingleThreadScheduledExecutor(new WhiteListFileUpdateCheckerThreadFactory());

        WhiteListFileUpdateChecker fileUpdateListener = new WhiteListFileUpdateChecker(this);

        // Fixed delay: each check starts one interval after the previous one ends, so slow reloads
        // never overlap. The first check waits one full interval.
        scheduler.scheduleWithFixedDelay(fileUpdateListener, intervalInMilliSecond, intervalInMilliSecond, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        if (null != scheduler) {
            // Interrupts a running check; the list stays as last loaded.
            scheduler.shutdownNow();
        }
    }

    static class WhiteListFileUpdateCheckerThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("WhiteListFileUpdateChecker");
            // Daemon, so the checker thread does not keep the JVM running.
            t.setDaemon(true);
            return t;
        }
    }

    private List<String> readWhiteListFile() {
        List<String> lines = new ArrayList<String>();
        if (whiteListFile.exists()) {
            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(new FileReader(whiteListFile));
                String line = bufferedReader.readLine();
                while (null != line) {
                    // Surrounding whitespace is stripped and blank lines are skipped; every other
                    // line is treated as an entry.
                    line = line.trim();
                    if (line.length() != 0) {
                        lines.add(line);
                    }
                    line = bufferedReader.readLine();
                }
                return lines;
            } catch (IOException e) {
            	LOG.error("Failed to read white list file, configured absolute path is '{}'", whiteListFilePath, e);
                return lines;
            } finally
            {
                // Closes the reader on both the normal path and the error path.
                IOUtils.closeStream(bufferedReader);
            }
        } 
        LOG.info("White list file does not exist, configured absolute path is '{}'", whiteListFilePath);
        return lines;
    }

    /**
     * Lookup service for the white list address for the input ip address and
     * corresponding port.
     *
     * @Input parameters
     *        ip address and port
     *
     * @return Returns the status of whitelist ip for the input
     */
    public boolean isWhiteListAddress(String ip, int port) {
        if (isEnabled) {
            return cnxnWhiteList.isWhiteListAddress(ip, port);
        }
        return false;
    }

    /**
     * get the connection white list.
     *
     * @return get the white list instance which host the white list information.
     */
    public CnxnWhiteList getCnxnWhiteList() {
        return cnxnWhiteList;
    }

    /**
     * get white list file.
     *
     * @return get the white list file.
     */
    public File getWhiteListFile() {
        return whiteListFile;
    }

}
