/*
 * Saves about a second of data streamed from a DeviceStandIn as a datalog, then checks it.
 * capture() builds the file once per JVM and keeps the live dataset in liveCapture, so each test
 * loads the same file and can compare it against its source. datasetBytes() turns a dataset into
 * its written bytes so that whole datasets compare with one array assert. The export test drives
 * the datalog tab's export task directly, while a second thread answers its file chooser. The last
 * test damages the saved stream in three ways and checks what loading does with each.
 */
package com.daldeno.ecmlink.device.data;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;

import org.junit.Test;

import foxtrot.Task;
import com.daldeno.ecmlink.PreferencesTest;
import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceConfigData;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSetFile;
import com.daldeno.ecmlink.model.UnitsModel;
import com.daldeno.ecmlink.view.main.DatalogTab;
import com.daldeno.ecmlink.view.main.GraphView;

import standin.device.DeviceStandIn;

/**
 * Datalog files (open, save as, export): a capture is streamed from the device stand-in into the live
 * dataset, written through DatalogFile, read back and exported as the datalog tab's Export does.
 */
public class DatalogFileTest {

    /**
     * The saved capture, built on the first call to capture() and shared by all tests in the JVM.
     */
    private static File capture;

    /**
     * About a second of data streamed from an in-process stand-in into a live dataset, as DatasetManager does it
     * for a capture, saved as the capture saves it. The manager is an own instance: the program's main
     * manager is one per JVM and has the main window's listeners once MainModel exists.
     */
    public static synchronized File capture() throws Exception {
        // Building happens once: the method is synchronized, and later calls return the same file.
        if (capture == null) {
            PreferencesTest.mainModel();   // units restored and the device managers' data adapters installed, as at start
            ECMLinkDeviceManager manager = new ECMLinkDeviceManager();
            manager.manager_install();
            DataManager.initialize();
            // Loads the manager's saved settings from a test preferences node before startup reads
            // them.
            manager.restoreFrom(Preferences.userRoot().node("daldeno/test/device"));   // the managers' defaults
            // startup is not public, so it is looked up on DeviceManager and called through
            // reflection.
            Method startup = DeviceManager.class.getDeclaredMethod("startup");
            startup.setAccessible(true);
            startup.invoke(manager);
            manager.setDoPortScan(false);
            // listen(0) lets the system choose a free port, and its number becomes the only port
            // the manager tries, since port scanning is off.
            manager.setInitialPortId(Integer.toString(new DeviceStandIn(false).listen(0)));

            final Dataset live = new Dataset();
            DeviceDatastreamInterface stream = manager.getDatastreamInterface();
            // Each batch of streamed packets is added to the live dataset as main-device data.
            stream.setDatastreamListener(new DatastreamListener() {
                public void streamDataReceived(List data) {
                    live.newDataReceived(true, data);
                }
            });
            // The dataset takes its layout from the stream's live TOC and static config data;
            // packets that arrive before this reset would not match a layout.
            live.reset(stream.getLiveTOC(true), null, stream.getStaticConfigData(), null);
            live.setStreamState(true);
            stream.setStreaming(true);
            // Streams for 1.2 s; the round-trip test expects more than 20 packets from this.
            Thread.sleep(1200);
            stream.setStreaming(false);
            live.setStreamState(false);
            capture = new File(Files.createTempDirectory("elg").toFile(), "capture.elg");
            new DatalogFile(live, DataPreferences.getConverterPreferences(), 1234L, capture).writeToFile(capture);
            // Kept so the tests can compare the loaded file against the dataset that was actually
            // streamed.
            liveCapture = live;
        }
        return capture;
    }

    private static Dataset liveCapture;

    /**
     * Writes a dataset to memory with the second write argument left null; equal arrays mean equal
     * TOC, settings and packets.
     */
    private static byte[] datasetBytes(Dataset d) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        d.write(new DataOutputStream(b), null);
        return b.toByteArray();
    }

    @Test(timeout = 60000)
    public void savedCaptureOpensWithTheSameValuesAndSavesAs() throws Exception {
        DatalogFile loaded = DatalogFile.load(capture());
        Dataset live = liveCapture;
        Dataset d = loaded.getDataset();

        // Rules out an empty or nearly empty capture, which would make the byte comparison
        // trivial.
        assertTrue(d.getMainData().size() > 20);
        assertArrayEquals(datasetBytes(live), datasetBytes(d));                  // TOC, settings and every packet

        File copy = new File(capture().getParentFile(), "copy.elg");
        loaded.saveAs(copy);
        // saveAs also changes where the loaded file will be saved next.
        assertEquals(copy, loaded.getSaveFile());
        assertArrayEquals(datasetBytes(d), datasetBytes(DatalogFile.load(copy).getDataset()));
    }

    /** Finds the shown file chooser, picks the file and approves, as a user does. */
    private static void approveChooser(final File f) {
        // A separate thread does the polling, because the calling thread goes on into the export,
        // which opens the chooser.
        new Thread() {
            public void run() {
                // Polls up to 200 times, 50 ms apart, for about 10 s in all. If no chooser appears
                // the thread just ends, and the export task is left waiting.
                for (int i = 0; i < 200; i++) {
                    Window[] ws = Window.getWindows();
                    for (int w = 0; w < ws.length; w++) {
                        // Only windows that are showing are searched, so a hidden window left by
                        // an earlier test is skipped.
                        JFileChooser c = ws[w].isShowing() ? find(ws[w]) : null;
                        if (c != null) {
                            c.setSelectedFile(f);
                            c.approveSelection();
                            return;
                        }
                    }
                    try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                }
            }
        }.start();
    }

    /**
     * Depth-first search of the component tree; returns the first JFileChooser found, or null.
     */
    private static JFileChooser find(Container c) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof JFileChooser) return (JFileChooser) cs[i];
            if (cs[i] instanceof Container && find((Container) cs[i]) != null) return find((Container) cs[i]);
        }
        return null;
    }

    @Test(timeout = 60000)
    public void exportWritesNamesUnitsAndOneRowPerPacket() throws Exception {
        // The tab and its chooser need a display, so the test is skipped on a headless JVM.
        assumeFalse(GraphicsEnvironment.isHeadless());
        DatalogFile loaded = DatalogFile.load(capture());
        PreferencesTest.mainModel();
        DatalogTab tab = new DatalogTab(loaded);
        // The display set view and its export task are private, so both are reached through
        // reflection.
        Field view = DatalogTab.class.getDeclaredField("displaySetView");
        view.setAccessible(true);
        Field task = GraphView.class.getDeclaredField("exportTask");
        task.setAccessible(true);
        // The name is given with no extension; the test then reads capture.csv, so the export adds
        // ".csv".
        File csv = new File(capture().getParentFile(), "capture");
        approveChooser(csv);
        ((Task) task.get(view.get(tab))).run();

        List lines = Files.readAllLines(new File(csv.getPath() + ".csv").toPath());
        String header = (String) lines.get(0);
        assertTrue(header, header.startsWith("Timestamp (us),RPM (rpm),"));
        assertTrue(header, header.contains("CoolTemp (" + UnitsModel.getInstance().getTemperatureUnitsLabel() + ")")
                && header.contains("ThrotPos (%)"));
        // One header line plus one row for each packet.
        assertEquals(loaded.getDataset().getMainData().size() + 1, lines.size());
        String[] row = ((String) lines.get(2)).split(",");
        assertEquals(header.split(",").length, row.length);
        assertEquals(((TSDataPacket) loaded.getDataset().getMainData().get(1)).timestampMicros, Double.parseDouble(row[0]), 0.5);
        assertTrue(row[1], Float.parseFloat(row[1]) >= 800);
    }

    @Test(timeout = 60000)
    public void wrongKindAndTruncatedFiles() throws Exception {
        File dir = capture().getParentFile();
        byte[] raw = Files.readAllBytes(capture().toPath());
        // Unpacks the saved gzip stream into `all`, so that cut copies can be made from the raw
        // datalog bytes.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw));
        for (int n; (n = in.read()) >= 0; ) plain.write(n);
        byte[] all = plain.toByteArray();

        // a settings file named .elg
        File wrong = new File(dir, "wrong.elg");
        // A config record set taken from the capture itself, saved as a settings file under an
        // .elg name.
        new ECMLinkConfigRecordSetFile(((ECMLinkDeviceConfigData) DatalogFile.load(capture()).getDataset()
                .getMainConfigData()).getConfigRecordSet(), wrong).save();
        try {
            DatalogFile.load(wrong);
            fail("a file without the datalog marker was read");
        } catch (IOException e) {
            assertEquals("Missing appropriate header information while reading DatalogFile", e.getMessage());
        }

        // cut inside the packet list: the packets before the cut are kept
        File cut = new File(dir, "cut.elg");
        OutputStream out = new GZIPOutputStream(new FileOutputStream(cut));
        // Packed again without its last 100 bytes. Loading still succeeds and keeps only the
        // packets read before the cut.
        out.write(all, 0, all.length - 100);
        out.close();
        int packets = DatalogFile.load(capture()).getDataset().getMainData().size();
        assertTrue(DatalogFile.load(cut).getDataset().getMainData().size() < packets);

        // cut inside the header: end of file
        File head = new File(dir, "head.elg");
        // The first 20 bytes of the unpacked stream, written without gzip; the test expects
        // loading this to end in EOFException.
        Files.write(head.toPath(), Arrays.copyOf(all, 20));
        try {
            DatalogFile.load(head);
            fail("a file cut in its header was read");
        } catch (EOFException expected) {
        }
    }
}
