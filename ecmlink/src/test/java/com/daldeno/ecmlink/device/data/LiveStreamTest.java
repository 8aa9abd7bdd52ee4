/*
 * Runs the live data path against one DeviceStandIn shared by the whole class. The ECMLink manager
 * connects to its port once. Each test drives DatasetManager's streaming flag on and off through
 * the stream helper, then checks the packets, TOC or file left in the live dataset. The device,
 * port and both managers are static and shared, so the tests that change the live TOC or the port
 * put the old value back in a finally block.
 */
package com.daldeno.ecmlink.device.data;

import static org.junit.Assert.*;

import com.daldeno.ecmlink.control.ecmlink.ReflashTest;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.exception.DeviceInvalidStateException;
import com.daldeno.ecmlink.model.FilenameModel;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.device.DeviceStandIn;

/**
 * Streaming, capturing and the captured-values TOC, through DatasetManager and the ECMLink device manager as
 * the main window's Start stream / Start capture / Captured values join them, against the device stand-in on
 * a localhost port. The managers are one per JVM: an already started main manager is reused and pointed at
 * this test's port.
 */
public class LiveStreamTest {

    static DeviceStandIn device;
    static String port;
    static DatasetManager dsm;
    static ECMLinkDeviceManager mgr;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new DeviceStandIn(false);
        mgr = ReflashTest.connect(device.listen(0));  // the main model's DatasetManager hooks its datastream
        // Kept so that a test which points the manager at another port can point it back
        // afterwards.
        port = mgr.getInitialPortId();
        dsm = DatasetManager.getInstance();
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        mgr.setConnected(false);
        device.close();
    }

    /**
     * Streams for roughly the given time and returns the live dataset's main data list as it
     * stands once streaming has stopped; callers read each element as a TSDataPacket.
     */
    static List stream(long millis) throws Exception {
        dsm.setStreaming(true);
        Thread.sleep(millis);
        dsm.setStreaming(false);
        return dsm.getLiveDataset().getMainData();
    }

    @Test(timeout = 30000)
    public void streamFramesBecomeNamedValues() throws Exception {
        List packets = stream(1500);
        assertTrue("packets: " + packets.size(), packets.size() > 20);
        // The gap between the first and last timestamps is in microseconds, so a 1500 ms stream
        // should give about 1.5e6; the 0.8e6 to 3e6 window allows for the time streaming takes to
        // start and stop.
        double span = ((TSDataPacket) packets.get(packets.size() - 1)).timestampMicros
                - ((TSDataPacket) packets.get(0)).timestampMicros;
        assertTrue("span in microseconds: " + span, span > 0.8e6 && span < 3e6);

        DisplaySet ds = new DisplaySet();
        ds.registerModels(dsm.getLiveDataset(), DataPreferences.getConverterPreferences());
        ds.setDisplayChains(DisplayChain.generateDisplayChains(dsm.getLiveDataset().getMainDataTOC()));
        DisplayChainDesc[] descs = ds.getDisplayChainDescs();
        // The loop below pairs descs[i] with values[i], so the values must come back in the same
        // order as the chain descriptors.
        float[] values = ds.getMostRecentData(ds.getDisplayPacketMaxTime());
        Map<String, Float> byName = new HashMap<String, Float>();
        for (int i = 0; i < descs.length; i++)
            byName.put(descs[i].getDisplayName(), values[i]);
        // Deregistered before any assertion, so a failed check does not leave this DisplaySet
        // attached to the live dataset.
        ds.deregisterModels();
        for (String name : new String[] {"RPM", "Airflow", "FrontO2", "Timing", "IntTemp", "CoolTemp", "KnockRet",
                "Speed", "ThrotPos"})
            assertTrue(name + " in " + byName, byName.containsKey(name));
        assertTrue("RPM " + byName.get("RPM"), byName.get("RPM") >= 700 && byName.get("RPM") <= 8000);
        assertTrue("ThrotPos " + byName.get("ThrotPos"), byName.get("ThrotPos") >= 0 && byName.get("ThrotPos") <= 100);
    }

    @Test(timeout = 30000)
    public void captureIsWrittenToAnAutoNamedElgAndReadBack() throws Exception {
        FilenameModel names = new FilenameModel();
        names.restoreFrom(Preferences.userRoot().node("livestreamtest"));
        names.setDatalogBaseDirectory(Files.createTempDirectory("datalogs").toString());
        File file = names.createNewAutoDatalogFile(true, "elg");

        // Empties the live dataset first, so the list the stream returns holds only this capture's
        // packets and can be compared one for one with the file.
        dsm.resetLiveDataset();
        // Attaches the new file to the live dataset as its datalog before streaming starts; the
        // test then expects that datalog to be gone once streaming stops.
        new DatalogFile(dsm.getLiveDataset(), DataPreferences.getConverterPreferences(), System.currentTimeMillis(),
                file).writeToFile(null);
        List packets = stream(1000);
        assertNull("file closed when the stream stops", dsm.getLiveDataset().getLiveDatalog());

        Dataset back = DatalogFile.load(file).getDataset();
        assertEquals(dsm.getLiveDataset().getMainDataTOC(), back.getMainDataTOC());
        assertEquals(packets.size(), back.getMainData().size());
        assertTrue(back.getMainData().size() > 10);
        assertNotNull(back.getMainConfigData());
    }

    @Test(timeout = 30000)
    public void capturedValuesChangeReachesTheDevice() throws Exception {
        LocationTOC live = dsm.getLiveMainTOC();
        List<LocationTOCEntry> before = new ArrayList<LocationTOCEntry>(live.getTOCEntries());
        // Builds the full TOC from the connected device's id, serial and firmware, and picks the
        // short-term fuel trim entry by name and output type; it is then appended after all
        // current entries.
        LocationTOCEntry stft = DataManager.createCompleteTOC(mgr.getConnectedDeviceId(), mgr.getConnectedSerialNum(),
                mgr.getConnectedFirmwareId()).findMatchingEntry("stfueltrim", "data.sys.rawstft");
        assertNotNull(stft);
        List<LocationTOCEntry> after = new ArrayList<LocationTOCEntry>(before);
        after.add(stft);
        try {
            dsm.setLiveMainTOC(new LocationTOC(live.getDeviceId(), after));
            // the device's own TOC is read again before streaming; its frames now carry the extra value
            List packets = stream(1000);
            assertEquals(after.size(), dsm.getLiveDataset().getMainDataTOC().getTOCEntries().size());
            assertTrue("packets: " + packets.size(), packets.size() > 10);
            // The entry was appended, so its value sits at the last index of each packet's data
            // array; with 9 original entries, for example, it is data[9].
            float stftRaw = ((TSDataPacket) packets.get(packets.size() - 1)).data[after.size() - 1];
            assertTrue("STFT raw " + stftRaw, stftRaw > 100 && stftRaw < 160);
        } finally {
            // Puts the original TOC back so the other tests stream the values they expect.
            dsm.setLiveMainTOC(new LocationTOC(live.getDeviceId(), before));
        }
    }

    @Test(timeout = 30000)
    public void moreCapturedValuesThanTheDeviceHoldsAreRefused() throws Exception {
        LocationTOC live = dsm.getLiveMainTOC();
        List<LocationTOCEntry> many = new ArrayList<LocationTOCEntry>();
        // Appends the whole live TOC again and again until the list holds more than 48 entries; a
        // 9-entry TOC, for example, needs six passes and gives 54.
        while (many.size() <= 48)
            many.addAll(live.getTOCEntries());
        try {
            dsm.setLiveMainTOC(new LocationTOC(live.getDeviceId(), many));
            fail("49+ entries accepted");
        } catch (DeviceInvalidStateException e) {
            assertEquals("The number of items to log exceeds device capacity.", e.getMessage());
        }
        // The refused TOC must not reach the device: the connected TOC keeps its original entry
        // count.
        assertEquals(live.getTOCEntries().size(), mgr.getConnectedLocationTOC().getTOCEntries().size());
    }

    @Test(timeout = 30000)
    public void streamWithNoDeviceAnsweringFailsAndStaysStopped() throws Exception {
        // Binding to port 0 gets a free port from the OS; closing it at once leaves a port with
        // nothing listening on it.
        ServerSocket s = new ServerSocket(0);
        s.close();
        mgr.setConnected(false);
        mgr.setInitialPortId(Integer.toString(s.getLocalPort()));
        try {
            dsm.setStreaming(true);
            fail("streaming started with no device");
        } catch (Exception e) {
            assertFalse(dsm.isStreaming());
        } finally {
            // Only the port is put back here; the manager is still disconnected when this test
            // ends.
            mgr.setInitialPortId(port);
        }
    }
}
