/*
 * Registers the ECMLink UI actions with the jgoodies ActionManager and routes each triggered
 * action to its handler. activate() registers one DispatchingAction per id, once; when fired, that
 * action wraps its current id in a foxtrot Task handed to MainActions.handleMainFrameTask, and the
 * task's run() calls dispatchActionEvent, an if/else chain that picks the handler. The connect
 * button uses a single shared action whose id and resources setConnectedState swaps between
 * connect and disconnect. Because of this, getConnectAction must have cached it before
 * setConnectedState is called. Memory dump and reflash stress run as ProgressTask inner classes
 * that talk to the device manager and report progress through getters given to a
 * ProgressTaskMonitor.
 */
package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkFlashOps;
import com.daldeno.ecmlink.device.ecmlink.exception.DeviceReflashConfigException;
import com.daldeno.ecmlink.device.ecmlink.firmware.FirmwareUpgradeRequest;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ActivateableInterface;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.OptionalMessageDialog;
import com.daldeno.ecmlink.util.ui.ProgressTask;
import com.daldeno.ecmlink.util.ui.ProgressTaskMonitor;
import com.daldeno.ecmlink.view.ecmlink.ECMLinkConfigDialog;
import com.daldeno.ecmlink.view.ecmlink.ECMLinkResources;
import com.jgoodies.uif.action.ActionManager;

import foxtrot.Task;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ECMLinkActions implements ActivateableInterface {

    /**
     * Only the reflash stress task writes to this logger, to report config record differences
     * after each reflash.
     */
    private static final Logger logger = Logger.getLogger(ECMLinkActions.class.getName());


    /**
     * Action ids double as ActionManager keys and as keys for ECMLinkResources. Connect and
     * disconnect end up sharing one action object, which setConnectedState switches between them.
     */
    public static final String ECMLINK_CONNECT_ID = "ecmlinkConnect";
    public static final String ECMLINK_DISCONNECT_ID = "ecmlinkDisconnect";

    //TODO: when there is more than one live tab or type of tab, might want to open specific tabs
    public static final String ECMLINK_LIVE_SETTINGS_ID = "ecmlinkLiveSettings";
    public static final String ECMLINK_LIVE_DIRECT_ACCESS_ID = "ecmlinkLiveDirectAccess";
    public static final String ECMLINK_OFFLINE_SETTINGS_ID = "ecmlinkOfflineSettings";
    public static final String ECMLINK_OFFLINE_DIRECT_ACCESS_ID = "ecmlinkOfflineDirectAccess";
    /**
     * The short ids that are handled dispatch to the same handlers as their long counterparts.
     */
    public static final String ECMLINK_LIVE_SETTINGS_SHORT_ID = "ecmlinkLiveSettingsShort";
    public static final String ECMLINK_LIVE_DIRECT_ACCESS_SHORT_ID = "ecmlinkLiveDirectAccessShort";
    public static final String ECMLINK_OFFLINE_SETTINGS_SHORT_ID = "ecmlinkOfflineSettingsShort";
    public static final String ECMLINK_OFFLINE_DIRECT_ACCESS_SHORT_ID = "ecmlinkOfflineDirectAccessShort";

    public static final String ECMLINK_RESET_LTFT_ID = "ecmlinkResetLTFT";
    public static final String ECMLINK_MAF_ADJ_COMBFT_ID = "ecmlinkMAFAdjCombFT";
    public static final String ECMLINK_TPS_ADJ_ID = "ecmlinkTPSAdj";
    public static final String ECMLINK_VE_ADJ_SDRATIO_ID = "ecmlinkVEAdjSDRatio";
    public static final String ECMLINK_VE_ADJ_COMBFT_ID = "ecmlinkVEAdjCombFT";
    public static final String ECMLINK_WGS_ADJ_ID = "ecmlinkWGSAdj";

    public static final String ECMLINK_CONFIGURE_ID = "ecmlinkConfigure";
    public static final String ECMLINK_FIRMWARE_REQUEST_ID = "ecmlinkFirmwareRequest";
    public static final String ECMLINK_FIRMWARE_ID = "ecmlinkFirmware";
    public static final String ECMLINK_MEMORY_DUMP_ID = "ecmlinkMemoryDump";
    public static final String ECMLINK_REFLASH_STRESS_ID = "ecmlinkReflashStress";

    /**
     * Used by doFirmwareRequest to get the filename model for the prefilled request file.
     */
    final MainModel mainModel = MainModel.getInstance();
    final ECMLinkUIAdapter uiAdapter;

    /**
     * Set on the first activate() so that repeated activation does not register the actions twice.
     */
    private boolean actionsRegistered;


    /**
     * Cached by getConnectAction and mutated in place by setConnectedState. It is null until
     * getConnectAction has run.
     */
    private Action connectAction;


    /**
     * The adapter supplies the device manager, the application frame and the UI tab operations
     * used by every handler.
     */
    ECMLinkActions(ECMLinkUIAdapter uiAdapter) {
        this.uiAdapter = uiAdapter;
    }


    ///////////////////////////////////////////////////////////////////////////
    // basic action management, registration, creation
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Shortcut for {@link ActionManager#get(String)}.
     * @param id action id
     * @return the action for the provided id
     */
    public static Action getAction(String id) {
        return ActionManager.get(id);
    }

    /**
     * Delegates to ECMLinkResources, which sets the action's display properties for the given id.
     */
    public static void configureAction(Action a, String actionID) {
        ECMLinkResources.configureAction(a, actionID);
    }


    ///////////////////////////////////////////////////////////////////////////
    // action handlers
    ///////////////////////////////////////////////////////////////////////////

    private void doConnect(boolean connect) throws IOException, DeviceException {
        // Called with true for the connect id and false for the disconnect id. IO and device
        // exceptions propagate up to the background task that dispatched the action.
        uiAdapter.getAdaptedManager().setConnected(connect);
    }


    private void doConfigure() {
        ECMLinkDeviceManager mgr = uiAdapter.getAdaptedManager();
        // Opens the config dialog instance for the application frame and the currently adapted
        // manager.
        ECMLinkConfigDialog.getInstance(uiAdapter.getApplicationFrame(), mgr).open();
    }

    private void doMemoryDump() throws Exception {
        // Only V3 devices can be dumped. Any other device gets an error dialog and returns before
        // a task or output file is created.
        int deviceId = uiAdapter.getAdaptedManager().getConnectedDeviceId();
        if (!ECMLinkDeviceMap.isV3Device(deviceId)) {
            JOptionPane.showMessageDialog(MainModel.getDefaultParentFrame(), "Only supported for V3 ECUs.",
                "Memory Dump Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        MemoryDumpTask mdt = new MemoryDumpTask();
        mdt.doTask();
    }

    /**
     * Reads two address ranges from the ECU in 32-byte blocks into one buffer indexed by address,
     * then writes that buffer to memorydump.bin. bytesRead and bytesToRead feed the progress
     * getters.
     */
    private class MemoryDumpTask implements ProgressTask {

        int bytesRead = 0;
        /**
         * Replaced in doTask by the real byte count before any reading starts.
         */
        int bytesToRead = 100;
        boolean stopRequested = false;

        public void doTask() throws Exception {
            //todo: embed somewhere? add cancel button?
            ProgressTaskMonitor monitor = ProgressTaskMonitor.createProgressTaskMonitor(MainModel.getDefaultParentFrame(), this);
            // The monitor waits 300 ms before deciding whether to show a popup, so short dumps may
            // never show one.
            monitor.setMillisToDecideToPopup(300);
            monitor.setMillisToPopup(300);

            ECMLinkDeviceManager mgr = uiAdapter.getAdaptedManager();

            BufferedOutputStream bos;
            try {
                // The file goes in the default home directory. If opening it throws, the same name
                // is used in the current working directory.
                File debugFile = new File(FilenameModel.getDefaultHome(), "memorydump.bin");
                bos = new BufferedOutputStream(new FileOutputStream(debugFile));
            } catch (Exception ex) {
                bos = new BufferedOutputStream(new FileOutputStream("./memorydump.bin"));
            }

            try {
                // Default ranges: bytesToRead = (0x1c0-0x40) + (0x6be0-0x6400) = 384 + 2016 = 2400
                // bytes, and the file is 0x6be0 = 27616 bytes long. For 2G DSM devices:
                // (0x640-0x40) + (0x1be0-0x1400) = 1536 + 2016 = 3552 bytes, and the file is 7136
                // bytes. Every range length is a multiple of 32, so each block's writes stay
                // inside the buffer.
                int JUNK_START = 0x40;
                int JUNK_END = 0x1c0;
                int READ_START = 0x6400;
                int READ_END = 0x6be0;
                if (ECMLinkDeviceMap.is2GDSMDevice(mgr.getConnectedDeviceId())) {
                    JUNK_END = 0x640;
                    READ_START = 0x1400;
                    READ_END = 0x1be0;
                }
                // The buffer is sized to READ_END so device addresses index it directly. Addresses
                // never read keep the 0xff fill in the output.
                byte[] bytes = new byte[READ_END];
                Arrays.fill(bytes, (byte)0xff);

                bytesToRead = (JUNK_END - JUNK_START) + (READ_END - READ_START);
                readData(mgr, bytes, JUNK_START, JUNK_END);
                readData(mgr, bytes, READ_START, READ_END);

                bos.write(bytes, 0, READ_END);
            } finally {
                // Setting the flag in finally makes isDone true even when a read or the write
                // throws. The stream is closed on either path.
                stopRequested = true;
                bos.close();
            }
        }

        /**
         * Each readDataBlock call asks for 32 words starting at address i and copies their low
         * bytes into mem at the same address. The returned array must hold at least chunkLen
         * entries, or the copy throws.
         */
        private void readData(ECMLinkDeviceManager mgr, byte[] mem, int start, int end) throws Exception {
            int chunkLen = 32;
            for (int i = start; i < end; i += chunkLen) {
                int[] data = mgr.readDataBlock(i, chunkLen);
                //TODO: index, assert length
                for (int j = 0; j < chunkLen; j++) {
                    mem[i + j] = (byte) (data[j] & 0x000000ff);
                }
                // Progress advances by a full chunk per block. With the ranges above it ends
                // exactly at bytesToRead.
                bytesRead += chunkLen;
            }

        }

        public int getMaximumProgress() {
            return bytesToRead;
        }

        public String getMessage() {
            return "Reading data from ECU";
        }

        public int getMinimumProgress() {
            return 0;
        }

        public String getNote() {
            return null;
        }

        public int getProgress() {
            return bytesRead;
        }

        public boolean isDone() {
            // Finishes either through the flag or once every planned byte has been counted.
            return stopRequested || bytesRead >= bytesToRead;
        }

        public void stop() {
            // The flag is read by isDone.
            stopRequested = true;
        }
    }

    /**
     * Same V3-only gate as the memory dump.
     */
    private void doReflashStress() throws Exception {
        int deviceId = uiAdapter.getAdaptedManager().getConnectedDeviceId();
        if (!ECMLinkDeviceMap.isV3Device(deviceId)) {
            JOptionPane.showMessageDialog(MainModel.getDefaultParentFrame(), "Only supported for V3 ECUs.",
                "Stress Reflash Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        ReflashStressTask rst = new ReflashStressTask();
        rst.doTask();
    }

    /**
     * Repeats LOOP_TIMES cycles of: request a config save, enter reflash mode, wait for it to time
     * out, reconnect, and compare every persistent config record byte by byte against a baseline,
     * logging each difference. loopCount and note are what the progress monitor displays.
     */
    private class ReflashStressTask implements ProgressTask {

        int loopCount = 0;
        static final int LOOP_TIMES = 100;
        String note = "";
        boolean stopRequested = false;

        public void doTask() throws Exception {
            ProgressTaskMonitor monitor = ProgressTaskMonitor.createProgressTaskMonitor(MainModel.getDefaultParentFrame(), this);
            // Zero delays make the monitor consider showing its popup immediately.
            monitor.setMillisToDecideToPopup(0);
            monitor.setMillisToPopup(0);

            ECMLinkDeviceManager mgr = uiAdapter.getAdaptedManager();

            ECMLinkFlashOps ops = mgr.getFlashOps();

            // The baseline is taken once, before any cycle, from the connected device's persistent
            // records.
            Map<Integer, ConfigRecord> origRecMap = mgr.getConfigRecordSet().getPersistentRecordMapCopy();

            try {
                for (int i = 1; i <= LOOP_TIMES; i++) {
                    // Stop is only honoured at the start of a cycle. A cycle already running
                    // completes, including its sleeps and reconnect.
                    if (stopRequested) {
                        break;
                    }

                    boolean hadMismatch = false;

                    //loopCount is one-based
                    loopCount = i;
                    note = "Requesting config save for loop #" + i;
                    // The config save is requested before reflash mode, in each cycle.
                    ops.requestConfigSave();

                    boolean reflashed = false;
                    // Up to 10 attempts are made, each preceded by a 500 ms sleep.
                    // DeviceReflashConfigException is retried. Any other exception, including an
                    // interrupted sleep, lands in the empty outer catch and ends the attempts with
                    // reflashed still false.
                    try {
                        int retry = 1;
                        while(!reflashed && retry <= 10) {
                            Thread.sleep(500);
                            try {
                                note = "Reflash req #" + retry + ", loop #" + i;
                                ops.requestReflashMode();
                                reflashed = true;
                            } catch (DeviceReflashConfigException drce) {
                                //ignore, just swallow it and retry
                            }
                            retry++;
                        }
                    } catch (Exception ex) {
                    }

                    //try one last time and let it fail with exception
                    if (!reflashed) {
                        // This extra attempt is made outside any catch, so a failure here
                        // propagates out of doTask and ends the whole run.
                        ops.requestReflashMode();
                    }

                    note = "Waiting for reflash mode to time out";
                    // 4 seconds is allowed for reflash mode to time out before the device is
                    // reconnected.
                    Thread.sleep(4000);

                    note = "Reconnecting to ECU and reading config set";
                    // Disconnecting and reconnecting makes getConfigRecordSet reflect what the
                    // device holds after the save and reflash.
                    mgr.setConnected(false);
                    mgr.setConnected(true);
                    Map<Integer, ConfigRecord> newRecMap = mgr.getConfigRecordSet().getPersistentRecordMapCopy();

                    // Only ids from the baseline are checked, so records that appear only in the
                    // new map are not reported.
                    for (Integer recId : origRecMap.keySet()) {
                        String recName = ConfigRecord.getRecordDescription(mgr.getConnectedDeviceId(), recId);
                        ConfigRecord origRec = origRecMap.get(recId);
                        ConfigRecord newRec = newRecMap.get(recId);

                        if (newRec == null) {
                            logger.warning("MISSING '" + recName + "'.  WAS PRESENT IN ORIGINAL MAP.");
                            continue;
                        }

                        // Both records are serialized with putToBytes into int arrays of their own
                        // byte length, so they can be compared position by position.
                        int origLen = origRec.getByteLength();
                        int[] origBytes = new int[origLen];
                        origRec.putToBytes(origBytes, 0);

                        int newLen = newRec.getByteLength();
                        int[] newBytes = new int[newLen];
                        newRec.putToBytes(newBytes, 0);

                        // A length mismatch is logged and skipped without setting hadMismatch, and
                        // so is a missing record.
                        if (origLen != newLen) {
                            logger.warning("MISMATCH ON RECORD LENGTH FOR '" + recName + "'.  ORIGINAL WAS " + origLen + ", NEW WAS " + newLen);
                            continue;
                        }

                        // Every differing byte is logged, not just the first. For example, two
                        // differing bytes in one record give two warnings.
                        for (int j = 0; j < origLen; j++) {
                            if (origBytes[j] != newBytes[j]) {
                                logger.warning(recName + ": origBytes[" + j + "]=0x" + XFormatter.toHex2(origBytes[j])
                                    + ", newBytes[" + j + "]=0x" + XFormatter.toHex2(newBytes[j]));
                                hadMismatch = true;
                            }
                        }
                    }

                    // Only byte-level differences trigger the rebase below.
                    if (hadMismatch) {
                        //now we reset the orig record list to the newly-read values, to see what changed
                        //between attempts
                        logger.warning("RESETING ORIGINAL VALUES TO NEW VALUES FOR FUTURE ATTEMPTS");
                        origRecMap = newRecMap;
                    }

                }

            } finally {
                // Marks the task done however the loop exits: after all cycles, on stop, or on an
                // exception.
                stopRequested = true;
            }
        }

        public int getMaximumProgress() {
            // Progress tops out at LOOP_TIMES (100) while the maximum is 101. isDone's loopCount >
            // LOOP_TIMES never holds, so completion is signalled only through stopRequested.
            return LOOP_TIMES + 1;
        }

        public String getMessage() {
            return "Reflash stress";
        }

        public int getMinimumProgress() {
            return 0;
        }

        public String getNote() {
            return note;
        }

        public int getProgress() {
            return loopCount;
        }

        public boolean isDone() {
            return stopRequested || loopCount > LOOP_TIMES;
        }

        public void stop() {
            stopRequested = true;
        }

    }

    private void doReflash() throws Exception {
        //TODO: build firmware task?
        UpgradeFirmwareTask task = new UpgradeFirmwareTask(uiAdapter.getAdaptedManager());
        // The firmware upgrade task is built around the adapted manager and performs the reflash
        // itself.
        task.doReflash();
    }

    /**
     * Optionally shows an explanatory dialog that the user can cancel. It then builds a
     * FirmwareUpgradeRequest from the manager and lets the user pick a save location prefilled
     * from the device serial. Finally it writes the request file and confirms.
     */
    private void doFirmwareRequest() throws Exception {
        String msgKey = "ecmlink.firmware.request.process.msg";
        // isShowingMsg is checked first, so the intro dialog can be skipped for this key.
        if (OptionalMessageDialog.isShowingMsg(msgKey)) {
            OptionalMessageDialog dlg = new OptionalMessageDialog(
                MainModel.getDefaultParentFrame(), msgKey, ECMLinkResources.getResourceBundle());
            dlg.setDoCancel(true);
            dlg.setOkText("Continue");
            // The dialog is opened through DialogUtil.safeDispatchThreadCall instead of a direct
            // open() call. Cancellation is read only after that call returns.
            DialogUtil.safeDispatchThreadCall(dlg, "open");
            if (dlg.hasBeenCanceled()) {
                return;
            }
        }

        ECMLinkDeviceManager mgr = uiAdapter.getAdaptedManager();

        FirmwareUpgradeRequest fw = new FirmwareUpgradeRequest(mgr);

        //grab a file for you
        File prefillFile = mainModel.getFilenameModel().createNewFirmwareRequestFile("'serial" + XFormatter.toHex4(fw.serialNum) + "-'");

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile(prefillFile);
        fileChooser.addChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
        fileChooser.addChoosableFileFilter(FilenameModel.getFirmwareRequestFilter());
        fileChooser.setDialogTitle("Save Firmware Upgrade Request File");

        // The chooser helper is given the fwr extension along with the chooser and parent frame.
        File selFile = DialogUtil.invokeSaveAsChooser(fileChooser, MainModel.getDefaultParentFrame(), "fwr");

        // A null selection means the user cancelled, so nothing is written and no confirmation is
        // shown.
        if (selFile == null) {
            //save canceled
            return;
        }

        fw.write(selFile);

        JOptionPane.showMessageDialog(MainModel.getDefaultParentFrame(),
            "Your firmware request file has been saved.",
            "Firmware Request Saved",
            JOptionPane.INFORMATION_MESSAGE);

    }

    private void displayLiveConfigRecords() throws IOException, DeviceException {
        uiAdapter.displayLiveConfigRecordTab();
    }

    private void displayLiveDirectAccess() throws IOException, DeviceException {
        uiAdapter.displayLiveDirectAccessTab();
    }

    private void resetLTFT() throws IOException, DeviceException {
        uiAdapter.resetLTFT();
    }

    /**
     * An id with no handler shows an info message naming this class and the id.
     */
    private void doUnkown(String actionId) {
        //TODO: throw exception
        MainModel.showInfoMessage(this.getClass().getName() + "." + actionId);
    }

    ///////////////////////////////////////////////////////////////////////////
    // utility methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void activate() {
        if (!actionsRegistered) {
            actionsRegistered = true;

            //TODO: tooltips for actions?
            boolean enabled = true;

            // The second argument is stored as DispatchingAction.background and passed to
            // MainActions.handleMainFrameTask; it does not set the action's enabled state.
            // Disconnect and configure are the only ones registered with false.
            register(ECMLINK_CONNECT_ID, enabled);
            register(ECMLINK_DISCONNECT_ID, !enabled);
            register(ECMLINK_LIVE_SETTINGS_ID, enabled);
            register(ECMLINK_LIVE_DIRECT_ACCESS_ID, enabled);
            register(ECMLINK_LIVE_SETTINGS_SHORT_ID, enabled);
            register(ECMLINK_LIVE_DIRECT_ACCESS_SHORT_ID, enabled);
            register(ECMLINK_RESET_LTFT_ID, enabled);
            register(ECMLINK_CONFIGURE_ID, !enabled);
            register(ECMLINK_FIRMWARE_REQUEST_ID, enabled);
            register(ECMLINK_FIRMWARE_ID, enabled);
            register(ECMLINK_MEMORY_DUMP_ID, enabled);
            register(ECMLINK_REFLASH_STRESS_ID, enabled);
        }
    }

    /**
     * The action bundle passed here is where ActionManager reads the action's display properties.
     */
    private Action register(String actionID, boolean enabled) {
        return ActionManager.register(actionID,
            new DispatchingAction(actionID, enabled), ECMLinkResources.getActionBundle());
    }

    /**
     * Builds an unregistered action for the id, configured from resources like a registered one.
     * It is a separate object, so setConnectedState does not affect copies.
     */
    public Action createActionCopy(String actionID, boolean enabled) {
        DispatchingAction action = new DispatchingAction(actionID, enabled);
        ECMLinkResources.configureAction(action, actionID);
        return action;
    }

    public Action getConnectAction() {
        // Looked up lazily from ActionManager, so activate() must already have registered the
        // connect id.
        if (connectAction == null) {
            connectAction = ActionManager.get(ECMLINK_CONNECT_ID);
        }
        return connectAction;
    }

    void setConnectedState(boolean connectedState) {
        // The same button action is relabelled and re-targeted. For example,
        // setConnectedState(true) gives it the disconnect resources, and its next click dispatches
        // ECMLINK_DISCONNECT_ID.
        if (!connectedState) {
            ECMLinkResources.configureAction(connectAction, ECMLINK_CONNECT_ID);
            ((DispatchingAction)connectAction).setId(ECMLINK_CONNECT_ID);
        } else {
            ECMLinkResources.configureAction(connectAction, ECMLINK_DISCONNECT_ID);
            ((DispatchingAction)connectAction).setId(ECMLINK_DISCONNECT_ID);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // top-level dispatching of ui action calls
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Pretty much just a big switch statement routing requested action on to the real handler.
     * @param actionID the action called in the UI
     */
    void dispatchActionEvent(String actionID) throws Exception {
        // Runs inside BackgroundTask.run, so any handler exception propagates to that task.
        if (actionID.equals(ECMLINK_CONNECT_ID)) {
            doConnect(true);
        } else if (actionID.equals(ECMLINK_DISCONNECT_ID)) {
            doConnect(false);
        } else if (actionID.equals(ECMLINK_CONFIGURE_ID)) {
            doConfigure();
        } else if (actionID.equals(ECMLINK_FIRMWARE_REQUEST_ID)) {
            doFirmwareRequest();
        } else if (actionID.equals(ECMLINK_FIRMWARE_ID)) {
            doReflash();
        } else if (actionID.equals(ECMLINK_LIVE_SETTINGS_ID)
                || actionID.equals(ECMLINK_LIVE_SETTINGS_SHORT_ID)) {
            displayLiveConfigRecords();
        } else if (actionID.equals(ECMLINK_LIVE_DIRECT_ACCESS_ID)
                || actionID.equals(ECMLINK_LIVE_DIRECT_ACCESS_SHORT_ID)) {
            displayLiveDirectAccess();
        } else if (actionID.equals(ECMLINK_RESET_LTFT_ID)) {
            resetLTFT();
        } else if (actionID.equals(ECMLINK_MEMORY_DUMP_ID)) {
            doMemoryDump();
        } else if (actionID.equals(ECMLINK_REFLASH_STRESS_ID)) {
            doReflashStress();
        } else {
            doUnkown(actionID);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // helper classes
    ///////////////////////////////////////////////////////////////////////////

    private final class DispatchingAction extends AbstractAction {
        /**
         * Mutable so the shared connect action can switch between the connect and disconnect ids.
         */
        private String id;
        /**
         * Holds the constructor's enabled argument and is passed as the flag to
         * MainActions.handleMainFrameTask.
         */
        private boolean background;

        private DispatchingAction(String id, boolean enabled) {
            this.id = id;
            background = enabled;
        }

        private void setId(String newId) {
            id = newId;
        }

        public void actionPerformed(ActionEvent e) {
            // The current id is copied into a new task on each click, so a later setId does not
            // change a task already handed off.
            MainActions.handleMainFrameTask(new BackgroundTask(id), this.background);
        }

        public class BackgroundTask extends Task {
            /**
             * Fixed at creation and used by run() to dispatch the action.
             */
            String id;

            BackgroundTask(String actionID) {
                this.id = actionID;
            }

            public Object run() throws Exception {
                dispatchActionEvent(id);
                return null;
            }
        }
    }

}
