package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.data.AliasAssignment;
import com.daldeno.ecmlink.device.data.AliasAssignmentInterface;
import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.records.ConfigRecordSet;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.FileUtils;
import com.daldeno.ecmlink.util.GenericListenerAdapter;
import com.daldeno.ecmlink.util.XFormatter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A ConfigRecordSet for configuration settings common to all ECMLink
 * devices, but does not contain any firmware version specific settings
 */
public class ECMLinkConfigRecordSet extends ConfigRecordSet {

    /**
     * The original serial number of the device used to create this record set.
     */
    protected final int originalSerialNum;

    /**
     * The original assignments of aliases to offsets
     */
    protected List aliasAssignments;

    /**
     * A list of listeners to notify when new alias assignments
     */
    private final GenericListenerAdapter aliasListeners =
            new GenericListenerAdapter(AliasAssignmentInterface.class);

    /**
     * Current version of filestructure
     */
    private static final int FILE_VERSION = 1;

    /**
     * Uniquely identifies this file type
     */
    private static final long FILE_MARKER = 6221538772117830889L;

    /**
     * Construct a new ECMLinkConfigRecordSet
     */
    public ECMLinkConfigRecordSet(int deviceId, int serialNum) {
        // A device id of 0 skips the DataManager lookup and starts with no alias assignments.
        this(deviceId, serialNum, deviceId != 0
                ? DataManager.getAliasAssignments(deviceId, serialNum)
                : Collections.EMPTY_LIST);
    }

    /**
     * Construct a new ECMLinkConfigRecordSet
     */
    public ECMLinkConfigRecordSet(int deviceId, int serialNum, List assignment) {
        // The list is copied and wrapped so that later changes to the caller's list cannot reach
        // this set, and callers cannot alter the returned list.
        super(deviceId);
        originalSerialNum = serialNum;
        aliasAssignments =
                Collections.unmodifiableList(new ArrayList(assignment));
    }

    /**
     * Copy constructor
     */
    public ECMLinkConfigRecordSet(ECMLinkConfigRecordSet rec) {
        // The persisted map is copied, but the alias list is shared; this is sound because the
        // list is unmodifiable.
        super(rec.getDeviceId());
        setPersistedMap(rec.getPersistentRecordMapCopy());
        originalSerialNum = rec.originalSerialNum;
        aliasAssignments = rec.aliasAssignments;
    }

    /**
     * Sets the current list of AliasAssignment objects, and notifies
     * any interested listeners of the change
     *
     * @param list The new list of alias assignments for the
     *             connected device
     */
    public void setAliasAssignments(List list) {
        // A fresh unmodifiable copy is stored before listeners are told, so each listener sees the
        // new list.
        aliasAssignments = Collections.unmodifiableList(new ArrayList(list));
        fireNewAliasAssignments(aliasAssignments);
    }

    /**
     * Gets the current list of AliasAssignment objects
     *
     * @return The current list of AliasAssignment objects
     */
    public List getAliasAssignments() {
        return aliasAssignments;
    }

    /**
     * Adds a listener to notify when aliases are added or removed
     *
     * @param aai The listener to add
     */
    public void addAliasAssignmentListener(AliasAssignmentInterface aai) {
        aliasListeners.addListener(aai);
    }

    /**
     * Removes the listener for alias assignment updates
     *
     * @param aai The listener to remove
     */
    public void removeAliasAssignmentListener(AliasAssignmentInterface aai) {
        aliasListeners.removeListener(aai);
    }

    /**
     * Notifies all interested listeners of a change in the assigned aliases
     *
     * @param newAliasAssignments The new AliasAssignment objects
     */
    protected void fireNewAliasAssignments(List newAliasAssignments) {
        // Listeners are copied first so one can add or remove listeners while being notified
        // without disturbing the loop.
        ArrayList copyList = new ArrayList(aliasListeners.getListeners());
        Iterator listenersIter = copyList.iterator();
        while (listenersIter.hasNext()) {
            AliasAssignmentInterface aai =
                    (AliasAssignmentInterface) listenersIter.next();
            aai.newAliasAssignments(newAliasAssignments);
        }
    }

    public int getSerialNum() {
        return originalSerialNum;
    }

    /**
     * The order here (marker and version, device id, serial number, alias list, record map) must
     * match what read() consumes.
     */
    public synchronized void write(DataOutputStream output) throws IOException {
        FileUtils
                .writeMarkerAndVersion(output, FILE_MARKER, FILE_VERSION);

        output.writeInt(originalDeviceId);
        output.writeInt(originalSerialNum);
        FileUtils.writeList(aliasAssignments, output);
        // The volatile map is written, yet read() restores it through setPersistedMap.
        writeRecordMap(output, volatileRecordMap);
    }

    /**
     * Load ECMLinkConfigRecordSet from stream
     *
     * @param input Stream of which can be read from
     * @return The loaded ECMLinkConfigRecordSet
     * @throws IOException From underlying streams
     */
    public static RecordSet read(DataInputStream input)
            throws IOException {
        // check for backwards compatibility
        boolean old = false;

        // A second known marker identifies the older layout, which has no serial number and no
        // alias list after the device id.
        long marker = input.readLong();
        if (marker == 1263332511627593028L)
            old = true;
        else if (marker != FILE_MARKER)
            throw new IOException("Missing appropriate header information while reading ECMLinkConfigRecordSet");

        int version = input.readInt();
        // Versions newer than FILE_VERSION are refused; older or equal ones are read with the
        // current layout.
        if (version > FILE_VERSION)
            throw new IOException("Incompatible file version while reading ECMLinkConfigRecordSet");

        int originalDeviceId = input.readInt();
        int originalSerialNum = 0;
        ArrayList assignments = new ArrayList();

        // Old-format files keep serial number 0 and an empty alias list.
        if (!old) {
            originalSerialNum = input.readInt();
            System.out.println("SerialNum of datalog: 0x" + XFormatter.toHex4(originalSerialNum));
            FileUtils.readList(input, assignments, AliasAssignment.class);
        }
        Map recordMap =
                readRecordMap(input, ConfigRecordSet.reader);
        ECMLinkConfigRecordSet rec = new ECMLinkConfigRecordSet(originalDeviceId,
                originalSerialNum, assignments);
        rec.setPersistedMap(recordMap);
        return rec;
    }

    /**
     * Reads and returns the originalDeviceId field
     *
     * @param input The input stream to read
     * @return The originalDeviceId
     * @throws IOException On IO failures
     */
    public static int readDeviceId(DataInputStream input) throws IOException {
        // This reads the same header as read() and then returns only the first int, leaving the
        // stream part-way through the record set.
        long marker = input.readLong();
        if (marker != 1263332511627593028L && marker != FILE_MARKER)
            throw new IOException("Missing appropriate header information while reading ECMLinkConfigRecordSet");

        int version = input.readInt();
        if (version > FILE_VERSION)
            throw new IOException("Incompatible file version while reading ECMLinkConfigRecordSet");

        return input.readInt();
    }
}
