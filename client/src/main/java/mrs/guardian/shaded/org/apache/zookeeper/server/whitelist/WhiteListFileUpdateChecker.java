/*
 * Polls the white list file's modification time on each scheduled run and asks
 * CnxnWhiteListService to reload the list whenever that time differs from the last one seen.
 */
package mrs.guardian.shaded.org.apache.zookeeper.server.whitelist;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service is responsible for checking white list file update.
 */
class WhiteListFileUpdateChecker implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(WhiteListFileUpdateChecker.class);
    private long lastModifiedTime;
    private final CnxnWhiteListService service;

    public WhiteListFileUpdateChecker(CnxnWhiteListService cnxnWhiteListService) {
        this.service = cnxnWhiteListService;
        initLastModifiedTime();
    }

    /**
     * Recording the time at construction stops the first run from reloading a file that
     * startService has already read.
     */
    private void initLastModifiedTime() {
        if (service.getWhiteListFile().exists()) {
            lastModifiedTime = service.getWhiteListFile().lastModified();
        }
    }

    @Override
    public void run() {
    	LOG.debug("Checking white list file update.");

        // A missing file counts as time 0, so deleting the file triggers one reload to an empty
        // list.
        long modifiedTime = 0;
        File whiteListFile = service.getWhiteListFile();
        if (whiteListFile.exists()) {
            modifiedTime = whiteListFile.lastModified();
        }

        if (modifiedTime != lastModifiedTime) {
            service.refreshWhiteList();
        }
        lastModifiedTime = modifiedTime;
    }

}
