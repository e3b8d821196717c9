/*
 * Reopens and closes the server's disk safes, driven by the DiskSafePointer records in the
 * database. start loads every pointer, opens the metadata of those flagged open through
 * DiskSafeManager, saves the pointer and hands the metadata back. shutdown closes the metadata of
 * each open pointer. A failure on one safe is logged and the loop moves on to the rest.
 */
package com.dalralin;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

import java.io.File;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;
import mazz.i18n.annotation.I18NResourceBundle;

@I18NResourceBundle(baseName = "messages", defaultLocale = "en")
public class DiskSafeWrapper implements Wrapper {
    /**
     * Created eagerly when the class loads, so getInstance returns the same object with no check.
     */
    private static final DiskSafeWrapper instance = new DiskSafeWrapper();
    private static final String NAME = "Disk Safe Service";
    private static final Logger logger = LoggerFactory.getLogger(DiskSafeWrapper.class);
    private Boolean started = false;
    @I18NMessage("Could not open disk safe metadata at path {0}")
    public static final String COULD_NOT_OPEN_DISK_SAFE_METADATA_AT_PATH = "Errors.Main.could-not-open-disk-safe-metadata-at-path";
    @I18NMessage("Opening disk safe metadata at path {0}")
    public static final String OPENING_DISK_SAFE_METADATA_AT_PATH = "Messages.Main.opening-disk-safe-metadata-at-path";
    @I18NMessage("Opening disk safes")
    public static final String OPENING_DISK_SAFES = "Messages.Main.opening-disk-safes";
    @I18NMessage("Could not close disk safe metadata at path {0}")
    public static final String COULD_NOT_CLOSE_DISK_SAFE_METADATA_AT_PATH = "Errors.Main.could-not-close-disk-safe-metadata-at-path";
    @I18NMessage("Closing disk safe metadata at path {0}")
    public static final String CLOSING_DISK_SAFE_METADATA_AT_PATH = "Messages.Main.closing-disk-safe-metadata-at-path";
    @I18NMessage("Closing disk safes")
    public static final String CLOSING_DISK_SAFES = "Messages.Main.closing-disk-safes";

    private DiskSafeWrapper() {

    }

    public static DiskSafeWrapper getInstance() {
        return instance;
    }

    @Override
    public String getName() {
        return NAME;
    }


    @Override
    public Boolean isStarted() {
        return started;
    }

    @Override
    public void shutdown() throws ShutdownException {
        logger.info(CLOSING_DISK_SAFES);
        // Loads every pointer and filters by the open flag in the loop; pointers that are not open
        // are skipped without a log line.
        List<DiskSafePointer> diskSafeList = EntityManagerFacade.findAll(DiskSafePointer.class);

        DiskSafeManager diskSafeManager = DiskSafeManager.getInstance();
        for (DiskSafePointer diskSafePointer : diskSafeList) {
            if (diskSafePointer.isOpen()) {
                try {
                    logger.info(CLOSING_DISK_SAFE_METADATA_AT_PATH, diskSafePointer.getFullDiskSafePath());
                    // Closing is keyed by the disk safe file. Only MetaDataException is caught and
                    // logged with the safe's path; any other exception ends the loop and leaves
                    // started unchanged.
                    diskSafeManager.closeDiskSafe(diskSafePointer.getDiskSafeFile());
                } catch (MetaDataException e) {
                    logger.error(e, COULD_NOT_CLOSE_DISK_SAFE_METADATA_AT_PATH, diskSafePointer.getFullDiskSafePath());
                }
            }
        }
        started = false;
    }

    @Override
    public void start() throws StartupException {
        logger.info(OPENING_DISK_SAFES);
        List<DiskSafePointer> diskSafeList = EntityManagerFacade.findAll(DiskSafePointer.class);

        DiskSafeManager diskSafeManager = DiskSafeManager.getInstance();
        for (DiskSafePointer diskSafePointer : diskSafeList) {
            // Only pointers already recorded as open are reopened; the others stay closed.
            if (diskSafePointer.getOpen()) {
                // Kept in a local so the finally block returns the metadata under the same file it
                // was opened with.
                File diskSafeFile = diskSafePointer.getDiskSafeFile();
                DiskSafeMetaData metaData = null;
                try {
                    logger.info(OPENING_DISK_SAFE_METADATA_AT_PATH, diskSafePointer.getFullDiskSafePath());
                    metaData = diskSafeManager.openDiskSafe(diskSafePointer.getDiskSafeFile());

                    // Make sure the pointer records it's open.
                    diskSafePointer.setOpen(true);
                    EntityManagerFacade.merge(diskSafePointer);
                } catch (MetaDataException e) {
                    // MetaDataException carries its own message key and arguments, so the log
                    // shows its specific reason instead of the generic open failure; the cast
                    // passes the arguments as varargs, not as one object.
                    logger.error(e, e.getMsgKey(), (Object[])e.getVarArgs());
                } catch (Throwable t) {
                    logger.error(t, COULD_NOT_OPEN_DISK_SAFE_METADATA_AT_PATH, diskSafePointer.getFullDiskSafePath());
                } finally {
                    // metaData is non-null only once openDiskSafe has returned, so it is handed
                    // back even when the merge above then failed; if opening failed there is
                    // nothing to return.
                    if (metaData != null) {
                        diskSafeManager.returnDiskSafe(diskSafeFile, metaData);
                    }
                }
            }
        }
        started = true;
    }
}
