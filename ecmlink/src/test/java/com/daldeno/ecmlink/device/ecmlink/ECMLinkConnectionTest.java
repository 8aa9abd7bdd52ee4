package com.daldeno.ecmlink.device.ecmlink;

import static org.junit.Assert.*;

import com.daldeno.ecmlink.control.ecmlink.ReflashTest;
import com.daldeno.ecmlink.device.SerialPortManager;
import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.exception.DeviceInvalidDataException;
import com.daldeno.ecmlink.device.ecmlink.records.DTC2GDSMRecord;
import com.daldeno.ecmlink.device.ecmlink.records.FuelV4Record;
import com.daldeno.ecmlink.device.records.Float8ListField;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.view.ecmlink.ECMLinkConfigDialog;

import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.device.DeviceStandIn;

/**
 * Through the main device manager against the device stand-in on a localhost port: connect / disconnect and the
 * identity the device-info tab shows (ECMLinkDeviceInfoTab.populateStatusLabels); and the live Settings tab's
 * device side, as its sub-tabs, DTC buttons and ECU > Reset fuel trims call it: a changed record is saved and read
 * back after a reconnect, a record the ECU does not serve is refused, DTCs are read and cleared, and the long-term
 * fuel trim cells are reset; and the connection settings dialog's port list.
 */
public class ECMLinkConnectionTest {

    static DeviceStandIn device;
    static ECMLinkDeviceManager mgr;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new DeviceStandIn(false);
        mgr = ReflashTest.connect(device.listen(0));
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        mgr.setConnected(false);
        device.close();
    }

    @Test(timeout = 30000)
    public void connectShowsTheIdentityAndDisconnectClearsIt() throws Exception {
        mgr.setConnected(true);
        assertTrue(mgr.isConnected());
        int id = mgr.getConnectedDeviceId();
        assertEquals("ECMLink 2G DSM v3", ECMLinkDeviceMap.getDeviceDisplayName(id));
        assertEquals("3.18.0", ECMLinkDeviceMap.getDeviceVersionString(id, mgr.getConnectedBootId()));
        mgr.setConnected(false);
        assertFalse(mgr.isConnected());
    }

    /** As SettingsSubTab.saveTabToECU: edit a copy of the ECU's records, send the changed ones. */
    @Test(timeout = 30000)
    public void savedFuelTableIsReadBackAfterReconnect() throws Exception {
        Map cfg = mgr.getConfigRecordSet().getPersistentRecordMapCopy();
        Float8ListField table = (Float8ListField) RecordSet.getRecord(46, cfg).getField("FuelTable");
        table.put(0, new Float(12.5f));
        table.put(16, new Float(-20.3125f));
        mgr.sendUpdatedConfigRecords(cfg);

        mgr.setConnected(false);
        Map back = mgr.getConfigRecordSet().getPersistentRecordMap();
        Float8ListField read = (Float8ListField) RecordSet.getRecord(46, back).getField("FuelTable");
        assertEquals(12.5f, read.get(0).floatValue(), 0.01f);
        assertEquals(-20.3125f, read.get(16).floatValue(), 0.01f);
    }

    @Test(timeout = 30000)
    public void recordTheEcuDoesNotServeIsRefused() throws Exception {
        Map cfg = mgr.getConfigRecordSet().getPersistentRecordMapCopy();
        cfg.put(new Integer(55), new FuelV4Record(3));
        try {
            mgr.sendUpdatedConfigRecords(cfg);
            fail("record 55 was sent");
        } catch (DeviceInvalidDataException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith("unsupported by ECU"));
        }
    }

    /** As DTC2GTab's Update All / Clear All. */
    @Test(timeout = 30000)
    public void dtcsAreReadAndCleared() throws Exception {
        mgr.updateDTCRecord();
        DTC2GDSMRecord dtc = (DTC2GDSMRecord) RecordSet.getRecord(-2, mgr.getConfigRecordSet().getPersistentRecordMap());
        assertEquals(0x0420, ((Integer) dtc.getDTCs().get(0)).intValue());
        assertEquals(0x0135, ((Integer) dtc.getDTCs().get(1)).intValue());
        mgr.clearDTCs();
        assertEquals(0, ((Integer) dtc.getDTCs().get(0)).intValue());
    }

    /** As ECMLinkUIAdapter.resetLTFT: 0x80 into the three trim cells, found by name in the definitions. */
    @Test(timeout = 30000)
    public void resetLTFTCentersTheTrimCells() throws Exception {
        String[] cells = {"LTFuelTrim1", "LTFuelTrim2", "LTFuelTrim3"};
        int off = 0;
        for (String c : cells)
            off += Math.abs(mgr.readLoc8(DataManager.getLocationByName(mgr.getConnectedDeviceId(), c).getAddress()) - 0x80);
        assertTrue("learned trims " + off, off > 3);
        for (String c : cells)
            mgr.setLoc8ByName(c, 0x80);
        for (String c : cells)   // the engine model may learn one step meanwhile
            assertEquals(c, 0x80, mgr.readLoc8(DataManager.getLocationByName(mgr.getConnectedDeviceId(), c).getAddress()), 1);
    }

    /** ECU > Connection settings: the modal dialog follows the OS port list while it is open, and not after. */
    @Test(timeout = 30000)
    public void connectionSettingsFollowThePortListOnlyWhileOpen() throws Exception {
        SerialPortManager ports = SerialPortManager.getInstance();
        int before = ports.getPropertyChangeListeners("portIdListFromOsModel").length;
        ECMLinkConfigDialog dialog = ECMLinkConfigDialog.getInstance(null, mgr);
        SwingUtilities.invokeLater(dialog::open);
        while (!dialog.isShowing())
            Thread.sleep(50);
        int whileOpen = ports.getPropertyChangeListeners("portIdListFromOsModel").length;
        SwingUtilities.invokeAndWait(dialog::close);
        assertEquals(before + 1, whileOpen);
        assertEquals(before, ports.getPropertyChangeListeners("portIdListFromOsModel").length);
    }
}
