/*
 * Connects the shared ECMLink manager to a DeviceStandIn once for the class and makes a temporary
 * directory for the files. Each test writes a file from what the connected manager holds and reads
 * it back the way the program does. It then compares identity fields and record bytes with the
 * live values, the record bytes through the assertSameBytes helper.
 */
package com.daldeno.ecmlink.device.ecmlink;

import static org.junit.Assert.*;

import com.daldeno.ecmlink.control.ecmlink.ReflashTest;
import com.daldeno.ecmlink.device.ecmlink.firmware.FirmwareUpgradeRequest;
import com.daldeno.ecmlink.device.records.ByteRecordSet;
import com.daldeno.ecmlink.device.records.ByteRecordSetFile;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.view.ecmlink.DirectAccessTab;

import java.io.*;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.device.DeviceStandIn;

/**
 * Files made from a connected ECU (stand-in in this JVM): a firmware request (.fwr) written and, as File > Open opens
 * it, read back; the live direct-access set saved to .eda and opened into an offline Direct Access tab.
 */
public class DeviceFilesTest {

    private static DeviceStandIn device;
    private static ECMLinkDeviceManager mgr;
    private static File dir;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new DeviceStandIn(false);
        mgr = ReflashTest.connect(device.listen(0));
        dir = Files.createTempDirectory("devfiles").toFile();
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        mgr.setConnected(false);
        device.close();
    }

    /**
     * Two record sets match when they hold the same record ids and each persisted record writes
     * the same bytes as its counterpart; both buffers take the expected record's length.
     */
    private static void assertSameBytes(RecordSet expected, RecordSet actual) {
        assertEquals(expected.getPersistentRecordMap().keySet(), actual.getPersistentRecordMap().keySet());
        for (Iterator it = expected.getPersistentRecordMap().keySet().iterator(); it.hasNext(); ) {
            Object id = it.next();
            int[] e = new int[expected.getPersistedRecord(id).getByteLength()];
            int[] a = new int[e.length];
            expected.getPersistedRecord(id).putToBytes(e, 0);
            actual.getPersistedRecord(id).putToBytes(a, 0);
            assertArrayEquals(id.toString(), e, a);
        }
    }

    @Test(timeout = 30000)
    public void firmwareRequestIsWrittenAndReadBack() throws Exception {
        File fwr = new File(dir, "serial2A17.fwr");
        new FirmwareUpgradeRequest(mgr).write(fwr);

        FirmwareUpgradeRequest read = FirmwareUpgradeRequest.read(fwr);
        // 3, 0x2A17 and 1 are the device id, serial number and definition id expected from the
        // connected device; the file name only mirrors the serial.
        assertEquals(3, read.deviceId);
        assertEquals(0x2A17, read.serialNum);
        assertEquals(1, read.definitionId);
        assertEquals(mgr.getConnectedFirmwareId(), read.firmwareId);
        assertEquals(mgr.getConnectedLocationTOC(), read.toc);
        assertSameBytes(mgr.getByteRecordSet(), read.byteRS);
        assertSameBytes(mgr.getConfigRecordSet(), read.configRS);
    }

    @Test(timeout = 30000)
    public void directAccessSetIsSavedAndOpened() throws Exception {
        File eda = new File(dir, "directaccess.eda");
        ByteRecordSet live = mgr.getByteRecordSet();
        new ByteRecordSetFile(live, null).saveAs(eda);                       // what the tab's Save As does

        DataInputStream in = new DataInputStream(new FileInputStream(eda));
        // The device id is read from the start of the file on a separate stream, which is closed
        // before load opens the file again.
        assertEquals(3, ByteRecordSetFile.readDeviceId(in));                 // what File > Open checks first
        in.close();
        RecordSet opened = ByteRecordSetFile.load(eda).getRecordSet();
        assertSameBytes(live, opened);
        // The offline tab takes its name from the file, so a file saved as directaccess.eda gives
        // a tab named directaccess.
        assertEquals(eda.getName().replace(".eda", ""), new DirectAccessTab(ByteRecordSetFile.load(eda)).getTabName());
    }
}
