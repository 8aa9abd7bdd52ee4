/*
 * Drives an engine control unit over a serial DevicePort: it sets the bit rate, toggles RTS as an
 * activation sequence on V3 lists, pings with command 8 and decodes the identity payload that
 * comes back. device_openConnection returns a planned list of StagingRecord entries that
 * device_doOpenTask fills one at a time, and the closing TYPE_NONE entry turns the staged data
 * into the shared config, byte and TOC record sets held in cacheData. Commands are framed and sent
 * by __device_sendCommand, and device_parseAndDispatchRxData hands each reply to the waiting
 * sender through incomingMutex or passes stream frames to the stream thread. Writes are diffed
 * against stagingRecordCache so that only changed byte blocks are sent. On ECUs that report cache
 * keys, copies of record bytes kept in Preferences are reused whenever the local key and the ECU
 * key match.
 */
package com.daldeno.ecmlink.device.ecmlink;

import com.daldeno.ecmlink.device.DeviceCacheData;
import com.daldeno.ecmlink.device.DeviceCommand;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.DevicePort;
import com.daldeno.ecmlink.device.DevicePortFailedException;
import com.daldeno.ecmlink.device.data.AliasAssignment;
import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.data.DatasetManager;
import com.daldeno.ecmlink.device.data.DeviceDatastreamInterface;
import com.daldeno.ecmlink.device.data.Location;
import com.daldeno.ecmlink.device.data.LocationTOC;
import com.daldeno.ecmlink.device.data.LocationTOCEntry;
import com.daldeno.ecmlink.device.ecmlink.records.DTC1GDSMRecord;
import com.daldeno.ecmlink.device.ecmlink.records.DTC2GDSMRecord;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSet;
import com.daldeno.ecmlink.device.ecmlink.records.ExtendedSetupV2Record;
import com.daldeno.ecmlink.device.exception.DeviceInternalException;
import com.daldeno.ecmlink.device.exception.DeviceInterruptedException;
import com.daldeno.ecmlink.device.exception.DeviceInvalidDataException;
import com.daldeno.ecmlink.device.exception.DeviceInvalidStateException;
import com.daldeno.ecmlink.device.exception.DeviceTimeoutException;
import com.daldeno.ecmlink.device.exception.DeviceUnsupportedOperationException;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.ByteRecord;
import com.daldeno.ecmlink.device.records.ByteRecordDescriptor;
import com.daldeno.ecmlink.device.records.ByteRecordDescriptorBase;
import com.daldeno.ecmlink.device.records.ByteRecordSet;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.ConfigRecordSet;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.MainModelBridge;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.XFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The connected* fields describe the last ECU identified by device_openConnection. Most public
 * getters call setConnected(true) first, so any getter may open a connection and run its planned
 * reads before it returns.
 */
public class ECMLinkDeviceManager extends DeviceManager {
    /**
     * Preference keys read by device_restoreFrom. The first three are also written back by
     * device_storeIn and used as property-change names by their setters; highbaud, testmode and
     * fastupgrade are only read.
     */
    public static final String PROPERTYNAME_BYTE_DELAY_MILLIS = "byteDelayMillis";

    public static final String PROPERTYNAME_CMD_TIMEOUT_MILLIS = "cmdTimeoutMillis";

    public static final String PROPERTYNAME_CONFIGURED_DEVICE_LIST_ID = "configuredDeviceListId";

    public static final String PROPERTYNAME_HIGHBAUD_OVERRRIDE = "highbaud";

    public static final String PROPERTYNAME_TEST_MODE = "testmode";

    public static final String PROPERTYNAME_FAST_UPGRADE = "fastupgrade";

    /**
     * Default used by device_restoreFrom when nothing is stored. Outside test mode, a byte delay
     * of 0 is still raised to 2ms for ordinary commands in __device_sendCommand.
     */
    private static final long DEFAULT_BYTE_DELAY_MILLIS = 0;

    /**
     * Pause between a timed-out attempt and its resend in __device_sendCommand; it is not applied
     * after the last attempt.
     */
    private static final long DEFAULT_RETRY_DELAY_MILLIS = 250;

    /**
     * When a command's timeout is -1, waitForIncomingCommand falls back to cmdTimeoutMillis, and
     * this value is that field's default.
     */
    private static final long DEFAULT_CMD_TIMEOUT_MILLIS = 500;

    /**
     * Device list id used when preferences hold none. The list id decides the bit rate, the
     * activation sequence, the filler byte and the RTS handling before any ECU reply has been
     * seen.
     */
    private static final int DEFAULT_CONNECTION_DEVICE_LIST_ID = 4;

    private static final long DEFAULT_CONFIG_TIMEOUT_MILLIS = 30000L;

    /**
     * device_poll skips its keep-alive read when any response arrived within this many
     * milliseconds.
     */
    private static final long MINIMUM_POLL_INTERVAL_MILLIS = 1000L;

    /**
     * Default window for hasSeenRecentStreamData(). On V3 lists, stream data seen inside this
     * window makes __device_sendCommand raise RTS to pause the stream before it sends.
     */
    private static final long RECENT_STREAM_RECEIVE_INTERVAL_MILLIS = 500L;

    /**
     * Window after a stream pause during which hasRecentlyPausedStreem() stays true, so the
     * commands that follow keep pausing the stream as well.
     */
    private static final long RECENT_STERAM_PAUSE_INTERVAL_MILLIS = 1000L;

    /**
     * First option location for each device family, returned by getOptLocStart. Config
     * StagingRecords take consecutive locations from here, one for each record id in the connect
     * payload.
     */
    static final int OPT_LOC_START_ECU_95 = 224;

    static final int OPT_LOC_START_ECU_93 = 150;

    static final int OPT_LOC_START_ECU_EVO3 = 150;

    static final Logger logger = Logger.getLogger(ECMLinkDeviceManager.class
            .getName());

    /**
     * Log levels are sampled once at class load, so a later change to the logger level does not
     * change which guarded messages are built.
     */
    private static final boolean loggingFinest = logger.isLoggable(Level.FINEST);

    private static final boolean loggingFiner = logger.isLoggable(Level.FINER);

    private static final boolean loggingFine = logger.isLoggable(Level.FINE);

    /**
     * Latest non-stream frame parsed on the receive side. It is written and consumed only while
     * incomingMutex is held, and a frame nobody has consumed is overwritten by the next one.
     */
    private ECMLinkCommand incomingCommand = null;

    /**
     * Monitor that waitForIncomingCommand waits on and that device_parseAndDispatchRxData notifies
     * whenever a non-stream frame arrives.
     */
    private final Object incomingMutex = new Object();

    /**
     * Receive time of the last response or stream frame. device_poll uses it to skip polls, and
     * device_openConnection uses it to allow reuse of staged records within 30s. It is reset to 0
     * on close unless keepCacheAcrossConnection is set.
     */
    private long lastResponseCommandMillis = 0L;

    private long byteDelayMillis;

    private long cmdTimeoutMillis;

    private boolean highbaudOverride = false;

    private boolean testmode = false;

    private boolean fastUpgrade = false;

    /**
     * Serial number of the last ECU for which the newer-firmware warning was shown, so the warning
     * is not repeated for that ECU on each reconnect; -1 means no warning has been shown yet.
     */
    private int lastWarnedMismatchSerialNum = -1;

    private int configuredDeviceListId;

    /**
     * Identity of the connected ECU as decoded from the ping reply. These values outlive a
     * disconnect and are compared on the next connect to detect a different device; firmware and
     * definition stay -1 for non-V3 devices.
     */
    private int connectedDeviceId;

    private int connectedSerialNum;

    private int connectedFirmwareId;

    private int connectedDefinitionId;

    private int connectedBank;

    /**
     * Taken from the EXT_SU_BOOTFWID field of setup record 34 or 51. getConnectedBootId reports
     * both -1 and 65535 as -1, and on V3 devices device_openConnection replaces those values with
     * 4486.
     */
    private int connectedBootId;

    /**
     * True when the firmware id is at least 4714. In that case read and write commands carry an
     * offset byte in 2-byte units, so records can be read and written in partial blocks.
     */
    private boolean connectedUseOffsetLoc;

    /**
     * Set when the trailing V3 connect payload contains record id 51. It turns on key checks for
     * stream start and for writes, and turns on the Preferences copies of record bytes.
     */
    private boolean connectedUseCacheKeys;

    /**
     * Keys believed to be stored in the ECU. They are read from setup record 51 and updated after
     * each successful key-checked write, then compared with the locally stored keys to decide
     * whether cached bytes can still be used.
     */
    private int connectedConfigKey;

    private int connectedDirectAccessKey;

    /**
     * When true, closing the connection keeps the staged records, the response time and the local
     * keys, so a quick reconnect to the same device only reads entries that are still empty.
     */
    private boolean keepCacheAcrossConnection = false;

    private ECMLinkFlashOps flashOps;

    /**
     * Keys are record ids: an Integer for config records, the descriptor id for byte records and
     * CACHED_OBJ_ID_TYPE_LOC for the TOC. Values are StagingRecords holding the bytes last known
     * to be on the ECU, which the write methods diff against.
     */
    private final Map stagingRecordCache = new HashMap();

    /**
     * Started by setStreaming(true) and stopped through tearDownStream. The receive path copies it
     * into a local first, so its null check and its queueing call act on the same instance.
     */
    ECMLinkStreamThread streamThread = null;

    /**
     * Receive time of the last stream frame. The field after it holds the time of the last RTS
     * stream pause; both are compared against the recent-stream windows.
     */
    long lastStreamRcvdMillis = 0L;

    long lastStreamPauseMillis = 0L;

    ECMLinkDeviceCacheData cacheData = null;

    /**
     * Status codes found in the first payload byte of a command 12 reply, checked by readBytes.
     */
    private static int READBYTES_NOERR = 0;

    private static int READBYTES_ERR_ADDR = 1;

    private static int READBYTES_ERR_LEN = 2;

    /**
     * Created once by manager_install. createTOCEntry calls it to decide whether a V3 location is
     * always present, so TOC reads need manager_install to have run.
     */
    private ECMLinkDataAdapter dataAdapter;

    private boolean installed = false;

    /**
     * The cachedata child of the node passed to device_restoreFrom. It holds both local cache keys
     * and the ecuconfig and directaccess subnodes, so device_restoreFrom must run before any
     * method that touches keys.
     */
    Preferences cachePrefsNode;

    private static final String PREFSNAME_DIRECTACCESSKEY = "directaccesskey";

    private static final String PREFSNAME_ECUCONFIGKEY = "ecuconfigkey";

    /**
     * Installs an empty cache so that cacheData is non-null before any connection is made.
     */
    public ECMLinkDeviceManager() {
        setDeviceCacheData(new ECMLinkDeviceCacheData());
    }

    /**
     * Keeps a typed reference next to the superclass copy; any object that is not an
     * ECMLinkDeviceCacheData fails the cast.
     */
    protected void setDeviceCacheData(DeviceCacheData d) {
        cacheData = (ECMLinkDeviceCacheData) d;
        super.setDeviceCacheData(d);
    }

    /**
     * Like the other identity getters, this may open a connection first. For non-V3 devices it
     * returns -1 whatever value is stored.
     */
    public int getConnectedFirmwareId() throws IOException, DeviceException {
        setConnected(true);
        return ECMLinkDeviceMap.isV3Device(getConnectedDeviceId()) ?
                connectedFirmwareId : -1;
    }

    public int getConnectedDefinitionId() throws IOException, DeviceException {
        setConnected(true);
        return ECMLinkDeviceMap.isV3Device(getConnectedDeviceId()) ?
                connectedDefinitionId : -1;
    }

    public int getConnectedBank() throws IOException, DeviceException {
        setConnected(true);
        return ECMLinkDeviceMap.isV3Device(getConnectedDeviceId()) ?
                connectedBank : -1;
    }

    /**
     * Example: a stored boot id of 65535 on a V3 device returns -1, and so does any boot id on a
     * non-V3 device.
     */
    public int getConnectedBootId() throws IOException, DeviceException {
        setConnected(true);
        if (ECMLinkDeviceMap.isV3Device(getConnectedDeviceId())) {
            return connectedBootId == -1 || connectedBootId == 65535 ? -1 :
                    connectedBootId;
        } else {
            return -1;
        }
    }

    /**
     * Returns at once when isInTxThread() is true, so command paths can call it without recursing.
     * Disconnecting stops dataset streaming first, and the finally block closes the link even if
     * that step throws. Connecting sends command 0 through local_sendCommand, which
     * device_sendCommand never writes to the port. A reconnect also happens while any part of the
     * cache is still empty.
     */
    public void setConnected(boolean going_to_be_connected) throws IOException, DeviceException {
        if (isInTxThread()) {
            return;
        }

        if (!going_to_be_connected && isConnected()) {
            try {
                DatasetManager.getInstance().setStreaming(false);
            } finally {
                device_closeConnection();
            }
        } else if (going_to_be_connected &&
                (!isConnected() || cacheData.isAnyEmpty())) {
            local_sendCommand(new ECMLinkCommand(0));
            // If parts of the cache are still empty after the attempt, only a warning is logged,
            // and callers go on to read whatever the cache holds.
            if (cacheData.isAnyEmpty()) {
                logger.warning("INTERNAL ERROR: " + cacheData.getEmptyWarningString());
            }
        }
    }

    public LocationTOC getConnectedLocationTOC() throws java.io.IOException, DeviceException {
        setConnected(true);
        return cacheData.locationTOC;
    }

    /**
     * Starting sends command 6, with the ECU config key appended when cache keys are in use, and
     * then expects a one-byte status. Status 0 means success and status 1 a key mismatch; any
     * other value is unknown, and both failure cases disconnect before throwing. Stopping sends
     * command 7, ignores any error and ends the stream thread.
     */
    public void setStreaming(boolean startStreamMode) throws java.io.IOException, DeviceException {
        setConnected(true);

        ECMLinkCommand cmd = new ECMLinkCommand(startStreamMode ? 6 : 7);

        if (startStreamMode) {
            if (connectedUseCacheKeys) {
                cmd.add16Bits(connectedConfigKey);
            }
            ECMLinkCommand resp = local_sendCommand(cmd);
            if (connectedUseCacheKeys) {
                if (resp.getPayloadLength() == 1) {
                    int err = resp.getPayload8Bits(0);
                    if (err == 1) {
                        setConnected(false);
                        throw new DeviceInternalException(
                                "ECU data is out of sync with laptop!  Reconnect and resave is required.");
                    } else if (err != 0) {
                        setConnected(false);
                        throw new DeviceInternalException("Unknown error code " +
                                err + " on SET_LOC.  Reconnect and resave is required.");
                    }
                } else {
                    throw new DeviceInternalException(
                            "ECU responded with unknown data on STREAMON");
                }
            }
        } else {
            try {
                local_sendCommand(cmd);
            } catch (Exception ignore) {
                // Ignored; streaming is being stopped anyway
            }
        }

        if (startStreamMode) {
            setConnected(true);
            // A second start request while a stream thread runs keeps that thread rather than
            // starting another.
            if (streamThread == null) {
                streamThread = new ECMLinkStreamThread(
                        getConnectedLocationTOC(),
                        (ECMLinkDeviceDatastream) getDatastreamInterface(),
                        highbaudOverride);
                streamThread.start();
            }
            sendNewStatusText("Stream data started");
        } else {
            if (streamThread != null) {
                tearDownStream();
            }
        }
    }

    /**
     * Clears the field before asking the old thread to stop, so later readers of streamThread see
     * null and setStreaming can start a fresh thread. The status text is only sent when a thread
     * was actually running.
     */
    private void tearDownStream() {
        ECMLinkStreamThread toKill = streamThread;
        streamThread = null;
        if (toKill != null) {
            toKill.requestStop();
            sendNewStatusText("Stream data stopped");
        }
    }

    public boolean hasSeenRecentStreamData() {
        return hasSeenRecentStreamData(RECENT_STREAM_RECEIVE_INTERVAL_MILLIS);
    }

    /**
     * Example: with an interval of 500 and the last frame 300ms ago the result is true. A
     * lastStreamRcvdMillis of 0, as set before any stream, gives false.
     */
    public boolean hasSeenRecentStreamData(long intervalMillis) {
        return System.currentTimeMillis() - lastStreamRcvdMillis <
                intervalMillis;
    }

    public boolean hasRecentlyPausedStreem() {
        return System.currentTimeMillis() - lastStreamPauseMillis <
                RECENT_STERAM_PAUSE_INTERVAL_MILLIS;
    }

    /**
     * Returns the shared set that device_doOpenTask fills at the end of the open sequence;
     * updateRecordSetIfNotEmpty keeps it current afterwards.
     */
    public ECMLinkConfigRecordSet getConfigRecordSet() throws java.io.IOException, DeviceException {
        setConnected(true);
        return cacheData.configRecordSet;
    }

    /**
     * Every supplied record must have a staging entry holding the ECU's current copy. A missing
     * entry means the ECU lacks the record, and an empty entry means the cache is out of sync.
     * Records equal to their staged copy are skipped. The whole map is checked before anything is
     * written, so one bad record aborts with nothing sent, and the rest are then written one by
     * one through sendConfigRecordUpdate.
     */
    public void sendUpdatedConfigRecords(Map updatedRecordList) throws IOException, DeviceException {
        setConnected(true);
        ArrayList recordsToUpdate = new ArrayList();

        for (Iterator it = updatedRecordList.values().iterator(); it.hasNext(); ) {
            ConfigRecord record = (ConfigRecord) it.next();
            StagingRecord cache = (StagingRecord) stagingRecordCache.get(record.getRecordID());

            if (cache == null) {
                logger.info("FAILED: tried to store unsupported record '" +
                        record.getDescription() + "'");
                throw new DeviceInvalidDataException("'" +
                        record.getDescription() + "' unsupported by ECU");
            } else if (cache.isEmpty()) {
                logger.info("FAILED: stagingRecordCache should have contained '" +
                        record.getDescription() + "', but it did not");
                throw new DeviceInternalException(
                        "Internal cache is out of sync");
            } else if (!cache.getCachedObj().equals(record)) {
                logger.finer("Will try to update '" + record.getDescription() + "'");
                recordsToUpdate.add(record);
            }
        }

        if (recordsToUpdate.size() == 0) {
            logger.fine("Nothing to update");
            return;
        }

        for (Iterator it = recordsToUpdate.iterator(); it.hasNext(); ) {
            ConfigRecord record = (ConfigRecord) it.next();
            sendConfigRecordUpdate(record);
        }
    }

    /**
     * Byte records exist only for V3 devices; any other device gets
     * DeviceUnsupportedOperationException.
     */
    public ByteRecordSet getByteRecordSet() throws IOException, DeviceException {
        setConnected(true);
        checkByteRecordAccess();
        return cacheData.byteRecordSet;
    }

    private void checkByteRecordAccess() throws IOException, DeviceException {
        if (!ECMLinkDeviceMap.isV3Device(getConnectedDeviceId())) {
            throw new DeviceUnsupportedOperationException(
                    "This ECU does not support direct, byte-level access.");
        }
    }

    // Returns a flat list of (address, value) pairs for every byte that
    //	differs from the ECU's persisted copy
    public List gatherUpdatedBytes(Map updatedRecordList) throws IOException, DeviceException {
        // Example: ECU record addresses {0x100, 0x101}, ECU bytes {5, 7} and user bytes {5, 9}
        // give [0x101, 9]. Nothing is sent to the ECU here, and an empty result means no byte
        // differs.
        setConnected(true);
        checkByteRecordAccess();

        ArrayList output = new ArrayList();

        for (Iterator it = updatedRecordList.values().iterator(); it.hasNext(); ) {
            ByteRecord userRecord = (ByteRecord) it.next();

            ByteRecord ecuRecord = (ByteRecord)
                    cacheData.byteRecordSet.getPersistedRecord(userRecord.getRecordID());

            if (ecuRecord == null) {
                logger.info("FAILED: tried to store unsupported record '" +
                        userRecord.getDescription() + "'");
                throw new DeviceInvalidDataException("'" +
                        userRecord.getDescription() + "' unsupported by ECU");
            }

            // The user record must have at least as many raw bytes as the ECU record has
            // addresses, because the comparison indexes both arrays by the address count.
            int[] userBytes = userRecord.getRawBytesCopy();
            int[] ecuBytes = ecuRecord.getRawBytesCopy();
            int[] addrs = ecuRecord.getByteAddrs();
            int numBytes = addrs.length;

            for (int i = 0; i < numBytes; ++i) {
                if (userBytes[i] != ecuBytes[i]) {
                    output.add(new Integer(addrs[i]));
                    output.add(new Integer(userBytes[i]));
                }
            }
        }

        if (output.size() == 0) {
            logger.fine("Nothing to update");
        }

        return output;
    }

    /**
     * Applies a flat (address, value) list, in the form gatherUpdatedBytes returns, to every
     * persisted byte record whose address list contains those addresses. The list must have an
     * even length, or the second next() throws NoSuchElementException. A matched record is
     * reloaded, saved to the direct-access Preferences node when cache keys are in use, and copied
     * into its staging entry, so later diffs compare against the new values. Nothing is sent to
     * the ECU.
     */
    public void applyUpdatedBytes(List updateData) {
        for (Iterator it = cacheData.byteRecordSet.getPersistentRecordMap().values().iterator(); it.hasNext(); ) {
            ByteRecord record = (ByteRecord) it.next();

            int[] addrs = record.getByteAddrs();
            int[] newRawBytes = record.getRawBytesCopy();
            boolean updatedRec = false;

            for (Iterator updateIt = updateData.iterator(); updateIt.hasNext(); ) {
                int addr = ((Number) updateIt.next()).intValue();
                int data = ((Number) updateIt.next()).intValue();

                // Within one record, an address updates only the first matching slot; an address
                // that belongs to several records updates each of them.
                for (int i = 0; i < addrs.length; ++i) {
                    if (addrs[i] == addr) {
                        newRawBytes[i] = data;
                        updatedRec = true;
                        break;
                    }
                }
            }

            // We found some updates pertaining to this record
            if (updatedRec) {
                record.setFromBytes(newRawBytes, 0);
                if (connectedUseCacheKeys) {
                    String key = getDirectAccessCacheKey(record.getRecordID().toString());
                    Preferences node = getDirectAccessNode();
                    node.putByteArray(key, XFormatter.toByteArray(newRawBytes));
                }

                // Update our main, persisted cache
                BaseRecord cacheRecord =
                        ((StagingRecord) stagingRecordCache.get(record.getRecordID())).getCachedBaseRecord();
                cacheRecord.copyRawDataFrom(record);
            }
        }
    }

    /**
     * Re-reads the DTC record through its staging entry, which also refreshes the persisted record
     * set once that set has been populated.
     */
    public void updateDTCRecord() throws IOException, DeviceException {
        setConnected(true);

        int dtcRecordID = createDTCRecordId(connectedDeviceId);
        StagingRecord dtcRecord =
                (StagingRecord) stagingRecordCache.get(new Integer(dtcRecordID));

        if (dtcRecord == null) {
            throw new DeviceInvalidStateException(
                    "Internal error, failed to find DTC cache record");
        }

        populateConfigRecordFromDevice(dtcRecord);
    }

    /**
     * Maps the device family to the negative id of its DTC staging entry: -1, -3 or -2.
     * populateConfigRecordFromDevice treats exactly these three ids as DTC records and reads them
     * by command instead of from memory.
     */
    private static int createDTCRecordId(int connectedDevId) {
        if (ECMLinkDeviceMap.is1GDSMDevice(connectedDevId)) {
            return -1;
        } else if (ECMLinkDeviceMap.isEVO3Device(connectedDevId)) {
            return -3;
        } else {
            return -2;
        }
    }

    /**
     * Sends command 9 with the argument 255 and then re-reads the DTC list. The reading path in
     * createAndReadDTCRecord sends command 9 with the argument 0.
     */
    public void clearDTCs() throws IOException, DeviceException {
        setConnected(true);

        ECMLinkCommand cmd = new ECMLinkCommand(9);
        cmd.add8Bits(255);

        manager_sendCommand(cmd);
        updateDTCRecord();
    }

    /**
     * Created on first use and reused afterwards.
     */
    public ECMLinkFlashOps getFlashOps() {
        if (flashOps == null) {
            flashOps = new ECMLinkFlashOps(this);
        }
        return flashOps;
    }

    public int readLoc8(int location) throws IOException, DeviceException {
        setConnected(true);
        return getLocBytes(getConnectedDeviceId(), location, 0, 1)[0];
    }

    /**
     * Combines two bytes with the first as the high byte: raw {0x12, 0x34} gives 0x12*256 + 0x34 =
     * 4660.
     */
    public int readLoc16(int location) throws IOException, DeviceException {
        setConnected(true);
        int[] raw = getLocBytes(getConnectedDeviceId(), location, 0, 2);
        return raw[0] * 256 + raw[1];
    }

    /**
     * Writes at offset 0 with newCacheKey false, so the local config key is not regenerated by
     * this write.
     */
    public void setLoc(int location, int[] rawBytes) throws IOException, DeviceException {
        setConnected(true);
        setLocBytes(getConnectedDeviceId(), location, 0, rawBytes, false);
    }

    public void setLoc8(int location, int value) throws IOException, DeviceException {
        int[] rawBytes = new int[1];
        rawBytes[0] = value;
        setLoc(location, rawBytes);
    }

    /**
     * Resolves the name against the connected device id and throws if no location has that name,
     * then writes one byte at the location's address.
     */
    public void setLoc8ByName(String name, int newVal)
            throws IOException, DeviceException,
            DeviceInvalidDataException {
        int devId = getConnectedDeviceId();
        Location loc = DataManager.getLocationByName(devId, name);
        if (loc == null) {
            throw new DeviceInvalidDataException(
                    "Failed to find '" + name + "' for deviceID " +
                            devId);
        }
        setLoc8(loc.getAddress(), newVal);
    }

    /**
     * Sends command 12 with a 16-bit address and an 8-bit length. The reply starts with a status
     * byte followed by the data, so a good read of n bytes has a payload length of n+1. Status 1
     * reports a bad address, 2 a bad length, and any other nonzero value is unknown. Unlike
     * getLocBytes, it does not call setConnected.
     */
    private int[] readBytes(int location, int length)
            throws java.io.IOException, DeviceException {
        ECMLinkCommand cmd = new ECMLinkCommand(12);
        cmd.add16Bits(location);
        cmd.add8Bits(length);
        ECMLinkCommand resp = local_sendCommand(cmd);
        int err = resp.getPayload8Bits(0);
        if (err == READBYTES_NOERR) {
            int writeLengthRecvd = resp.getPayloadLength() - 1;
            if (writeLengthRecvd != length) {
                throw new DeviceInternalException(
                        "ECU returned inappropriate data length: " + length +
                                " != " + writeLengthRecvd);
            }
            int[] writeBytes = new int[writeLengthRecvd];
            int i;
            for (i = 0; i < writeLengthRecvd; ++i) {
                writeBytes[i] = resp.getPayload8Bits(i + 1);
            }
            return writeBytes;
        } else if (err == READBYTES_ERR_ADDR) {
            throw new DeviceInternalException(
                    "Attempted to read from invalid address 0x" +
                            XFormatter.toHex4(location) + ", length " +
                            length + " bytes");
        } else if (err == READBYTES_ERR_LEN) {
            throw new DeviceInternalException(
                    "Attempted to read with invalid length of " +
                            length + " bytes");
        } else {
            throw new DeviceInternalException(
                    "Unknown Error returned while attempting to read data from ECU, errCode=" +
                            err);
        }
    }

    /**
     * Splits a read into chunks of at most 96 bytes. Example: 200 bytes at 0x1000 reads 96 at
     * 0x1000, 96 at 0x1060 and 8 at 0x10C0. A length of 0 sends nothing and returns an empty
     * array.
     */
    public int[] readDataBlock(int location, int length)
            throws java.io.IOException, DeviceException {
        setConnected(true);
        int MAX_TRANSFER_ECU = 96;
        int[] output = new int[length];
        int addrToRead = location;
        int remain = length;
        int copyOffset = 0;
        while (remain > 0) {
            int maxBlockRead = (remain > MAX_TRANSFER_ECU) ? MAX_TRANSFER_ECU : remain;
            int[] buffer = readBytes(addrToRead, maxBlockRead);
            System.arraycopy(buffer, 0, output, copyOffset, buffer.length);
            copyOffset += buffer.length;
            addrToRead += buffer.length;
            remain -= buffer.length;
        }
        return output;
    }

    /**
     * Runs when a port is being opened. It rejects ports without RTS, sets the bit rate, toggles
     * RTS for V3 lists, pings with command 8 and decodes the reply. Then it either discards all
     * staged data and plans a full read, or, on a recent reconnect to the same device, plans reads
     * only for the entries still empty. The result is the planned entries followed by one
     * TYPE_NONE marker, or null when nothing needs reading.
     */
    protected Collection device_openConnection(DevicePort port) throws IOException, DeviceException {
        if (loggingFine) {
            logger.fine(new StringBuffer().append("Called for port ").append(port).toString());
        }

        boolean anyCachesOK = false;

        // Cached records are only reused if the ECU answered recently
        if ((System.currentTimeMillis() - lastResponseCommandMillis) <
                30000L) {
            // Reuse requires a response within the last 30s and at least one staged record;
            // otherwise anyCachesOK stays false and everything is planned again.
            anyCachesOK = stagingRecordCache.size() > 0;
        }

        if (!port.supportsRTS()) {
            throw new IOException(new StringBuffer().append("'").append(port.getPortId()).append("' does not support required RTS signaling").toString());
        }

        // The capability flags come from the configured list id rather than the device, because
        // nothing has been read from the ECU yet.
        boolean useV3 = ECMLinkDeviceMap.isV3List(getConfiguredDeviceListId());
        boolean use1G = ECMLinkDeviceMap.is1GDSMList(getConfiguredDeviceListId());
        // Non-short-circuit OR on two plain booleans, so it behaves like ||.
        boolean isHighBaud = highbaudOverride | useV3;

        if (loggingFine) {
            logger.fine(new StringBuffer().append("Connecting with isV3 = ").append(useV3).append(", is1G = ").append(use1G).toString());
        }

        try {
            // Example: a 1G list at normal speed uses 1952, any list at high baud or with V3 uses
            // 15625, and everything else uses 9600. Only 9600 works on a port without variable bit
            // rates.
            int bitRate = use1G ? (isHighBaud ? 15625 : 1952) : (isHighBaud ? 15625 : 9600);
            if (loggingFine) {
                logger.fine(new StringBuffer().append("Setting bitrate to ").append(bitRate).toString());
            }
            if (bitRate != 9600 && !port.supportsVariableBitrates()) {
                throw new IOException(new StringBuffer().append("'").append(port.getPortId()).append("' does not support variable bitrates").toString());
            }
            port.setBitRate(bitRate);
        } catch (Exception ex) {
            throw new DevicePortFailedException("Port refused to accept required bitrate");
        }

        if (useV3) {
            if (loggingFine) {
                logger.fine(new StringBuffer().append("Attempting V3 activation sequence, isHighBaud = ").append(isHighBaud).toString());
            }

            // Toggle RTS a fixed number of times spread over about 700ms
            boolean levHigh = false;
            // Example: at high baud there are 6 edges of round(700/6) = 117ms each; otherwise 4
            // edges of 175ms. Because the count is even, RTS ends low when the loop finishes.
            int bitsToMark = isHighBaud ? 6 : 4;
            long interBitDelay =
                    java.lang.Math.round(700.0F / bitsToMark);

            for (int i = 0; i < bitsToMark; ++i) {
                levHigh = !levHigh;
                port.setRTS(levHigh);
                try {
                    Thread.sleep(interBitDelay);
                } catch (Exception ex) {
                }
            }
        }

        try {
            Thread.sleep(100);
        } catch (Exception ex) {
        }
        // The parse buffer is reset before the ping so that leftover bytes from an earlier session
        // cannot be parsed as its reply. The ping goes out on this port through
        // _device_sendCommand, bypassing local_sendCommand.
        ECMLinkCommand.resetParseBuffer();
        ECMLinkCommand c = (ECMLinkCommand) _device_sendCommand(new ECMLinkCommand(8), port);
        logger.fine("CONNECTED!");
        // Failures while stopping dataset streaming are ignored so the connect can go on.
        try {
            DatasetManager.getInstance().setStreaming(false);
        } catch (Exception ex) {
        }

        // Payload layout: byte 0 is the device id and bytes 1-2 the serial number. V3 devices then
        // carry a 16-bit firmware id at 3, a definition id at 5 and, when byte 6 is 1, a bank at
        // 7. The bytes that remain are config record ids, starting at 3, 6 or 8.
        int deviceId = c.getPayload8Bits(0);
        int serialNum = c.getPayload16Bits(1);

        int nextPayloadOffset = 3;
        int firmNum = -1;
        int defId = -1;
        int bank = -1;
        connectedUseCacheKeys = false;
        if (ECMLinkDeviceMap.isV3Device(deviceId)) {
            firmNum = c.getPayload16Bits(nextPayloadOffset);
            ++nextPayloadOffset;
            ++nextPayloadOffset;
            defId = c.getPayload8Bits(nextPayloadOffset);
            ++nextPayloadOffset;
            if (c.getPayload8Bits(nextPayloadOffset) == 1) {
                ++nextPayloadOffset;
                bank = c.getPayload8Bits(nextPayloadOffset);
                logger.fine("Connected to bank " + bank);
                ++nextPayloadOffset;
            }

            int cursorOffset = getOptLocStart(deviceId);
            int payloadLen = c.getPayloadLength();
            // Scans the remaining record ids for 51 and stops at the first match; its presence
            // turns on cache keys for this connection.
            for (int payloadOffset = nextPayloadOffset;
                 !connectedUseCacheKeys && payloadOffset < payloadLen;
                 ++payloadOffset, ++cursorOffset) {
                if (c.getPayload8Bits(payloadOffset) == 51) {
                    connectedUseCacheKeys = true;
                }
            }
        }

        boolean showWarning = false;
        if (firmNum != -1) {
            MainModelBridge model = MainModelBridge.getInstance();
            int ecuBuildNum = firmNum;
            // Warn once per ECU if its firmware is newer than this application
            if (serialNum != lastWarnedMismatchSerialNum) {
                if (ecuBuildNum > model.getAppVersionNum()) {
                    showWarning = true;
                }
            }
            if (showWarning) {
                lastWarnedMismatchSerialNum = serialNum;
                model.showErrorMessage("WARNING: Application version is " +
                        "older than ECU version.\nSome functionality may not " +
                        "work properly!  Please\nupgrade your laptop " +
                        "application as soon as possible.\n\n" +
                        "http://www.vendor.example/downloads\n\n" +
                        "Application version: " + model.getFullAppVersionStr() +
                        ", ECU version: " +
                        ECMLinkDeviceMap.getDeviceVersionString(deviceId,
                                firmNum), "Version mismatch");
            }
        }

        // Non-short-circuit & over every identity field, so any difference, including a new
        // firmware or definition id, counts as a different device.
        boolean different = !(deviceId == connectedDeviceId &
                serialNum == connectedSerialNum &
                firmNum == connectedFirmwareId &
                defId == connectedDefinitionId);

        // The bank is updated on every connect, unlike the other identity fields, which change
        // only when the cache is rebuilt.
        connectedBank = bank;

        ArrayList actualChange = new ArrayList();
        // When cache keys are in use, the staged data is rebuilt on every connect; the Preferences
        // copies and the key comparison then decide whether the ECU really has to be read.
        if (connectedUseCacheKeys || !anyCachesOK || different) {
            logger.fine("Dropping cached settings, " +
                    "recentReconnectAndCacheOK=" + anyCachesOK +
                    ", differentDevice=" + different);

            if (different) {
                tearDownStream();

                logger.fine("Dropping cached settings, differentDevice=" +
                        different);
                // A different device gets a fresh cache object, so the record sets of the previous
                // ECU are not mixed with the new one.
                setDeviceCacheData(new ECMLinkDeviceCacheData(deviceId,
                        serialNum, defId));
                // Forget the previous device's cache keys
                if (connectedDeviceId != 0) {
                    // A connectedDeviceId of 0 means no device has been identified since start, so
                    // there are no earlier keys to clear.
                    clearLocalCacheKeys();
                }
            }
            connectedDeviceId = deviceId;
            connectedSerialNum = serialNum;
            connectedFirmwareId = firmNum;
            // Example: firmware 4714 and later use offset locations. For non-V3 devices firmNum is
            // -1, so offsets stay off and every record is read and written whole.
            connectedUseOffsetLoc = connectedFirmwareId >= 4714;
            connectedDefinitionId = defId;
            // Reset here and filled in below only if the ECU lists setup record 34 or 51.
            connectedBootId = -1;

            stagingRecordCache.clear();
            // One staging record per config record id reported by the ECU,
            //	at consecutive locations starting at the device's option
            //	location start
            int cursorOffset = getOptLocStart(connectedDeviceId);
            int payloadLen = c.getPayloadLength();
            for (int payloadOffset = nextPayloadOffset;
                 payloadOffset < payloadLen;
                 ++payloadOffset, ++cursorOffset) {
                int recordId = c.getPayload8Bits(payloadOffset);
                // Example: on device 1 with ids {10, 34, 12} after the header, record 10 is staged
                // at location 224, 34 at 225 and 12 at 226.
                StagingRecord cache = new StagingRecord(connectedDeviceId, recordId, cursorOffset);

                stagingRecordCache.put(cache.cachedObjId, cache);

                // Setup records are read into the cache immediately
                if (recordId == 34 || recordId == 51) {
                    ConfigRecord record =
                            createAndReadSetupRecord(cache, connectedDeviceId,
                                    recordId, port);
                    cache.setCachedObj(record);
                    updateRecordSetIfNotEmpty(cacheData.configRecordSet,
                            record);

                    // Both setup ids carry the boot id field. For 51 the ECU's two keys are also
                    // taken here, before any other record is read, because the key comparison
                    // below and the cached reads that follow depend on them.
                    connectedBootId =
                            record.getIntField("EXT_SU_BOOTFWID");
                    if (recordId == 51) {
                        connectedConfigKey = record.getIntField(
                                "EXT_SU_CONFIG_KEY");
                        connectedDirectAccessKey = record.getIntField(
                                "EXT_SU_DIRECTACCESS_KEY");
                        logger.fine("ECU cache keys 0x" +
                                XFormatter.toHex4(connectedConfigKey) +
                                " and 0x" + XFormatter.toHex4(
                                connectedDirectAccessKey));
                        logger.fine("Local cache keys 0x" +
                                XFormatter.toHex4(getLocalConfigKey()) +
                                " and 0x" + XFormatter.toHex4(
                                getLocalDirectAccessKey()));

                        // If either local key differs from the ECU's, both Preferences subnodes of
                        // cached record bytes are deleted so that no stale copy is used; a failure
                        // to delete is only logged.
                        if (getLocalConfigKey() != connectedConfigKey ||
                                getLocalDirectAccessKey() !=
                                        connectedDirectAccessKey) {
                            try {
                                getConfigNode().removeNode();
                                getDirectAccessNode().removeNode();
                            } catch (BackingStoreException ex) {
                                logger.warning("Failed to delete internal " +
                                        "config cache, " + ex.toString());
                            }
                        }
                    }
                } else {
                    actualChange.add(cache);
                }
            }

            // V3 devices that report no usable boot id (65535 or -1) get the fixed value 4486.
            if (ECMLinkDeviceMap.isV3Device(connectedDeviceId) &&
                    (connectedBootId == 65535 || connectedBootId == -1)) {
                connectedBootId = 4486;
            }

            // Setup DTC record from this device
            int dtcRecordId = createDTCRecordId(connectedDeviceId);
            // The DTC entry gets location 0 because it is read with command 9, not from memory.
            StagingRecord cache =
                    new StagingRecord(connectedDeviceId, dtcRecordId, 0);
            stagingRecordCache.put(cache.cachedObjId, cache);
            actualChange.add(cache);

            // Setup byte record listing from this device
            if (ECMLinkDeviceMap.isV3Device(connectedDeviceId)) {
                List byteDescriptors =
                        ByteRecordDescriptor.getDescriptorsForDevice(
                                connectedDeviceId, connectedDefinitionId);
                // The first descriptor in the returned list is dropped and never staged.
                byteDescriptors.remove(0);
                for (Iterator it = byteDescriptors.iterator(); it.hasNext(); ) {
                    ByteRecordDescriptorBase descriptor = (ByteRecordDescriptorBase) it.next();
                    cache = new StagingRecord(descriptor);
                    stagingRecordCache.put(cache.cachedObjId, cache);
                    actualChange.add(cache);
                    // In test mode only the first remaining descriptor is staged.
                    if (testmode) {
                        break;
                    }
                }
            }

            // Setup table of contents from this device
            cache = new StagingRecord(StagingRecord.TYPE_TOC, "TOC data");
            stagingRecordCache.put(cache.cachedObjId, cache);
            actualChange.add(cache);
        } else {
            // Same device, recently connected: only fetch what is still missing
            for (Iterator it = stagingRecordCache.values().iterator(); it.hasNext(); ) {
                StagingRecord cache = (StagingRecord) it.next();
                if (cache.isEmpty()) {
                    actualChange.add(cache);
                }
            }
        }

        // Null means there are no open tasks. Otherwise the trailing TYPE_NONE entry is the step
        // at which device_doOpenTask builds the shared record sets.
        if (actualChange.size() == 0) {
            // Nothing to populate
            actualChange = null;
        } else {
            actualChange.add(new StagingRecord());
        }
        return actualChange;
    }

    /**
     * Handles one planned entry. Config and byte records are read from Preferences or the ECU, and
     * the TOC is read by command. The TYPE_NONE marker finishes the open: on first population it
     * builds the record sets from the staged objects, and if the config set is already populated
     * the TOC and byte sets must be too. Finally it reconciles the cache keys with the ECU.
     */
    protected void device_doOpenTask(Object cachedObj) throws IOException, DeviceException {
        StagingRecord cache = (StagingRecord) cachedObj;
        if (!(cache.isTypeNone())) {
            if (cache.isTypeByteRecord() || cache.isTypeConfigRecord()) {
                populateRecordDataFromDevice(cache);
                if (loggingFiner) {
                    Object cachedObjLocal = cache.getCachedObj();

                    logger.finer("Read postOpen record: " +
                            (cachedObjLocal == null ? "null" : cachedObjLocal.toString()));
                }
            } else if (cache.isTypeTOC()) {
                populateTOCDataFromDevice(cache);
                if (loggingFiner) {
                    logger.finer("Read location TOC data");
                }
            }
        } else {
            if (loggingFiner) {
                logger.finer("All post open tasks completed");
            }

            ConfigRecordSet configRecordSet = cacheData.configRecordSet;
            ByteRecordSet byteRecordSet = cacheData.byteRecordSet;
            // Byte records count as supported here for every device that is not V1/V2, while
            // device_openConnection stages byte records only for V3 devices.
            boolean byteRecordSupport =
                    !ECMLinkDeviceMap.isV1V2Device(connectedDeviceId);
            LocationTOC locationToc = cacheData.locationTOC;

            if (configRecordSet.isEmpty()) {
                // When the config set is empty the other two must be empty as well. The condition
                // is true when byte records are supported and the byte set is populated, or when
                // the TOC is populated.
                if (!(!byteRecordSupport || byteRecordSet.isEmpty()) || !locationToc.isEmpty()) {
                    throw new DeviceInternalException(
                            "Inconsistent internal state, id 1");
                }

                Map configCacheMap = new HashMap();
                Map byteCacheMap = new HashMap();

                for (Iterator it = stagingRecordCache.values().iterator();
                     it.hasNext(); ) {
                    StagingRecord staging = (StagingRecord) it.next();
                    if (staging.isEmpty()) {
                        logger.warning("Unexpected empty cache record " +
                                "entry, removing from cache.");
                        it.remove();
                    } else if (staging.isTypeConfigRecord()) {
                        // Config and byte entries go into their sets as clone() results of the
                        // staged records, while the TOC entry's list is handed directly to
                        // setTOCEntries.
                        configCacheMap.put(staging.cachedObjId,
                                staging.getCachedBaseRecord().clone());
                    } else if (!byteRecordSupport || !staging.isTypeByteRecord()) {
                        if (staging.isTypeTOC()) {
                            locationToc.setTOCEntries(staging.getCachedTOCList());
                        }
                    } else {
                        byteCacheMap.put(staging.cachedObjId,
                                staging.getCachedBaseRecord().clone());
                    }
                }

                if (loggingFiner) {
                    logger.finer("Initializing shared RecordSet");
                }

                configRecordSet.setPersistedMap(configCacheMap);
                if (byteRecordSupport) {
                    byteRecordSet.setPersistedMap(byteCacheMap);
                }
            } else if (locationToc.isEmpty() || byteRecordSupport && byteRecordSet.isEmpty()) {
                throw new DeviceInternalException(
                        "Inconsistent internal state, id 2");
            }

            // A zero in either ECU key makes both local keys new random values, which are then
            // written to the ECU. If both ECU keys are nonzero but differ from the local ones, the
            // local keys take the ECU's values.
            if (connectedUseCacheKeys) {
                if (connectedConfigKey == 0 || connectedDirectAccessKey == 0) {
                    logger.info("Setting ECU's cache keys");
                    setLocalConfigKey(createNewCacheKey());
                    setLocalDirectAccessKey(createNewCacheKey());
                    sendCacheKeyUpdate();
                } else if (connectedConfigKey != getLocalConfigKey() ||
                        connectedDirectAccessKey != getLocalDirectAccessKey()) {
                    logger.info("Using ECU's cache keys");
                    setLocalConfigKey(connectedConfigKey);
                    setLocalDirectAccessKey(connectedDirectAccessKey);
                }
            }
        }
    }

    /**
     * Sets both stored keys to -1, the same value the getters return when nothing is stored, so no
     * cached bytes match until new keys are set.
     */
    void clearLocalCacheKeys() {
        setLocalConfigKey(-1);
        setLocalDirectAccessKey(-1);
    }

    /**
     * Re-reads setup record 51 from its staged location, puts the local keys into its two key
     * fields and writes it through sendConfigRecordUpdate, which keeps the local config key for
     * record 51. A mismatch between the remembered and the freshly read config key is logged, and
     * the fresh value is sent as the old key. Afterwards both remembered ECU keys equal the local
     * ones.
     */
    private void sendCacheKeyUpdate() throws
            DeviceInternalException, IOException, DeviceException {
        setConnected(true);

        StagingRecord cache = (StagingRecord) stagingRecordCache.get(
                ConfigRecord.constructRecordId(51));
        if (cache == null) {
            throw new DeviceInternalException(
                    "Inconsistent internal state, id 3");
        }

        int loc = cache.getConfigRecordLocation();

        ExtendedSetupV2Record record =
                new ExtendedSetupV2Record(connectedDeviceId);

        int[] raw = getLocBytes(connectedDeviceId, loc, 0,
                record.getByteLength());
        record.setFromBytes(raw, 0);
        int rawConfigKey = record.getIntField("EXT_SU_CONFIG_KEY");

        if (connectedConfigKey != rawConfigKey) {
            logger.warning("Got unexpected (but ignored) cache key mismatch.  " +
                    "Our value of 0x" +
                    XFormatter.toHex4(connectedConfigKey) +
                    " != ECU's value of 0x" +
                    XFormatter.toHex4(rawConfigKey));
        }

        connectedConfigKey = rawConfigKey;

        record.getField("EXT_SU_CONFIG_KEY").setValue(
                getLocalConfigKey());
        record.getField("EXT_SU_DIRECTACCESS_KEY").setValue(
                getLocalDirectAccessKey());

        sendConfigRecordUpdate(record);

        connectedConfigKey = getLocalConfigKey();
        connectedDirectAccessKey = getLocalDirectAccessKey();
    }

    /**
     * With cache keys in use, a new random direct-access key is generated and written to the ECU
     * before command 11 is sent. populateByteRecordFromDevice uses stored bytes only while the
     * local and ECU direct-access keys match.
     */
    public void saveConfig() throws IOException, DeviceException {
        if (connectedUseCacheKeys) {
            setLocalDirectAccessKey(createNewCacheKey());
            sendCacheKeyUpdate();
        }

        ECMLinkCommand writeCmd = new ECMLinkCommand(11);
        local_sendCommand(writeCmd);
    }

    protected boolean device_isConnected() {
        return getCurrentPort() != null;
    }

    /**
     * Resets the parser, drops the port and stops the stream. Unless keepCacheAcrossConnection is
     * set, it also forgets the staged records and local keys and zeroes the response time, so the
     * next connect reads everything again.
     */
    protected void device_closeConnection() {
        if (loggingFiner) {
            logger.finer("Called");
        }

        ECMLinkCommand.resetParseBuffer();
        setCurrentPort(null);
        tearDownStream();
        if (!keepCacheAcrossConnection) {
            lastResponseCommandMillis = 0;
            stagingRecordCache.clear();
            clearLocalCacheKeys();
        }
    }

    protected boolean device_supportsDeviceId(int deviceId) {
        return isSupportedDeviceId(deviceId);
    }

    public static boolean isSupportedDeviceId(int deviceId) {
        return ListUtil.isInList(deviceId, ECMLinkDeviceMap.ALL_ECMLINK_DEVICE_IDS_LIST);
    }

    protected Object device_sendCommand(DeviceCommand cmd) throws IOException, DeviceException {
        ECMLinkCommand realCmd = (ECMLinkCommand) cmd;

        if (realCmd.getCmdId() == 0) {
            // Command 0 only triggers the connection; nothing is sent
            return realCmd;
        } else {
            return _device_sendCommand(cmd, getCurrentPort());
        }
    }

    /**
     * Wraps one exchange in commandSendStart and commandSendEnd events. Any failure, including a
     * runtime exception, fires commandSendEndError and sets the current port to null, which
     * device_isConnected then sees through getCurrentPort.
     */
    private Object _device_sendCommand(DeviceCommand genericCmd, DevicePort port)
            throws IOException, DeviceException {
        if (port == null || !port.isOpen()) {
            throw new IOException("Port closed before sendCommand");
        }

        boolean complete = false;

        deviceListeners.fire("commandSendStart");
        try {
            Object rval = __device_sendCommand(genericCmd, port);
            complete = true;
            deviceListeners.fire("commandSendEnd");
            return rval;
        } catch (DeviceException ex) {
            if (loggingFinest) {
                logger.finest("Got exception: " + ex);
                logger.finest("CLOSING PORT");
            }
            throw ex;
        } catch (IOException ex) {
            if (loggingFinest) {
                logger.finest("Got exception: " + ex);
                logger.finest("CLOSING PORT");
            }
            throw ex;
        } finally {
            if (!complete) {
                deviceListeners.fire("commandSendEndError");
                setCurrentPort(null);
            }
        }
    }

    /**
     * Writes four filler bytes and then the command bytes, for up to getTryCount() attempts,
     * waiting each time for a reply whose id is the command id with bit 7 set. Example: command 2
     * expects reply 0x82. When every attempt times out it throws DeviceTimeoutException, and an
     * interrupted wait becomes DeviceInterruptedException.
     */
    private Object __device_sendCommand(DeviceCommand genericCmd, DevicePort port)
            throws IOException, DeviceException {
        ECMLinkCommand cmd = (ECMLinkCommand) genericCmd;

        if (loggingFiner) {
            logger.finer(new StringBuffer().append("Sending ").append(cmd.toString()).toString());
        }

        int expectResponseId = (cmd.getCmdId()) | 0x80;

        long byteDelayMillis = this.byteDelayMillis;

        // Without a V3 list, RTS is raised manually for commands with an odd
        //	checksum and for the ping command
        boolean useV3 = ECMLinkDeviceMap.isV3List(getConfiguredDeviceListId());
        // Example: a checksum of 0x37 has bit 0 set, so RTS is managed by hand; a checksum of 0x36
        // on command 2 leaves RTS low, while command 8 always uses manual RTS.
        boolean manuallyManageRTS =
                !useV3 && ((cmd.getChecksum() & 1) == 1 ||
                        cmd.getCmdId() == 8);

        // Outside test mode, ordinary commands get at least 2ms between bytes. Commands whose
        // isEngineStopRequired() is true, and all commands in test mode, use no delay, so their
        // command bytes go out in a single write.
        if (!testmode && byteDelayMillis < 2L && !cmd.isEngineStopRequired()) {
            byteDelayMillis = 2L;
        } else if (testmode || cmd.isEngineStopRequired()) {
            byteDelayMillis = 0L;
        }

        if (useV3) {
            // Stream data seen within 500ms, or a pause within the last second, leads to another
            // pause by raising RTS. RTS then stays under manual control until the finally block
            // drops it.
            if (hasSeenRecentStreamData() || hasRecentlyPausedStreem()) {
                logger.info("Attempting to pause stream");
                port.setRTS(true);
                manuallyManageRTS = true;
                // Give the ECU a moment to see the raised RTS line
                try {
                    Thread.sleep(200);
                } catch (java.lang.InterruptedException ex) {
                }
                lastStreamPauseMillis = System.currentTimeMillis();
            }
        }

        if (!manuallyManageRTS) {
            port.setRTS(false);
        }

        // Filler byte sent four times ahead of each command
        int rstByteId = 0x5a;

        // Non-V3 2G lists use 0 as the filler byte instead of 0x5a.
        if (!useV3 && ECMLinkDeviceMap.is2GDSMList(getConfiguredDeviceListId())) {
            rstByteId = 0;
        }

        ECMLinkCommand rval = null;
        int[] cmdBytes = cmd.getRawBytes();
        int sendCt = cmd.getTryCount();

        try {
            while (sendCt > 0) {
                // Indices -4 to -1 send the filler byte; index 0 and above send command bytes.
                for (int i = -4; i < cmdBytes.length; ++i) {
                    int val = (i >= 0) ? cmdBytes[i] & 255 : rstByteId;

                    try {
                        if (byteDelayMillis > 0) {
                            Thread.sleep(byteDelayMillis);
                        }
                    } catch (java.lang.InterruptedException ex) {
                    }

                    if (manuallyManageRTS) {
                        port.setRTS(true);
                    }

                    // Without a byte delay, the command bytes go out in a
                    //	single write
                    if (byteDelayMillis > 0 || i < 0) {
                        if (loggingFinest) {
                            logOutput(val);
                        }
                        port.putBytes(new int[]{val}, 0, 1);
                    } else {
                        if (loggingFinest) {
                            for (int j = 0; j < cmdBytes.length; ++j) {
                                logOutput(cmdBytes[j]);
                            }
                        }
                        port.putBytes(cmdBytes, 0, cmdBytes.length);
                        // After the bulk write, i moves past the end so that the loop's ++i ends
                        // it.
                        i += cmdBytes.length;
                    }

                    if (manuallyManageRTS) {
                        port.setRTS(true);
                    }
                }

                if (manuallyManageRTS) {
                    port.setRTS(true);
                }

                // rval is still null when passed here, so a timed-out wait returns null and the
                // retry path runs.
                rval = waitForIncomingCommand(expectResponseId,
                        cmd.getTimeoutMillis(), rval);

                if (rval != null) {
                    break;
                } else {
                    try {
                        if (sendCt > 1) {
                            logger.fine("Issuing retry of timed out command");
                            Thread.sleep(DEFAULT_RETRY_DELAY_MILLIS);
                        } else {
                            logger.fine("Command timed out, no more retries allowed");
                        }
                    } catch (java.lang.InterruptedException ex) {
                    }
                }
                --sendCt;
            }
        } catch (InterruptedException ex) {
            // Only the reply wait can raise this; the sleeps swallow their own interruptions.
            throw new DeviceInterruptedException(
                    "Interrupted while waiting for reply");
        } finally {
            // Manually raised RTS is dropped on every exit path, including timeouts and
            // exceptions.
            if (manuallyManageRTS) {
                port.setRTS(false);
            }
        }

        if (rval == null) {
            throw new DeviceTimeoutException("No response received!");
        } else {
            return rval;
        }
    }

    /**
     * Logs one sent byte in hex and decimal at FINEST level.
     */
    protected void logOutput(int val) {
        StringBuffer buf = new StringBuffer();
        buf.append("Output: 0x");
        buf.append(XFormatter.toHex2(val));
        buf.append(" (");
        buf.append(Integer.toString(val));
        buf.append(")");
        logger.finest(buf.toString());
    }

    /**
     * Keep-alive: when connected, not streaming and with no reply for at least a second, it reads
     * one byte at the device's option location start. Errors other than ThreadDeath are only
     * logged.
     */
    protected void device_poll() {
        if (loggingFinest) {
            logger.finest("Called");
        }

        if ((System.currentTimeMillis() - lastResponseCommandMillis) <
                MINIMUM_POLL_INTERVAL_MILLIS) {
            return;
        }
        if (!device_isConnected()) {
            return;
        }
        if (DatasetManager.getInstance().isStreaming()) {
            // ECU is pumping out other data
            return;
        }

        try {
            getLocBytes(connectedDeviceId,
                    getOptLocStart(connectedDeviceId), 0, 1);
            if (loggingFinest) {
                logger.finest("Poll completed OK");
            }
        } catch (ThreadDeath ex) {
            throw ex;
        } catch (Exception ex) {
            if (loggingFinest) {
                logger.finest("Got exception: " + ex);
            }
        }
    }

    /**
     * Parses every complete frame in the received bytes. Id 143 frames are stream data and go to
     * the stream thread, stamped with the last sync byte time. All other frames replace
     * incomingCommand and wake the waiting sender; among those, only response frames update
     * lastResponseCommandMillis.
     */
    protected void device_parseAndDispatchRxData(int[] input, int len) {
        ECMLinkCommand cmd = ECMLinkCommand.parseIncomingData(input, len);

        while (cmd != null) {
            if (loggingFine) {
                logger.finer("Successfully parsed " + cmd.toString());
            }

            if (cmd.getCmdId() == 143) {
                // Stream data goes to the stream thread
                lastResponseCommandMillis = ECMLinkCommand.getLastSyncByteRcvMillis();
                lastStreamRcvdMillis = lastResponseCommandMillis;
                ECMLinkStreamThread localStreamThread = streamThread;
                if (localStreamThread != null) {
                    localStreamThread.queueCmdData(cmd, lastResponseCommandMillis);
                }
            } else {
                synchronized (incomingMutex) {
                    if (cmd.isResponseCmd()) {
                        lastResponseCommandMillis = ECMLinkCommand.getLastSyncByteRcvMillis();
                    }
                    incomingCommand = cmd;
                    incomingMutex.notifyAll();
                }
            }

            cmd = ECMLinkCommand.parseExistingData();
        }
    }

    /**
     * Registers the record adapter and the data adapter once per manager; the installed flag,
     * checked under synchronization, makes repeat calls do nothing.
     */
    public synchronized void manager_install() {

        if (!installed) {
            ConfigRecord.addKnownRecordAdapter(new ECMLinkRecordAdapter());
            dataAdapter = new ECMLinkDataAdapter(this);
            DataManager.addKnownDataAdapter(dataAdapter);

            installed = true;
        }
    }

    public String device_getDeviceDisplayName(int deviceId) {
        return ECMLinkDeviceMap.getDeviceDisplayName(deviceId);
    }

    protected String device_getPreferencesId() {
        return "ECMLinkDevice";
    }

    protected int device_getConnectedDeviceId() throws IOException, DeviceException {
        setConnected(true);
        return connectedDeviceId;
    }

    protected int device_getConnectedSerialNum() throws IOException, DeviceException {
        setConnected(true);
        return connectedSerialNum;
    }

    protected int device_getConnectedFirmwareId() throws IOException, DeviceException {
        setConnected(true);
        return connectedFirmwareId;
    }

    protected DeviceDatastreamInterface device_createDatastreamInterface() {
        return new ECMLinkDeviceDatastream(this);
    }

    /**
     * Waits on incomingMutex for a reply with the expected id. A reply with another id stays in
     * incomingCommand and waiting resumes. Example: with a 500ms timeout, a non-matching reply at
     * 200ms leaves 300ms to wait again; the loop stops once 50ms or less remain. incomingCommand
     * is checked only after each wait returns. On timeout lastSent comes back unchanged.
     */
    private ECMLinkCommand waitForIncomingCommand(int expectResponseId,
                                                  long timeoutMillis, ECMLinkCommand lastSent)
            throws InterruptedException {
        if (timeoutMillis == -1L) {
            timeoutMillis = cmdTimeoutMillis;
        }

        long startMillis = System.currentTimeMillis();

        synchronized (incomingMutex) {
            for (; ; ) {
                // Give up once less than 50ms of the timeout remain
                long needWaitMillis = timeoutMillis -
                        (System.currentTimeMillis() - startMillis);
                if (needWaitMillis <= 50) {
                    break;
                }
                incomingMutex.wait(needWaitMillis);
                if (incomingCommand != null) {
                    if (incomingCommand.getCmdId() == expectResponseId) {
                        lastSent = incomingCommand;
                        incomingCommand = null;
                        break;
                    }
                }
            }
        }

        return lastSent;
    }

    private void populateRecordDataFromDevice(StagingRecord cache) throws
            IOException, DeviceException {
        if (loggingFine) {
            logger.fine("Reading and caching data from ECU for recordID " +
                    cache.cachedObjId);
        }

        if (cache.isTypeConfigRecord()) {
            populateConfigRecordFromDevice(cache);
        } else if (cache.isTypeByteRecord()) {
            populateByteRecordFromDevice(cache);
        }

        if (loggingFine) {
            logger.fine("Cached data read OK");
        }
    }

    /**
     * Uses stored Preferences bytes when cache keys are in use, the local direct-access key
     * matches the ECU's and the stored length equals the descriptor size. Otherwise it reads the
     * addresses in runs of consecutive addresses. Example: addresses {0x10, 0x11, 0x12, 0x20} read
     * 3 bytes at 0x10 and then 1 byte at 0x20. Freshly read bytes are stored back when cache keys
     * are in use.
     */
    private void populateByteRecordFromDevice(StagingRecord cache)
            throws DeviceInvalidDataException, IOException, DeviceException {
        ByteRecordDescriptor descriptor = cache.getInitDataDescriptor();
        int[] newRaw = null;

        int[] byteAddrs = descriptor.getByteAddrs();
        String nodeKey = getDirectAccessCacheKey(descriptor.getRecordId());
        Preferences node = getDirectAccessNode();

        if (connectedUseCacheKeys &&
                getLocalDirectAccessKey() == connectedDirectAccessKey) {
            byte[] cachedBytes = node.getByteArray(nodeKey, null);
            if (cachedBytes != null && cachedBytes.length ==
                    descriptor.getByteSize()) {
                newRaw = XFormatter.toIntArray(cachedBytes);
                logger.finest(
                        new StringBuffer().append("Used cache data for ByteRecord ID '").append(descriptor.getRecordId()).append("' for deviceId 0x")
                                .append(XFormatter.toHex4(
                                        getConnectedDeviceId() * 256 + getConnectedDefinitionId()))
                                .append(", length=").append(newRaw.length).toString());
            }
        }

        if (newRaw == null) {
            newRaw = new int[descriptor.getByteSize()];
            int blockStart = 0;
            int blockHead = byteAddrs[0];

            for (int i = 1; i < newRaw.length; ++i) {
                // Is this byte contiguous with the previous byte?
                if (blockHead + 1 == byteAddrs[i]) {
                    ++blockHead;
                    continue;
                }

                int[] buf = readDataBlock(byteAddrs[blockStart], i - blockStart);
                System.arraycopy(buf, 0, newRaw, blockStart, i - blockStart);
                blockStart = i;
                blockHead = byteAddrs[i];
            }

            // Reads the final run, which the loop never does itself because it only reads when it
            // finds a gap.
            if (blockStart < newRaw.length) {
                int[] buf = readDataBlock(byteAddrs[blockStart],
                        newRaw.length - blockStart);
                System.arraycopy(buf, 0, newRaw, blockStart,
                        newRaw.length - blockStart);
            }

            if (connectedUseCacheKeys) {
                node.putByteArray(nodeKey, XFormatter.toByteArray(newRaw));
            }

            logger.finest(
                    new StringBuffer().append("Read ByteRecord ID '").append(descriptor.getRecordId()).append("' for deviceId 0x")
                            .append(XFormatter.toHex4(
                                    getConnectedDeviceId() * 256 + getConnectedDefinitionId()))
                            .append(", length=").append(newRaw.length).toString());
        }

        ByteRecord byteRecord = new ByteRecord(getConnectedDeviceId(),
                getConnectedDefinitionId(), descriptor, newRaw);
        cache.setCachedObj(byteRecord);

        updateRecordSetIfNotEmpty(cacheData.byteRecordSet, byteRecord);
    }

    /**
     * DTC ids -1, -2 and -3 are read through command 9, and other ids are read from memory at the
     * staged location. If the adapter returns no record, the staging entry stays empty.
     */
    private void populateConfigRecordFromDevice(StagingRecord cache)
            throws DeviceInvalidDataException, IOException, DeviceException {
        int devId = getConnectedDeviceId();
        int recordId = cache.getConfigRecordId();

        ConfigRecord record = null;

        if (recordId != -1 &&
                recordId != -2 &&
                recordId != -3) {
            record = createAndReadRecord(cache, devId, recordId);
        } else {
            record = createAndReadDTCRecord(devId, recordId);
        }

        if (record == null) {
            // No registered handler
            logger.warning("Failed to create record id " + recordId +
                    ", ignoring record data.");
            return;
        }

        cache.setCachedObj(record);
        updateRecordSetIfNotEmpty(cacheData.configRecordSet, record);
    }

    /**
     * The reply payload is a list of 16-bit codes. Example: a payload length of 6 gives codes at
     * offsets 0, 2 and 4, and an odd trailing byte is ignored. For DTC2GDSMRecord the byte at
     * OBDReadiness is read as well, and a missing location is an internal error.
     */
    private ConfigRecord createAndReadDTCRecord(int deviceId, int recordId)
            throws
            DeviceInvalidDataException, IOException, DeviceException {
        ConfigRecord rval = ECMLinkRecordAdapter._createRecord(deviceId,
                recordId);
        if (rval == null) {
            return rval;
        } else if (rval instanceof DTC1GDSMRecord ||
                rval instanceof DTC2GDSMRecord) {
        } else {
            // Only the two DTC record types are accepted here.
            throw new DeviceInvalidStateException(
                    "Internal error, non-DTC record created in DTC method");
        }

        DTC1GDSMRecord newDTCRecord = (DTC1GDSMRecord) rval;

        ECMLinkCommand cmd = new ECMLinkCommand(9);
        cmd.add8Bits(0);

        ECMLinkCommand resp = local_sendCommand(cmd);

        int myLen = resp.getPayloadLength() / 2;
        List dtcs = new ArrayList();
        for (int i = 0; i < myLen; ++i) {
            dtcs.add(new Integer(resp.getPayload16Bits(i * 2)));
        }

        newDTCRecord.setDTCS(dtcs);

        if (newDTCRecord instanceof DTC2GDSMRecord) {
            DTC2GDSMRecord newDTCRecord2 = (DTC2GDSMRecord) newDTCRecord;

            Location readinessLoc =
                    DataManager.getLocationByName(deviceId, "OBDReadiness");

            if (readinessLoc == null) {
                throw new DeviceInvalidStateException(
                        "Internal error, can't find OBD2 readiness location " +
                                "for connected device");
            }

            newDTCRecord2.setReadinessValue(readLoc8(readinessLoc.getAddress()));
        }

        return rval;
    }

    /**
     * Uses stored bytes when cache keys are in use, the local config key matches the ECU's, the
     * record allows local caching and the stored length matches. Otherwise it reads the record
     * from the ECU and stores the bytes back when cache keys are in use.
     */
    private ConfigRecord createAndReadRecord(StagingRecord cache, int deviceId,
                                             int recordId)
            throws DeviceInvalidDataException, IOException, DeviceException {
        ConfigRecord record = ECMLinkRecordAdapter._createRecord(deviceId,
                recordId);
        if (record == null) {
            return record;
        }

        int location = cache.getConfigRecordLocation();
        int length = record.getByteLength();

        int[] newRaw = null;

        String nodeKey = getConfigCacheKey(recordId);
        Preferences node = getConfigNode();

        if (connectedUseCacheKeys &&
                getLocalConfigKey() == connectedConfigKey &&
                record.localCacheOK()) {
            byte[] cachedBytes = node.getByteArray(nodeKey, null);
            if (cachedBytes != null && cachedBytes.length == length) {
                newRaw = XFormatter.toIntArray(cachedBytes);
                logger.finest(
                        "Used cache data for ConfigRecord ID '" + recordId +
                                "' for deviceId 0x" +
                                XFormatter.toHex4(getConnectedDeviceId() * 256 +
                                        getConnectedDefinitionId()) +
                                ", length=" + newRaw.length);
            }
        }

        if (newRaw == null) {
            int toRead = length;
            newRaw = new int[toRead];
            int offset = 0;
            int MAX_TRANSFER_ECU = 96;
            // Example: a 200-byte record reads at offsets 0 and 96 and then 8 bytes at 192. A
            // record longer than 96 bytes therefore needs offset support, because getLocBytes
            // rejects nonzero offsets otherwise.
            while (toRead > 0) {
                int toGet =
                        (toRead > MAX_TRANSFER_ECU) ? MAX_TRANSFER_ECU : toRead;
                int[] buf = getLocBytes(deviceId, location, offset, toGet);
                System.arraycopy(buf, 0, newRaw, offset, buf.length);
                offset += buf.length;
                toRead -= buf.length;
            }

            if (connectedUseCacheKeys) {
                node.putByteArray(nodeKey, XFormatter.toByteArray(newRaw));
            }

            logger.finest(
                    "Read data for ConfigRecord ID '" + recordId +
                            "' for deviceId 0x" +
                            XFormatter.toHex4(getConnectedDeviceId() * 256 +
                                    getConnectedDefinitionId()) +
                            ", length=" + newRaw.length);
        }

        record.setFromBytes(newRaw, 0);

        return record;
    }

    /**
     * Sends command 2 with the device-specific address. When offsets are supported, the offset
     * goes out in 2-byte units, so an offset of 96 is sent as 48. Odd offsets are rejected, and
     * the reply must be exactly the requested length.
     */
    private int[] getLocBytes(int deviceId, int location, int locationOffset,
                              int length) throws IOException, DeviceException {
        if ((locationOffset & 1) == 1) {
            throw new DeviceInvalidDataException(
                    "Received invalid offset for read command");
        } else if (locationOffset > 0 && !connectedUseOffsetLoc) {
            throw new DeviceInvalidDataException(
                    "Received offset read request for " +
                            "ECU without offset functionality");
        }

        ECMLinkCommand cmd = new ECMLinkCommand(2);
        cmd.addAddrBits(deviceId, location);
        if (connectedUseOffsetLoc) {
            cmd.add8Bits(locationOffset / 2);
        }
        cmd.add8Bits(length);
        ECMLinkCommand response = local_sendCommand(cmd);

        int[] payload = response.getPayloadBytes();
        if (payload.length != length) {
            throw new DeviceInvalidDataException(
                    "Received invalid length response from read command");
        }
        return payload;
    }

    /**
     * Reads the whole setup record with one command 2 at offset 0, without the reply-length check
     * that getLocBytes applies. If the adapter returns no record, null is returned.
     */
    private ConfigRecord createAndReadSetupRecord(StagingRecord cache,
                                                  int deviceId, int recordId,
                                                  DevicePort port)
            throws DeviceInvalidDataException, IOException, DeviceException {
        ConfigRecord record = ECMLinkRecordAdapter._createRecord(deviceId,
                recordId);

        if (record == null) {
            return record;
        }

        int location = cache.getConfigRecordLocation();

        // Sent directly on the port, as the connection is still being opened
        ECMLinkCommand cmd = new ECMLinkCommand(2);
        cmd.addAddrBits(deviceId, location);
        if (connectedUseOffsetLoc) {
            cmd.add8Bits(0);
        }
        cmd.add8Bits(record.getByteLength());

        ECMLinkCommand resp = (ECMLinkCommand) _device_sendCommand(cmd,
                port);
        record.setFromBytes(resp.getPayloadBytes(), 0);

        return record;
    }

    /**
     * V3 and V1/V2 devices use different readers, and any other device id is an internal error.
     * The live TOC is changed here only when it is already populated; otherwise device_doOpenTask
     * fills it from the staged list.
     */
    private void populateTOCDataFromDevice(StagingRecord cache)
            throws IOException, DeviceException {
        logger.fine("Attempting to read TOC data from ECU");

        int deviceId = getConnectedDeviceId();
        List tocList = null;

        if (ECMLinkDeviceMap.isV3Device(deviceId)) {
            tocList = readV3TOCEnries();
        } else if (ECMLinkDeviceMap.isV1V2Device(deviceId)) {
            tocList = readV1V2TOCEntries();
        }

        if (tocList == null) {
            throw new DeviceInternalException(
                    "No supported TOC for deviceId " + deviceId);
        }

        cache.setCachedObj(tocList);

        if (!cacheData.locationTOC.isEmpty()) {
            cacheData.locationTOC.setTOCEntries(tocList);
        }
    }

    /**
     * Reads two lists: command 5 entries are marked always present and command 4 entries are not.
     * Each address is one byte, except that values of 240 and above take the next byte too.
     * Example: bytes 0xF1 0x20 give address 0xF120 = 61728, while 0x35 stays 0x35.
     */
    private List readV1V2TOCEntries() throws IOException, DeviceException {
        List aliasAssignments = DataManager.getAliasAssignments(
                getConnectedDeviceId(), getConnectedSerialNum());
        List rval = new ArrayList();

        ECMLinkCommand cmd = new ECMLinkCommand(5);
        ECMLinkCommand resp = local_sendCommand(cmd);

        int payloadLength = resp.getPayloadLength();
        for (int i = 0; i < payloadLength; ++i) {
            int addr = resp.getPayload8Bits(i);

            if (addr >= 240) {
                ++i;
                int lastAddr = resp.getPayload8Bits(i);
                addr = addr * 256 + lastAddr;
            }

            rval.add(createTOCEntry(aliasAssignments, addr, true, true));
        }

        cmd = new ECMLinkCommand(4);
        resp = local_sendCommand(cmd);

        payloadLength = resp.getPayloadLength();
        for (int i = 0; i < payloadLength; ++i) {
            int addr = resp.getPayload8Bits(i);

            if (addr >= 240) {
                ++i;
                int lastAddr = resp.getPayload8Bits(i);
                addr = addr * 256 + lastAddr;
            }

            rval.add(createTOCEntry(aliasAssignments, addr, true, false));
        }

        return rval;
    }

    /**
     * The V3 reply is a list of 16-bit addresses, so an odd payload length is rejected. The
     * always-present flags come from the data adapter.
     */
    private List readV3TOCEnries() throws IOException, DeviceException {
        int deviceId = getConnectedDeviceId();
        int serialNum = getConnectedSerialNum();

        ECMLinkCommand cmd = new ECMLinkCommand(4);
        ECMLinkCommand resp = local_sendCommand(cmd);

        int payloadLength = resp.getPayloadLength();
        if (payloadLength % 2 != 0) {
            throw new DeviceInternalException(
                    "Received an illegal payload size for TOC command");
        }

        List assignments = DataManager.getAliasAssignments(deviceId,
                serialNum);
        List tocList = new ArrayList();
        for (int i = 0; i < payloadLength; i += 2) {
            int addr = resp.getPayload16Bits(i);
            tocList.add(createTOCEntry(assignments, addr, false, false));
        }

        return tocList;
    }

    /**
     * Unknown addresses get a placeholder Location of 8 bits, or 16 bits on V3 devices when bit 15
     * of the address is set (0x8123 gives 16, 0x0123 gives 8). A matching alias assignment adds an
     * alias Location. When useDefaultAlwaysPresent is false, the data adapter decides the flag.
     */
    private LocationTOCEntry createTOCEntry(List allAssignments, int realAddr,
                                            boolean useDefaultAlwaysPresent,
                                            boolean defaultAlwaysPresent)
            throws IOException, DeviceException {
        int deviceId = getConnectedDeviceId();
        Location realLoc = DataManager.getLocationByAddress(deviceId, realAddr,
                getConnectedFirmwareId());

        Location aliasLoc = null;

        if (loggingFine) {
            logger.fine("Real TOC location: 0x" +
                    XFormatter.toHex4(realAddr) + " - " +
                    (realLoc == null ? "null" : realLoc.getDisplayName()));
        }
        if (realLoc == null) {
            logger.warning("Unknown location returned from device: " +
                    "deviceId = " + deviceId + ", address = 0x" +
                    XFormatter.toHex4(realAddr));
            int size = 8;
            if (ECMLinkDeviceMap.isV3Device(deviceId)) {
                size = ((realAddr & 0x8000) == 0x8000) ? 16 : 8;
            }
            realLoc = new Location(deviceId, realAddr, size);
        }

        AliasAssignment assign = DataManager.findAssignmentOfLocation(
                allAssignments, realLoc);
        if (assign != null) {
            aliasLoc = new Location(realLoc, assign.getFinalAlias());
            if (loggingFine) {
                logger.fine("    aliased as: " + aliasLoc.getDisplayName() +
                        ", type " + aliasLoc.getDataType());
            }
        }
        boolean alwaysPresent = defaultAlwaysPresent;

        if (!useDefaultAlwaysPresent) {
            alwaysPresent = dataAdapter.isAlwaysPresent(deviceId, realLoc);
        }

        if (loggingFine) {
            logger.fine("    alwaysPresent: " + alwaysPresent);
        }

        return new LocationTOCEntry(realLoc, aliasLoc, alwaysPresent);
    }

    /**
     * Skips the write when the new entries equal the current ones. Otherwise it writes through the
     * family's command 3 writer, which reads the list back from the ECU, and puts that read-back
     * list into both the TOC staging entry and the live TOC.
     */
    void storeTOCDataToDevice(LocationTOC newTOC) throws IOException, DeviceException {
        logger.fine("Attempting to store new TOC data to the ECU");

        int deviceId = getConnectedDeviceId();
        LocationTOC toc = getConnectedLocationTOC();
        List oldList = new ArrayList(toc.getTOCEntries());
        List newList = null;

        if (newTOC.getTOCEntries().equals(oldList)) {
            logger.fine("No changes to TOC.  Ignoring update.");
            return;
        }

        if (ECMLinkDeviceMap.isV3Device(deviceId)) {
            newList = setV3TOCEntries(newTOC.getTOCEntries());
        } else if (ECMLinkDeviceMap.isV1V2Device(deviceId)) {
            newList = setV1V2TOCEntries(newTOC.getTOCEntries());
        } else {
            throw new DeviceInternalException(
                    "No supported TOC for deviceId " + deviceId);
        }

        // Nothing was read back from the ECU
        if (newList == null) {
            return;
        }

        // The TOC staging entry is created on each rebuild in device_openConnection and stays
        // until stagingRecordCache is cleared.
        StagingRecord cache = (StagingRecord) stagingRecordCache.get(StagingRecord.CACHED_OBJ_ID_TYPE_LOC);
        cache.setCachedObj(newList);

        toc.setTOCEntries(newList);
    }

    /**
     * Capacity is 32 bytes, counting each entry's size in bits divided by 8; four 16-bit and
     * twenty-four 8-bit entries fill it exactly. Only entries that are not always present are
     * sent, addresses below 240 as one byte and others as two. The result is the list the ECU
     * reports after the write.
     */
    private List setV1V2TOCEntries(List newList) throws IOException, DeviceException {
        if (getByteSize(newList) > 32) {
            throw new DeviceInvalidStateException(
                    "The number of items to log exceeds device capacity.");
        }

        newList = getAlwaysPresent(newList, false);

        ECMLinkCommand cmd = new ECMLinkCommand(3);

        for (Iterator it = newList.iterator(); it.hasNext(); ) {
            LocationTOCEntry entry = (LocationTOCEntry) it.next();
            Location loc = entry.getRealLocation();

            if (loc.getAddress() < 240) {
                cmd.add8Bits(loc.getAddress());
            } else {
                cmd.add16Bits(loc.getAddress());
            }
        }

        local_sendCommand(cmd);
        return readV1V2TOCEntries();
    }

    /**
     * V3 devices accept up to 48 entries whatever their sizes, and each address is sent as 16
     * bits.
     */
    private List setV3TOCEntries(List newList)
            throws IOException, DeviceException {
        if (newList.size() > 48) {
            throw new DeviceInvalidStateException("The number of items to log exceeds device capacity.");
        }

        ECMLinkCommand cmd = new ECMLinkCommand(3);
        for (Iterator it = newList.iterator(); it.hasNext(); ) {
            LocationTOCEntry entry = (LocationTOCEntry) it.next();
            cmd.add16Bits(entry.getRealLocation().getAddress());
        }

        local_sendCommand(cmd);

        return readV3TOCEnries();
    }

    /**
     * Sums entry sizes in bytes with integer division, so a size below 8 bits counts as 0.
     */
    private int getByteSize(List dataSet) {
        int total = 0;

        for (Iterator it = dataSet.iterator(); it.hasNext(); ) {
            LocationTOCEntry entry = (LocationTOCEntry) it.next();
            total += entry.getLocation().getSize() / 8;
        }

        return total;
    }

    /**
     * Keeps the entries whose always-present flag equals the argument; with false, only the
     * entries that are not always present remain.
     */
    private List getAlwaysPresent(List dataSet, boolean nonAlwaysPresent) {
        List rval = new ArrayList();

        for (Iterator it = dataSet.iterator(); it.hasNext(); ) {
            LocationTOCEntry entry = (LocationTOCEntry) it.next();
            if (nonAlwaysPresent == entry.isAlwaysPresent()) {
                rval.add(entry);
            }
        }

        return rval;
    }

    /**
     * Rebuilds each TOC entry with the new alias assignments. V1/V2 devices keep each entry's
     * address and always-present flag, while V3 flags are recomputed by the data adapter. Nothing
     * changes when disconnected, when another device or serial number is connected, or when the
     * TOC is empty, and any exception is logged and swallowed.
     */
    void updateTOCWithNewAliasAssignments(int deviceId, int serialNum,
                                          List newAssignments) {
        if (loggingFine) {
            logger.fine("Attempting to process new alias assignments for " +
                    "deviceId " + deviceId + ", serialNum 0x" + serialNum);
            logger.fine("Currently connected = " + isConnected() +
                    ", connectedDeviceId = " + connectedDeviceId +
                    ", connectedSerialNum = " + connectedSerialNum);
        }

        // If disconnected, don't waste time
        if (!isConnected()) {
            return;
        }

        try {
            int nowConnectedDeviceId = getConnectedDeviceId();
            int nowConnectedSerialNum = getConnectedSerialNum();

            LocationTOC toc = getConnectedLocationTOC();

            // If connected deviceId has changed...stop
            if (nowConnectedDeviceId != deviceId ||
                    nowConnectedSerialNum != serialNum || toc.isEmpty()) {
                return;
            }

            boolean isV1V2Device = ECMLinkDeviceMap.isV1V2Device(nowConnectedDeviceId);
            List updatedList = new ArrayList();
            List currentTOC = new ArrayList(toc.getTOCEntries());
            for (Iterator it = currentTOC.iterator(); it.hasNext(); ) {
                LocationTOCEntry currentEntry = (LocationTOCEntry) it.next();
                // Regenerate the entry, but this time with the updated alias
                //	assignments
                LocationTOCEntry newEntry =
                        createTOCEntry(newAssignments,
                                currentEntry.getRealLocation().getAddress(),
                                isV1V2Device, currentEntry.isAlwaysPresent());
                updatedList.add(newEntry);
            }

            // Update the memory cache copy so that a re-connection doesn't
            //	over-write our new settings
            StagingRecord cache = (StagingRecord) stagingRecordCache.get(
                    StagingRecord.CACHED_OBJ_ID_TYPE_LOC);
            cache.setCachedObj(updatedList);
            toc.setTOCEntries(updatedList);
            cacheData.configRecordSet.setAliasAssignments(newAssignments);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Got unexpected exception", ex);
        }
    }

    /**
     * The shared set is updated only once it is populated; until then device_doOpenTask builds it
     * from the staging entries. DTC records also update the volatile copy.
     */
    private void updateRecordSetIfNotEmpty(RecordSet recordSet, BaseRecord record) {
        if (!recordSet.isEmpty()) {
            recordSet.updatePersistedRecord(record);
            if (ECMLinkRecordAdapter.DTC_TABLE_1GDSM_OBJECT_RECORD_ID.equals(
                    record.getRecordID()) ||
                    ECMLinkRecordAdapter.DTC_TABLE_2GDSM_OBJECT_RECORD_ID.equals(
                            record.getRecordID())) {
                recordSet.updateVolatileRecord(record);
            }
        }
    }

    /**
     * Writes the parts of a record that differ from its staged ECU copy. Record 51 keeps the local
     * config key, and every other write has setLocBytes generate a new one. After each chunk the
     * staged copy, the persisted set and, with cache keys, the Preferences copy are updated, so
     * after a failure midway they match the chunks already written.
     */
    private void sendConfigRecordUpdate(ConfigRecord record)
            throws IOException, DeviceException {
        int deviceId = getConnectedDeviceId();
        if (loggingFine) {
            logger.fine("Writing update to device for '" +
                    record.getDescription() + "'");
        }

        StagingRecord cache = (StagingRecord) stagingRecordCache.get(record.getRecordID());
        if (cache == null) {
            logger.info("FAILED: tried to store unsupported record '" +
                    record.getDescription() + "'");
            throw new DeviceInvalidDataException("'" +
                    record.getDescription() + "' unsupported by ECU");
        } else {
            boolean newCacheKey = true;
            if (((Number) record.getRecordID()).intValue() == 51) {
                newCacheKey = false;
                logger.info("Sending setup record...we'll not allocate a new cache key");
            }

            // Which bytes have changed?  Only write those bytes
            int loc = cache.getConfigRecordLocation();
            int newLength = record.getByteLength();

            int[] toSend = new int[newLength];
            record.putToBytes(toSend, 0);
            ConfigRecord cacheRecord = (ConfigRecord) cache.getCachedObj();
            int[] cacheBytes = new int[cacheRecord.getByteLength()];
            cacheRecord.putToBytes(cacheBytes, 0);

            // Changed blocks can only be found when offsets are supported;
            //	otherwise the whole record is written
            List updateList = connectedUseOffsetLoc ? findBlockDiffs(toSend, cacheBytes) : new ArrayList();

            // When no differences are found, or offsets are unsupported, the whole record is sent
            // from offset 0.
            if (updateList.size() == 0) {
                updateList.add(new Integer(0));
                updateList.add(new Integer(newLength));
            }

            Iterator blockMarker = updateList.iterator();
            while (blockMarker.hasNext()) {
                int start = ((Number) blockMarker.next()).intValue();
                int length = ((Number) blockMarker.next()).intValue();
                // Example: a block at 7 of length 3 becomes start 6 with length 4, because offsets
                // are sent in 2-byte units.
                if ((start & 1) == 1) {
                    --start;
                    ++length;
                }

                final int blockMax = 92;

                // Example: a 200-byte block at 0 goes out as 92 at 0, 92 at 92 and 16 at 184;
                // every chunk start stays even because 92 is even.
                while (length > 0) {
                    int maxWriteLen = (length > blockMax) ? blockMax : length;

                    int[] buf = new int[maxWriteLen];
                    System.arraycopy(toSend, start, buf, 0, maxWriteLen);
                    setLocBytes(deviceId, loc, start, buf, newCacheKey);
                    System.arraycopy(toSend, start, cacheBytes, start, maxWriteLen);

                    cacheRecord.setFromBytes(cacheBytes, 0);

                    cacheData.configRecordSet.updatePersistedRecord(cacheRecord);
                    if (connectedUseCacheKeys) {
                        Preferences node = getConfigNode();
                        String key = getConfigCacheKey(((Number)
                                cacheRecord.getRecordID()).intValue());
                        node.putByteArray(key, XFormatter.toByteArray(cacheBytes));
                    }

                    start += maxWriteLen;
                    length -= maxWriteLen;
                }
            }

            String desc = new StringBuffer().append("Successfully stored '").append(record.getDescription()).append("' to device").toString();
            logger.fine(desc);
            sendNewStatusText(desc);
        }
    }

    /**
     * Produces (start, length) pairs of changed bytes. Below index 510 the runs are exact, and
     * from 510 on a single block covers everything to the end if any byte there differs. Blocks
     * are then merged, and if more than 45% of the bytes changed and more than two blocks remain,
     * the whole record becomes one block.
     */
    private List findBlockDiffs(int[] newBytes, int[] cacheBytes) {
        int length = newBytes.length;
        List updateList = new ArrayList();

        if (loggingFinest) {
            logger.finest("Checking for differences in " + length + " bytes.");
        }

        int diffCt = findDiffBlocksBelow510(newBytes, cacheBytes, length, updateList);

        // Anything at or beyond index 510 is written as a single block
        if (length > 510) {
            boolean diff = false;
            for (int i = 510; !diff && i < length; ++i) {
                diff = cacheBytes[i] != newBytes[i];
            }

            if (diff) {
                int len = length - 510;
                updateList.add(new Integer(510));
                updateList.add(new Integer(len));
                diffCt += len;

                if (loggingFinest) {
                    logger.finest("Found difference starting at index 510 of " + len + " bytes");
                }
            }
        }

        int numBlocks = updateList.size() / 2;
        if (loggingFinest) {
            logger.finest("Found a total of " + numBlocks + " diff blocks with " + diffCt + " diff bytes");
        }

        // Example: 60 changed bytes out of 100 gives a density of 0.60; if three or more merged
        // blocks remain, the whole record is rewritten.
        float changeDensity = (float) diffCt / length;

        if (loggingFinest) {
            logger.finest("Total change density: " + XFormatter.format(changeDensity, 2));
        }

        if (loggingFinest) {
            logger.finest("Going into merge function with the following:");
            Iterator blockMarker = updateList.iterator();
            int blockNo = 1;
            while (blockMarker.hasNext()) {
                int start = ((Number) blockMarker.next()).intValue();
                int len = ((Number) blockMarker.next()).intValue();
                logger.finest("Block " + blockNo + ", start=" + start + ", len=" + len);
                ++blockNo;
            }
        }

        updateList = mergeBlockDiffs(updateList);

        if (loggingFinest) {
            logger.finest("Returned from merge function with the following:");
            Iterator blockMarker = updateList.iterator();
            int blockNo = 1;
            while (blockMarker.hasNext()) {
                int start = ((Number) blockMarker.next()).intValue();
                int len = ((Number) blockMarker.next()).intValue();
                logger.finest("Block " + blockNo + ", start=" + start + ", len=" + len);
                ++blockNo;
            }
        }

        numBlocks = updateList.size() / 2;

        if (changeDensity > 0.45F && numBlocks > 2) {

            if (loggingFinest) {
                logger.finest("Change density too high...saving all");
            }

            updateList.clear();
            updateList.add(new Integer(0));
            updateList.add(new Integer(length));
        }

        return updateList;
    }

    /**
     * Scans indices below the smaller of length and 510, adds a (start, length) pair for each run
     * of differing bytes, and returns the count of differing bytes in that range. Example:
     * differences at 3, 4 and 9 in 12 bytes give pairs (3,2) and (9,1) and a count of 3.
     */
    private int findDiffBlocksBelow510(int[] newBytes, int[] cacheBytes, int length, List updateList) {
        int lengthTouse = length > 510 ? 510 : length;
        int diffCt = 0;
        int start = -1;
        boolean diff;
        for (int i = 0; i < lengthTouse; ++i) {
            diff = cacheBytes[i] != newBytes[i];

            if (!diff) {
                if (start != -1) {
                    int len = i - start;
                    updateList.add(new Integer(start));
                    updateList.add(new Integer(len));

                    if (loggingFinest) {
                        logger.finest("Found difference starting at index " + start + " of " + len + " bytes");
                    }
                    start = -1;
                }
            } else {
                ++diffCt;
                if (start == -1) {
                    start = i;
                }
            }
        }
        if (start != -1) {
            int len = lengthTouse - start;
            updateList.add(new Integer(start));
            updateList.add(new Integer(len));

            if (loggingFinest) {
                logger.finest("Found difference starting at index " + start + " of " + len + " bytes");
            }
            start = -1;
        }
        return diffCt;
    }

    /**
     * Walks the blocks in order. The next block is absorbed when the changed bytes would exceed
     * 60% of the combined span; otherwise the current block is closed and a new one starts.
     * Example: (0,4) and (6,3) give 7 in 9 = 0.78 and merge into (0,9); then (40,2) gives 9 in 42
     * = 0.21 and starts anew. Fewer than two blocks come back unchanged.
     */
    private List mergeBlockDiffs(List updateList) {
        int numDiff = updateList.size() / 2;

        if (loggingFinest) {
            logger.finest("Trying to merge " + numDiff + " blocks of differences");
        }

        if (numDiff < 2) {
            logger.finest("Not enough diffs to even consider merge.");
            return updateList;
        }

        List mergedList = new ArrayList();

        // Start at beginning of list
        int i = 0;

        int mergedStart = ((Number) updateList.get(0)).intValue();
        int mergedLength = ((Number) updateList.get(i + 1)).intValue();
        int mergedTotalDiff = mergedLength;

        for (i += 2; i < updateList.size(); i += 2) {
            int b2Start = ((Number) updateList.get(i)).intValue();
            int b2Length = ((Number) updateList.get(i + 1)).intValue();
            int totalDiff = mergedTotalDiff + b2Length;
            int totalLength = b2Start + b2Length - mergedStart;
            float changeDensity = (float) totalDiff / totalLength;

            if (loggingFinest) {
                logger.finest("Merge loop, i=" + i + ", mergedStart = " + mergedStart + ", mergedDiffCount = " +
                        mergedTotalDiff + ", mergedLen = " + mergedLength +
                        ", b2Start = " + b2Start + ", b2Len = " +
                        b2Length + ", changeDensity = " + XFormatter.format(changeDensity, 2));
            }

            // If the combined blocks have a change density above 60%, the
            //	gap is simply included in the block to send.
            if (changeDensity > 0.6F) {
                if (loggingFinest) {
                    logger.finest("Merging current block into previous merged blocks");
                }
                mergedTotalDiff = totalDiff;
                mergedLength = totalLength;
                continue;
            } else {
                if (loggingFinest) {
                    logger.finest("Starting new merged block candidate");
                }
                mergedList.add(new Integer(mergedStart));
                mergedList.add(new Integer(mergedLength));
                mergedStart = b2Start;
                mergedLength = b2Length;
                mergedTotalDiff = b2Length;
            }
        }

        mergedList.add(new Integer(mergedStart));
        mergedList.add(new Integer(mergedLength));

        return mergedList;
    }

    /**
     * Sends command 1 with the address. With offsets it adds the offset in 2-byte units, and with
     * cache keys the ECU config key followed by the local key (new if newCacheKey). With cache
     * keys the reply must be one status byte: 0 is success, while 1 and unknown codes disconnect
     * and throw. On success the ECU key is taken to equal the local key.
     */
    private void setLocBytes(int deviceId, int loc, int locationOffset,
                             int[] buf, boolean newCacheKey)
            throws IOException, DeviceException {
        if ((locationOffset & 1) == 1) {
            throw new DeviceInvalidDataException(
                    "Received invalid offset for store command");
        } else if (locationOffset > 0 && !connectedUseOffsetLoc) {
            throw new DeviceInvalidDataException(
                    "Received offset store request for " +
                            "ECU without offset functionality");
        }

        ECMLinkCommand cmd = new ECMLinkCommand(1);
        cmd.addAddrBits(deviceId, loc);
        if (connectedUseOffsetLoc) {
            cmd.add8Bits(locationOffset / 2);
            if (connectedUseCacheKeys) {
                if (newCacheKey) {
                    setLocalConfigKey(createNewCacheKey());
                }
                cmd.add16Bits(connectedConfigKey);
                cmd.add16Bits(getLocalConfigKey());
            }
        }
        for (int i = 0; i < buf.length; ++i) {
            cmd.add8Bits(buf[i]);
        }
        ECMLinkCommand resp = local_sendCommand(cmd);

        if (connectedUseCacheKeys) {
            if (resp.getPayloadLength() == 0) {
                throw new DeviceInternalException(
                        "ECU did not like address passed in SET_LOC");
            } else if (resp.getPayloadLength() == 1) {
                int err = resp.getPayload8Bits(0);
                if (err == 1) {
                    setConnected(false);
                    throw new DeviceInternalException(
                            "ECU data is out of sync with laptop!  Reconnect and resave is required.");
                } else if (err != 0) {
                    setConnected(false);
                    throw new DeviceInternalException("Unknown error code " +
                            err + " on SET_LOC.  Reconnect and resave is required.");
                }
            } else {
                throw new DeviceInternalException(
                        "ECU responded with unknown data on SET_LOC");
            }
            connectedConfigKey = getLocalConfigKey();
        }
    }

    /**
     * Inside the transmit thread the command goes straight to device_sendCommand, and from
     * anywhere else through manager_sendCommand; the result is cast to ECMLinkCommand either way.
     */
    ECMLinkCommand local_sendCommand(DeviceCommand cmd) throws
            IOException, DeviceException {
        Object rsp;
        if (isInTxThread()) {
            rsp = device_sendCommand(cmd);
        } else {
            rsp = manager_sendCommand(cmd);
        }
        return (ECMLinkCommand) rsp;
    }

    public ECMLinkDataAdapter getDataAdapter() {
        return dataAdapter;
    }

    public long getByteDelayMillis() {
        return byteDelayMillis;
    }

    /**
     * The three tuning setters each fire a property change with the old and new values under their
     * PROPERTYNAME constant.
     */
    public void setByteDelayMillis(long byteDelayMillis) {
        long oldVal = this.byteDelayMillis;
        this.byteDelayMillis = byteDelayMillis;
        firePropertyChange(PROPERTYNAME_BYTE_DELAY_MILLIS, oldVal,
                this.byteDelayMillis);
    }

    public long getCmdTimeoutMillis() {
        return cmdTimeoutMillis;
    }

    public void setCmdTimeoutMillis(long cmdTimeoutMillis) {
        long oldVal = this.cmdTimeoutMillis;
        this.cmdTimeoutMillis = cmdTimeoutMillis;
        firePropertyChange(PROPERTYNAME_CMD_TIMEOUT_MILLIS, oldVal,
                this.cmdTimeoutMillis);
    }

    public int getConfiguredDeviceListId() {
        return configuredDeviceListId;
    }

    public void setConfiguredDeviceListId(int configuredDeviceListId) {
        int oldVal = this.configuredDeviceListId;
        this.configuredDeviceListId = configuredDeviceListId;
        firePropertyChange(PROPERTYNAME_CONFIGURED_DEVICE_LIST_ID, oldVal,
                this.configuredDeviceListId);
    }

    public void setKeepCacheAcrossConnection(boolean on) {
        keepCacheAcrossConnection = on;
    }

    /**
     * Device ids 1, 2, 3 and 8 map to 224, ids 16, 17 and 24 to 150, and id 32 to 150. Any other
     * id throws RuntimeException, which device_poll catches and logs and device_openConnection
     * lets propagate.
     */
    public static int getOptLocStart(int deviceId) {
        switch (deviceId) {
            case 1:
            case 2:
            case 3:
            case 8:
                return OPT_LOC_START_ECU_95;
            case 16:
            case 17:
            case 24:
                return OPT_LOC_START_ECU_93;
            case 32:
                return OPT_LOC_START_ECU_EVO3;
            default:
                throw new RuntimeException("getOptLocStart-invalid deviceId");
        }
    }

    public boolean doFastUpgrade() {
        return fastUpgrade;
    }

    public boolean isTestMode() {
        return testmode;
    }

    /**
     * Both subnodes are created on demand by Preferences.node, so after device_openConnection
     * removes them the next call here makes them afresh.
     */
    private final Preferences getConfigNode() {
        return cachePrefsNode.node("ecuconfig");
    }

    private final Preferences getDirectAccessNode() {
        return cachePrefsNode.node("directaccess");
    }

    /**
     * Stores config record bytes under the record id in lowercase hex after a fixed prefix; byte
     * records use their id string as is.
     */
    private final static String getConfigCacheKey(int recordId) {
        return "recordid" + XFormatter.toHex4(recordId).toLowerCase();
    }

    private final static String getDirectAccessCacheKey(String recordIdStr) {
        return recordIdStr;
    }

    /**
     * Returns a key from 1 to 65535. A rounded random value of 0 is drawn again, so a key is never
     * 0, the value device_doOpenTask treats as needing new keys.
     */
    private final static int createNewCacheKey() {
        int nextRand = 0;
        while (true) {
            if (nextRand != 0) {
                break;
            }
            nextRand =
                    (int) java.lang.Math.round(java.lang.Math.random() * 65535);
            nextRand = nextRand & 65535;
        }
        return nextRand;
    }

    /**
     * Returns -1 when nothing is stored. cachePrefsNode must already be set by device_restoreFrom.
     */
    private final int getLocalConfigKey() {
        return cachePrefsNode.getInt(PREFSNAME_ECUCONFIGKEY, -1);
    }

    private final int getLocalDirectAccessKey() {
        return cachePrefsNode.getInt(PREFSNAME_DIRECTACCESSKEY, -1);
    }

    private final void setLocalConfigKey(int newKey) {
        cachePrefsNode.putInt(PREFSNAME_ECUCONFIGKEY, newKey);
    }

    private final void setLocalDirectAccessKey(int newKey) {
        cachePrefsNode.putInt(PREFSNAME_DIRECTACCESSKEY, newKey);
    }

    /**
     * Loads the settings, falling back to the defaults, and selects the cachedata node that holds
     * the local keys and cached record bytes. The three tuning values go through their setters, so
     * property-change listeners see them.
     */
    protected void device_restoreFrom(Preferences prefsNode) {
        setByteDelayMillis(prefsNode.getInt(PROPERTYNAME_BYTE_DELAY_MILLIS,
                (int) DEFAULT_BYTE_DELAY_MILLIS));
        setCmdTimeoutMillis(prefsNode.getInt(PROPERTYNAME_CMD_TIMEOUT_MILLIS,
                (int) DEFAULT_CMD_TIMEOUT_MILLIS));
        setConfiguredDeviceListId(prefsNode.getInt(
                PROPERTYNAME_CONFIGURED_DEVICE_LIST_ID,
                DEFAULT_CONNECTION_DEVICE_LIST_ID));
        highbaudOverride = prefsNode.getBoolean(PROPERTYNAME_HIGHBAUD_OVERRRIDE, false);
        testmode = prefsNode.getBoolean(PROPERTYNAME_TEST_MODE, false);
        fastUpgrade = prefsNode.getBoolean(PROPERTYNAME_FAST_UPGRADE, false);
        cachePrefsNode = prefsNode.node("cachedata");
    }

    /**
     * Only the byte delay, command timeout and device list id are stored; highbaud, testmode and
     * fastupgrade are read in device_restoreFrom but never written here.
     */
    protected void device_storeIn(Preferences prefsNode) {
        prefsNode.putInt(PROPERTYNAME_BYTE_DELAY_MILLIS,
                (int) getByteDelayMillis());
        prefsNode.putInt(PROPERTYNAME_CMD_TIMEOUT_MILLIS,
                (int) getCmdTimeoutMillis());
        prefsNode.putInt(PROPERTYNAME_CONFIGURED_DEVICE_LIST_ID,
                configuredDeviceListId);
    }

    /**
     * Slot in stagingRecordCache holding one object last read from or written to the ECU, plus
     * what is needed to read it again. The constructor used picks the kind: the end-of-open
     * marker, a config record with its location, a byte record with its descriptor, or a TOC
     * stored under CACHED_OBJ_ID_TYPE_LOC. A null cached object means the slot still needs
     * reading.
     */
    static class StagingRecord {
        static final int TYPE_NONE = 0;
        static final int TYPE_CONFIG_RECORD = 1;
        static final int TYPE_BYTE_RECORD = 2;
        static final int TYPE_TOC = 3;
        static final String CACHED_OBJ_ID_TYPE_LOC = "LocationTOCData";

        final int recordType;
        final Object cachedObjId;
        final Object cachedObjInitData;
        Object cachedObj;
        final String description;

        StagingRecord() {
            recordType = TYPE_NONE;
            cachedObjId = null;
            cachedObjInitData = null;
            description = "";
        }

        StagingRecord(int deviceId, int recordId, int configRecordLocation) {
            recordType = TYPE_CONFIG_RECORD;
            cachedObjId = new Integer(recordId);
            cachedObjInitData = new Integer(configRecordLocation);
            description =
                    ConfigRecord.getRecordDescription(deviceId, recordId);
        }

        StagingRecord(ByteRecordDescriptorBase descriptor) {
            recordType = TYPE_BYTE_RECORD;
            cachedObjId = descriptor.getRecordId();
            cachedObjInitData = descriptor;
            description = descriptor.getListBoxName();
        }

        /**
         * Every entry built here is stored under CACHED_OBJ_ID_TYPE_LOC whatever type is passed,
         * so the map holds at most one of them; device_openConnection passes TYPE_TOC.
         */
        StagingRecord(int _recordType, String _description) {
            this.recordType = _recordType;
            cachedObjId = CACHED_OBJ_ID_TYPE_LOC;
            cachedObjInitData = null;
            description = _description;
        }

        boolean isTypeConfigRecord() {
            return recordType == TYPE_CONFIG_RECORD;
        }

        boolean isTypeByteRecord() {
            return recordType == TYPE_BYTE_RECORD;
        }

        boolean isTypeTOC() {
            return recordType == TYPE_TOC;
        }

        boolean isTypeNone() {
            return recordType == TYPE_NONE;
        }

        /**
         * The typed accessors throw IllegalStateException when called on the wrong kind of entry.
         */
        int getConfigRecordLocation() {
            if (!isTypeConfigRecord()) {
                throw new IllegalStateException(
                        "Called for non-config record entry");
            }
            return ((Integer) cachedObjInitData).intValue();
        }

        int getConfigRecordId() {
            if (!isTypeConfigRecord()) {
                throw new IllegalStateException(
                        "Called for non-config record entry");
            }
            return ((Integer) cachedObjId).intValue();
        }

        ByteRecordDescriptor getInitDataDescriptor() {
            if (!isTypeByteRecord()) {
                throw new IllegalStateException(
                        "Called for non-byte record entry");
            }
            return (ByteRecordDescriptor) cachedObjInitData;
        }

        void setCachedObj(Object obj) {
            cachedObj = obj;
        }

        Object getCachedObj() {
            return cachedObj;
        }

        BaseRecord getCachedBaseRecord() {
            return (BaseRecord) cachedObj;
        }

        List getCachedTOCList() {
            return (List) cachedObj;
        }

        boolean isEmpty() {
            return cachedObj == null;
        }

        public String toString() {
            return description;
        }
    }
}
