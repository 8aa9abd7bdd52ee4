/*
 * Collects what an upgrade needs about one ECU: its device, serial, definition and firmware ids,
 * its location table and both record sets. It saves them as a gzipped binary file and loads them
 * back. A request can be built from a live device manager, which rejects non-V3 devices, or from
 * record sets alone. write emits a marker and version, then four ints, then the table and both
 * record sets. read checks the marker and version, and the private stream constructor then reads
 * the same fields in the same order, so any change to one side must be matched on the other.
 */
package com.daldeno.ecmlink.device.ecmlink.firmware;

import com.daldeno.ecmlink.device.data.LocationTOC;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSet;
import com.daldeno.ecmlink.device.exception.DeviceUnsupportedOperationException;
import com.daldeno.ecmlink.device.records.ByteRecordSet;
import com.daldeno.ecmlink.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FirmwareUpgradeRequest {
    public final int deviceId;
    public final int serialNum;
    public final int definitionId;
    public final int firmwareId;
    public final LocationTOC toc;
    public final ByteRecordSet byteRS;
    public final ECMLinkConfigRecordSet configRS;

    /**
     * Private constructor that reads a previously written FirmwareUpgradeRequest from a file.
     */
    private FirmwareUpgradeRequest(DataInputStream dataIn) throws IOException {
        deviceId = dataIn.readInt();
        serialNum = dataIn.readInt();
        definitionId = dataIn.readInt();
        firmwareId = dataIn.readInt();
        toc = LocationTOC.read(dataIn);
        // The result of each read is cast, so a stream holding a different record set type fails
        // with ClassCastException.
        byteRS = (ByteRecordSet) ByteRecordSet.read(dataIn);
        configRS = (ECMLinkConfigRecordSet) ECMLinkConfigRecordSet.read(dataIn);
    }

    /**
     * Constructor that gets current values from the specified device manager.
     */
    public FirmwareUpgradeRequest(ECMLinkDeviceManager deviceMgr)
            throws Exception {
        // The device id is fetched and checked before anything else, so an unsupported ECU throws
        // DeviceUnsupportedOperationException before any further device queries.
        deviceId = deviceMgr.getConnectedDeviceId();
        if (!ECMLinkDeviceMap.isV3Device(deviceId)) {
            throw new DeviceUnsupportedOperationException("This ECU does not support firmware upgrades.");
        }
        serialNum = deviceMgr.getConnectedSerialNum();
        definitionId = deviceMgr.getConnectedDefinitionId();
        firmwareId = deviceMgr.getConnectedFirmwareId();
        toc = deviceMgr.getConnectedLocationTOC();
        byteRS = deviceMgr.getByteRecordSet();
        configRS = deviceMgr.getConfigRecordSet();
    }

    /**
     * Constructor that builds a request from the given record sets.
     */
    public FirmwareUpgradeRequest(ByteRecordSet byteRS, ECMLinkConfigRecordSet configRS) {
        deviceId = byteRS.getDeviceId();
        serialNum = configRS.getSerialNum();
        definitionId = byteRS.getDefinitionId();
        // No device is queried on this path, so the firmware id is set to -1 and the location
        // table is built from the device id alone.
        firmwareId = -1;
        toc = new LocationTOC(deviceId);
        this.byteRS = byteRS;
        this.configRS = configRS;
    }

    public void write(File dataFile)
            throws IOException {
        // The streams are layered as file, gzip, buffer and data stream. Closing the outer stream
        // flushes the buffer and writes the gzip trailer, so skipping close would leave a
        // truncated file.
        DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(dataFile))));
        write(dataOut);
        dataOut.close();
    }

    private static final int FILE_VERSION = 1;
    /**
     * The marker and version are handed to FileUtils both when writing and when reading, so the
     * file header and the read check use the same values.
     */
    private static final long FILE_MARKER = -8413223053834044884L;

    public void write(DataOutputStream dataOut)
            throws IOException {
        FileUtils.writeMarkerAndVersion(dataOut, FILE_MARKER, FILE_VERSION);
        dataOut.writeInt(deviceId);
        dataOut.writeInt(serialNum);
        dataOut.writeInt(definitionId);
        dataOut.writeInt(firmwareId);
        toc.write(dataOut);
        byteRS.write(dataOut);
        configRS.write(dataOut);
    }

    public static FirmwareUpgradeRequest read(File dataFile) throws IOException {
        DataInputStream dataIn = null;
        InputStream is;
        // Fall back to a plain stream when the file is not gzipped.
        try {
            is = new GZIPInputStream(new FileInputStream(dataFile));
        } catch (IOException e) {
            is = new FileInputStream(dataFile);
        }
        dataIn = new DataInputStream(new BufferedInputStream(is));
        FirmwareUpgradeRequest result = read(dataIn);
        dataIn.close();
        return (result);
    }

    /**
     * The marker and version are consumed first, which leaves the stream positioned at deviceId
     * when the private constructor starts reading.
     */
    public static FirmwareUpgradeRequest read(DataInputStream dataIn) throws IOException {
        FileUtils.readFileVersion(dataIn, "FirmwareUpgradeRequest", FILE_MARKER, FILE_VERSION);
        FirmwareUpgradeRequest result = new FirmwareUpgradeRequest(dataIn);
        return (result);
    }
}
