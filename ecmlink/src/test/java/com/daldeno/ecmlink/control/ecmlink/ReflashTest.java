package com.daldeno.ecmlink.control.ecmlink;

import static org.junit.Assert.*;

import com.daldeno.ecmlink.PreferencesTest;
import com.daldeno.ecmlink.control.DeviceUIController;
import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.exception.DeviceReflashModeException;
import com.daldeno.ecmlink.device.ecmlink.firmware.CRCCCITT;
import com.daldeno.ecmlink.device.ecmlink.firmware.FirmwareDataBlock;
import com.daldeno.ecmlink.device.ecmlink.firmware.FirmwareHeader;
import com.daldeno.ecmlink.device.exception.DeviceIncompatibleException;
import com.daldeno.ecmlink.device.records.ByteRecord;
import com.daldeno.ecmlink.util.ui.OptionalMessageDialog;

import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.device.DeviceStandIn;

/**
 * Reflash jobs against the device stand-in in this JVM: firmware upgrade from a generated .efw (the shared
 * enter / reboot-and-reconnect sequence of BaseFirmwareTask with the flash ops UpgradeFirmwareTask uses), the
 * checks UpgradeFirmwareTask makes before it asks for confirmation, and direct-access write (flash the
 * inactive bank, reboot, read back).
 */
public class ReflashTest {

    static DeviceStandIn device;
    static ECMLinkDeviceManager mgr;

    /** The main device manager as the program builds it, disconnected and set to try only the given stand-in port. */
    public static ECMLinkDeviceManager connect(int port) throws Exception {
        PreferencesTest.mainModel();
        DataManager.initialize();
        DeviceManagerFactory factory = DeviceManagerFactory.getInstance();
        if (factory.getMainDeviceManager() == null)
            factory.startUp();
        ECMLinkDeviceManager m = (ECMLinkDeviceManager) factory.getMainDeviceManager();
        // with no main window the adapter's activate() stops before it fetches the connect action that its
        // connect-status listener relabels; fetch it as the ECU menu would
        ((ECMLinkUIAdapter) DeviceUIController.findAdapterFor(m)).getActions().getConnectAction();
        m.setConnected(false);
        m.setDoPortScan(false);
        m.setInitialPortId(Integer.toString(port));
        return m;
    }

    /**
     * An .efw as the code reads it: gzip of a FirmwareHeader and 256 FirmwareDataBlocks; block 0 starts with the
     * id. Blocks past 15 are erased (0xFF), which the flash ops leave unwritten.
     */
    public static File firmwareFile(int deviceId, int firmwareId) throws IOException {
        File f = new File(Files.createTempDirectory("efw").toFile(), "fw.efw");
        Random r = new Random(firmwareId);
        try (ObjectOutputStream o = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(f)))) {
            FirmwareHeader h = new FirmwareHeader();
            h.deviceId = deviceId;
            h.firmwareId = firmwareId;
            o.writeObject(h);
            for (int b = 0; b < 256; b++) {
                FirmwareDataBlock d = new FirmwareDataBlock();
                d.blockId = b;
                d.data = new int[256];
                for (int i = 0; i < 256; i++) d.data[i] = b < 16 ? r.nextInt(256) : 0xFF;   // the rest is left blank
                if (b == 0) { d.data[0] = firmwareId >> 8; d.data[1] = firmwareId & 0xFF; }
                d.crc = CRCCCITT.calcCRC(d.data);
                o.writeObject(d);
            }
        }
        return f;
    }

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new DeviceStandIn(false);
        mgr = connect(device.listen(0));
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        mgr.setConnected(false);
        device.close();
    }

    @Test(timeout = 60000)
    public void upgradeWritesTheInactiveBankAndBootsTheNewFirmware() throws Exception {
        File efw = firmwareFile(3, 0x1301);
        FirmwareDataBlock[] blocks = new FirmwareDataBlock[256];
        try (ObjectInputStream in = new ObjectInputStream(new java.util.zip.GZIPInputStream(new FileInputStream(efw)))) {
            in.readObject();
            for (int i = 0; i < 256; i++) blocks[i] = (FirmwareDataBlock) in.readObject();
        }
        int oldBank = mgr.getConnectedBank();
        BaseFirmwareTask task = new BaseFirmwareTask(mgr) { };

        task.enterReflashMode();
        assertEquals(oldBank, task.activeBank);
        for (int i = 0; i < 16; i += 4) task.flashOps.eraseInactiveSector(task.sectorAddr_inactiveBankStart + i);
        for (int b = 0; b < 256; b++)
            task.flashOps.flashBlock(true, task.blockAddr_inactiveBankStart + b, blocks[b].data, blocks[b].crc);
        int[] crcs = new int[256];
        task.fillCRCArray(task.sectorAddr_inactiveBankStart, crcs, 0);
        for (int b = 0; b < 256; b++) assertEquals("block " + b, blocks[b].crc, crcs[b]);
        task.rebootBank = task.inactiveBank;
        task.rebootAndReconnect(false);

        assertEquals(oldBank ^ 1, mgr.getConnectedBank());
        assertEquals(0x1301, mgr.getConnectedFirmwareId());
    }

    /** A flash command is sent without autoconnect: while the ECU is disconnected it fails at once, not never. */
    @Test(timeout = 30000)
    public void flashCommandWhileDisconnectedFails() throws Exception {
        mgr.setConnected(false);
        try {
            mgr.getFlashOps().getCRCBlocks(0);
            fail("a flash command went out while disconnected");
        } catch (IOException e) {
            assertEquals("Not connected", e.getMessage());
        }
    }

    @Test(timeout = 30000)
    public void refusedReflashModeTellsWhy() throws Exception {
        try {
            device.flashRefusal = 1;
            new BaseFirmwareTask(mgr) { }.enterReflashMode();
            fail("reflash mode entered with the engine running");
        } catch (DeviceReflashModeException e) {
            assertEquals("Not allowed while engine is running.", e.getMessage());
        } finally {
            device.flashRefusal = 0;
        }
    }

    @Test(timeout = 30000)
    public void wrongFilesAreRefusedBeforeFlashing() throws Exception {
        OptionalMessageDialog.setShowingMsg("ecmlink.initial.firmware.msg", false);
        int fw = mgr.getConnectedFirmwareId();
        try {
            new UpgradeFirmwareTask(mgr).doReflash(firmwareFile(32, 0x1302));   // an EVO3 file on a 2G ECU
            fail("an EVO3 firmware file was taken for a 2G ECU");
        } catch (DeviceIncompatibleException e) {
            assertEquals("Chosen file is not compatible with your ECU.", e.getMessage());
        }
        assertEquals(fw, mgr.getConnectedFirmwareId());

        File notFirmware = new File(Files.createTempDirectory("efw").toFile(), "settings.efw");
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(notFirmware)))) {
            o.writeLong(-8413223053834044884L);                                  // a firmware request, not firmware
            o.writeInt(1);
        }
        try {
            new UpgradeFirmwareTask(mgr).doReflash(notFirmware);
            fail("a file of another kind was taken as firmware");
        } catch (IOException e) {
            assertEquals("Failed to open settings.efw", e.getMessage());
        }
    }

    @Test(timeout = 60000)
    public void directAccessChangeIsFlashedAndReadBack() throws Exception {
        OptionalMessageDialog.setShowingMsg("ecmlink.direct.access.process.msg", false);
        OptionalMessageDialog.setShowingMsg("ecmlink.direct.access.final.msg", false);
        int oldBank = mgr.getConnectedBank();
        Map records = mgr.getByteRecordSet().getPersistentRecordMapCopy();
        ByteRecord idle = (ByteRecord) records.get("idle-targets");
        int[] bytes = idle.getRawBytesCopy();
        bytes[0] = bytes[0] == 100 ? 101 : 100;
        idle.setFromBytes(bytes, 0);

        List changes = mgr.gatherUpdatedBytes(records);
        assertEquals(2, changes.size());                                        // one (address, value) pair
        new DirectAccessUpdateTask(mgr, changes).doReflash();

        assertEquals(oldBank ^ 1, mgr.getConnectedBank());
        assertArrayEquals(bytes, mgr.readDataBlock(idle.getByteAddrs()[0], bytes.length));
        assertArrayEquals(bytes, ((ByteRecord) mgr.getByteRecordSet().getPersistedRecord("idle-targets")).getRawBytesCopy());
    }
}
