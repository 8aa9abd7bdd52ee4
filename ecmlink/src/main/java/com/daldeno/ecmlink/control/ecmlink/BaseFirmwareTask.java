/*
 * Shared base for ECMLink reflash tasks, which also reports progress to a ProgressTaskMonitor
 * through the ProgressTask getters. initializeProgress creates the monitor, and enterReflashMode
 * puts the device in reflash mode and works out the active and inactive banks and their block and
 * sector starts. fillCRCArray and copyUnchangedBlocks read CRCs and copy blocks into the inactive
 * bank, and rebootAndReconnect reboots into rebootBank and checks the device came back on it. The
 * progress fields and stopRequested are shared between the working code and the monitor, and stop
 * only sets a flag that the loops check between steps.
 */
package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkFlashOps;
import com.daldeno.ecmlink.device.ecmlink.exception.DeviceReflashConfigException;
import com.daldeno.ecmlink.device.exception.DeviceInvalidStateException;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.ProgressTask;
import com.daldeno.ecmlink.util.ui.ProgressTaskMonitor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class BaseFirmwareTask implements ProgressTask {

    /**
     * enterReflashMode sets progress to 48 on success. The retry loop starts at 8 and adds 2 per
     * attempt, so 20 attempts also reach 48. A reboot adds 32 in two halves.
     */
    protected static final int PROGRESS_ENTERED_REFLASH_MODE = 48;
    protected static final int PROGRESS_REBOOT = 32;
    protected static final int PROGRESS_RECONNECT = 16;

    protected static final String PROGRESS_MESSAGE = "Reprogramming ECMLink device";
    protected static final String STATUS_REQUESTING_MODE = "Establishing connection";
    protected static final String STATUS_SAVING_CONFIG = "Storing configuration data first";
    protected static final String STATUS_REBOOTING = "Rebooting ECU";
    protected static final String STATUS_RECONNECTING = "Reconnecting and testing";

    protected final MainModel mainModel = MainModel.getInstance();
    protected final ECMLinkDeviceManager deviceManager;
    protected final ECMLinkFlashOps flashOps;

    protected ProgressTaskMonitor monitor;

    protected int activeBank;
    protected int inactiveBank;
    /**
     * enterReflashMode sets this to activeBank. rebootAndReconnect reboots into it, and
     * tryReconnect requires the device to report this bank.
     */
    protected int rebootBank;

    /**
     * These fields are valid only after enterReflashMode. Bank 1 gives block 256 and sector 16,
     * and bank 0 gives 0 for both.
     */
    protected int blockAddr_activeBankStart;
    protected int blockAddr_inactiveBankStart;

    protected int sectorAddr_activeBankStart;
    protected int sectorAddr_inactiveBankStart;

    protected String progressStatusText = "";
    protected int currentProgress = 0;
    protected int totalProgress = 100;
    protected boolean taskDone;
    protected boolean stopRequested;

    private static final Logger logger = Logger.getLogger(BaseFirmwareTask.class.getName());

    protected BaseFirmwareTask(ECMLinkDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
        this.flashOps = this.deviceManager.getFlashOps();
    }

    protected int getDefaultProgressAmount() {
        return 12 * 8;
    }

    protected void initializeProgress() throws IOException {
        progressStatusText = STATUS_REQUESTING_MODE;
        currentProgress = 0;
        try {
            // The two checked exceptions from creating the monitor are turned into IOException, so
            // callers only deal with I/O and device exceptions.
            monitor = ProgressTaskMonitor.createProgressTaskMonitor(MainModel.getDefaultParentFrame(), this);
        } catch (InterruptedException e) {
            throw new IOException("Internal error: exception raised while creating progress monitor.");
        } catch (InvocationTargetException e) {
            throw new IOException("Internal error: exception raised while creating progress monitor.");
        }
        monitor.setMillisToDecideToPopup(300);
        monitor.setMillisToPopup(300);
    }

    protected void enterReflashMode() throws IOException, DeviceException {
        // establishing connection
        // save configuration

        try {
            logger.fine("Requesting reflash mode");
            // Only the low bit of the reply is kept, which gives bank 0 or 1.
            activeBank = flashOps.requestReflashMode() & 1;
        } catch (DeviceReflashConfigException e) {
            // try to save config and retry a few times

            logger.fine("Saving configuration data first");
            progressStatusText = STATUS_SAVING_CONFIG;
            boolean success = false;
            currentProgress = 8;
            try {
                // Makes up to 20 retries 500 ms apart while the device reports
                // DeviceReflashConfigException. Any other exception, including an interrupt, ends
                // the retries silently and leaves the decision to the final attempt below.
                for (int tries = 0; !success && tries < 20; tries++) {
                    Thread.sleep(500);
                    try {
                        currentProgress += 2;
                        activeBank = flashOps.requestReflashMode() & 1;
                        success = true;
                    } catch (DeviceReflashConfigException e1) {
                        // continue trying ...
                    }
                }
            } catch (Exception e1) {
            }

            if (!success) {
                // final attempt; any failure propagates to the caller
                activeBank = flashOps.requestReflashMode() & 1;
            }
        }

        // XOR with 1 selects the other bank, so 0 becomes 1 and 1 becomes 0.
        inactiveBank = activeBank ^ 1;
        blockAddr_activeBankStart = activeBank * 256;
        blockAddr_inactiveBankStart = inactiveBank * 256;

        sectorAddr_activeBankStart = activeBank * 16;
        sectorAddr_inactiveBankStart = inactiveBank * 16;

        rebootBank = activeBank;
        logger.fine("Active bank " + activeBank + ", flash bank " + inactiveBank);

        currentProgress = PROGRESS_ENTERED_REFLASH_MODE;
    }

    protected void rebootAndReconnect(boolean modified) throws IOException, DeviceException {
        progressStatusText = STATUS_REBOOTING;
        logger.fine("Requesting ECU reboot, reboot bank = " + rebootBank);
        flashOps.flashReboot(rebootBank, modified);
        currentProgress += PROGRESS_REBOOT / 2;

        // The reboot's 32 progress units are split around this 400 ms pause.
        safeSleep(400);
        currentProgress += PROGRESS_REBOOT / 2;

        progressStatusText = STATUS_RECONNECTING;
        logger.fine("Attempting to reconnect");
        boolean success = false;
        // Tries to reconnect twice, 500 ms apart. If the second try also fails, the first
        // exception is rethrown, and finally clears the local cache keys. The config save below is
        // reached only after a successful reconnect.
        try {
            tryReconnect();
            success = true;
        } catch (DeviceException e) {
            safeSleep(500);
            try {
                tryReconnect();
                success = true;
            } catch (Throwable tt) {
                throw e;
            }
        } catch (IOException e) {
            safeSleep(500);
            try {
                tryReconnect();
                success = true;
            } catch (Throwable tt) {
                throw e;
            }
        } finally {
            if (!success) {
                flashOps.clearLocalCacheKeys();
            }
        }

        flashOps.requestConfigSave();
    }

    private static void safeSleep(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ee) {
        }
    }

    private void tryReconnect() throws IOException, DeviceException {
        deviceManager.setConnected(true);
        // A bank of -1 skips the check. Any other bank that differs from rebootBank is treated as
        // a failed reboot.
        if (deviceManager.getConnectedBank() != -1) {
            if (deviceManager.getConnectedBank() != rebootBank) {
                throw new DeviceInvalidStateException("Reboot failed!  Your changes were not saved.");
            }
            logger.fine("Rebooted to bank " + deviceManager.getConnectedBank());
        }
    }

    /**
     * Reads 16 segments starting at segAddr and copies the 16 CRC values from each into crcArray
     * at seg * 16, so crcArray needs 256 entries. Progress rises by progressAmount / 16 per
     * segment, for example 96 / 16 = 6. A stop request leaves the remaining entries unfilled.
     */
    protected void fillCRCArray(int segAddr, int[] crcArray, int progressAmount) throws IOException, DeviceException {
        for (int seg = 0; seg < 16 && !stopRequested; seg++) {
            int[] crcData = flashOps.getCRCBlocks(segAddr + seg);
            System.arraycopy(crcData, 0, crcArray, seg * 16, 16);

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Read address data for segment 0x" + XFormatter.toHex4(segAddr + seg));
                for (int blk = 0; blk < crcData.length; blk++) {
                    // The logged offset is relative to the bank: segment * 4096 plus block * 256.
                    logger.fine(" CRC for 0x" + XFormatter.toHex4(seg * 4096 + blk * 256) + " = 0x" + XFormatter.toHex4(crcData[blk]));
                }
            }
            currentProgress += progressAmount / 16;
        }
    }

    /**
     * Scans a 64-entry mask and merges each run of true entries into one copy call with the run's
     * start and length. The extra pass at b = 64 closes a run that reaches the end. For example,
     * true at 3 to 5 and at 10 copies (offset + 3, 3) and then (offset + 10, 1). A stop request is
     * honoured only after a copy finishes.
     */
    void copyUnchangedBlocks(boolean[] blkMask, int sectorBlkOffset) throws IOException, DeviceException {
        int countStart = -1;
        for (int b = 0; b < 65; b++) {
            if (b < 64 && blkMask[b]) {
                // leading counter?
                if (countStart == -1) {
                    countStart = b;
                }
            } else {
                // trailing or none
                if (countStart != -1) {
                    flashOps.copyToInactiveBlock(sectorBlkOffset + countStart, b - countStart);
                    if (stopRequested) {
                        // fall out if requested
                        break;
                    }
                    countStart = -1;
                }
            }
        }
    }

    /*
        ProgressTask methods
    */
    public int getProgress() {
        return currentProgress;
    }

    public String getNote() {
        return progressStatusText;
    }

    public int getMinimumProgress() {
        return 0;
    }

    public String getMessage() {
        return PROGRESS_MESSAGE;
    }

    public int getMaximumProgress() {
        return totalProgress;
    }

    public boolean isDone() {
        return taskDone;
    }

    /**
     * Only sets the flag. fillCRCArray and copyUnchangedBlocks check it between segments or copies
     * and stop early.
     */
    public void stop() {
        stopRequested = true;
    }
}
