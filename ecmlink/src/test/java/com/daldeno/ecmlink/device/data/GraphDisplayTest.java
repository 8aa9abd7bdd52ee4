/*
 * Builds small datasets in memory from chosen TOC entries and raw rows, then checks what a
 * DisplaySet shows for them. datalog(), toc() and packets() make a single-device dataset with one
 * packet every 100 ms; the aux test calls the same helpers to give a second device packets offset
 * by 50 ms. Each DisplaySet test registers the set's models against the dataset and converter
 * preferences, chooses display chains, reads converted values at given times, and deregisters the
 * models at the end. The last test builds a real DatalogTab, reaches its private view, legend and
 * action dispatch through reflection, and runs them on the event thread.
 */
package com.daldeno.ecmlink.device.data;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.daldeno.ecmlink.PreferencesTest;
import com.daldeno.ecmlink.device.data.prefsedit.EditPref;
import com.daldeno.ecmlink.device.data.prefsedit.TextEditPref;
import com.daldeno.ecmlink.model.UnitsModel;
import com.daldeno.ecmlink.view.main.DatalogTab;
import com.jgoodies.binding.value.Trigger;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A datalog's graph data as the datalog tab joins it: the display set shows the chosen values (Display
 * values), clips to a selection (Clip to selection), takes an item's name from its preferences as the
 * item preferences dialog edits and commits them, follows the Units choice and merges a second
 * device's stream in time order; the graph's Maximum of Selection.
 */
public class GraphDisplayTest {

    /**
     * Converted values at a time, clipping to a time range, and renaming an item through its edit
     * preferences with a commit.
     */
    @Test
    public void chosenValuesAreClippedAndRenamed() throws Exception {
        PreferencesTest.mainModel();                   // units restored, ECMLink data definitions installed
        // Row i is at i × 0.1 s: raw rpm 4 × (800 + 10 i), so 800 + 10 i rpm is shown, and raw
        // throttle 25 + i.
        float[][] rows = new float[100][];
        for (int i = 0; i < rows.length; i++)          // 10 s at 10 Hz: rpm 800 + 10 i, throttle raw 25 + i
            rows[i] = new float[] {4 * (800 + 10 * i), 25 + i};
        Dataset data = datalog(new String[][] {{"rpm", "data.ecmx.rawrpm"}, {"rawthrotpos", "data.sys.rawthrotpos"}}, rows);

        DisplaySet ds = new DisplaySet();
        ds.registerModels(data, DataPreferences.getConverterPreferences());
        List<DisplayChain> chosen = new ArrayList<DisplayChain>();
        // Out of all chains the TOC can generate, only the two whose display names are RPM and
        // TPSVolts are kept.
        for (Object o : DisplayChain.generateDisplayChains(data.getMainDataTOC())) {
            String name = ((DisplayChain) o).getCurrentChainDesc().getDisplayName();
            if (name.equals("RPM") || name.equals("TPSVolts"))
                chosen.add((DisplayChain) o);
        }
        ds.setDisplayChains(chosen);
        DisplayChainDesc[] descs = ds.getDisplayChainDescs();
        assertEquals(2, descs.length);
        // The order of the descriptors is not assumed; the RPM index is found by name and the
        // other channel is 1 − rpm.
        int rpm = descs[0].getDisplayName().equals("RPM") ? 0 : 1;
        // At 5 s, i = 50: rpm 800 + 500 = 1300, and raw throttle 75, which shows as 75 × 5 / 255
        // volts.
        float[] at5s = ds.getMostRecentData(5e6);
        assertEquals(1300, at5s[rpm], 0.01);
        assertEquals(75 * 5 / 255f, at5s[1 - rpm], 0.01);

        ds.clipData(2e6, 4e6);                         // microseconds, as the selection holds them
        // Packets at 2.0, 2.1, …, 4.0 s lie in the range, both ends included: 21 packets.
        assertEquals(21, ds.getDisplayPackets().size());
        // After clipping, the asserts expect times relative to the clip start. The maximum is 4 −
        // 2 = 2 s, and time 0 is the packet at 2 s (i = 20), which shows 1000 rpm.
        assertEquals(2e6, ds.getDisplayPacketMaxTime(), 1);
        assertEquals(1000, ds.getMostRecentData(0)[rpm], 0.01);

        // The item's overrides live in their own in-memory preferences, so the test does not touch
        // stored ones.
        DataPreferences itemPrefs = new DataPreferences(null, new MemoryBackedPreferences());
        descs[rpm].setOverridePrefs(itemPrefs);
        List edits = DisplayChainDescUI.getDescEditPrefs(descs[rpm], itemPrefs);
        Trigger ok = new Trigger();
        // The edits are added to a section bound to the ok trigger, so an edited value is buffered
        // until the trigger commits it.
        EditPref.addPrefsSection("Final overrides", edits, EditPref.createPanelBuilder(), ok);
        ((TextEditPref) edits.get(0)).getFilteredModel().setValue("Engine speed");
        // Before the commit the name is still RPM; the value in the edit model has not reached the
        // descriptor yet.
        assertEquals("RPM", descs[rpm].getDisplayName());
        ok.triggerCommit();
        assertEquals("Engine speed", descs[rpm].getDisplayName());
        ds.deregisterModels();
    }

    /** One datalog of the given TOC entries (assigned name, data type) and raw rows, 10 Hz. */
    private static Dataset datalog(String[][] entries, float[]... rows) {
        Dataset data = new Dataset();
        // The main TOC only: there is no aux TOC, and both config arguments are null.
        data.reset(toc(entries), null, null, null);
        data.newDataReceived(true, packets(0, rows));
        return data;
    }

    private static LocationTOC toc(String[][] entries) {
        // A full TOC for one fixed device and firmware, from which each wanted entry is looked up
        // by its assigned name and data type.
        LocationTOC complete = DataManager.createCompleteTOC(3, 0x2A17, 0x1300);
        List<LocationTOCEntry> chosen = new ArrayList<LocationTOCEntry>();
        for (String[] e : entries)
            chosen.add(complete.findMatchingEntry(e[0], e[1]));
        return new LocationTOC(complete.getDeviceId(), chosen);
    }

    /**
     * One packet per row, 100 000 µs apart, from startMicros.
     */
    private static List<TSDataPacket> packets(double startMicros, float[]... rows) {
        List<TSDataPacket> packets = new ArrayList<TSDataPacket>();
        for (int i = 0; i < rows.length; i++)
            packets.add(new TSDataPacket(startMicros + i * 100000.0, rows[i]));
        return packets;
    }

    /** A datalog with a second (aux) device: both streams' packets are shown in time order. */
    @Test
    public void auxPacketsAreMergedInTimeOrder() throws Exception {
        PreferencesTest.mainModel();
        float[][] main = new float[10][], aux = new float[10][];
        // Main packets are at 0, 0.1, … 0.9 s and aux packets at 0.05, 0.15, … 0.95 s, so the two
        // lists alternate in time.
        for (int i = 0; i < 10; i++) {                 // rpm 1000 + 100 i at 0, 0.1, ... s; throttle raw i at 0.05, 0.15, ... s
            main[i] = new float[] {4 * (1000 + 100 * i)};
            aux[i] = new float[] {i};
        }
        Dataset data = new Dataset();
        data.reset(toc(new String[][] {{"rpm", "data.ecmx.rawrpm"}}), toc(new String[][] {{"rawthrotpos", "data.sys.rawthrotpos"}}), null, null);
        data.newDataReceived(true, packets(0, main));
        // Passing false adds these packets as aux-device data.
        data.newDataReceived(false, packets(50000, aux));
        DisplaySet ds = new DisplaySet();
        ds.registerModels(data, DataPreferences.getConverterPreferences());
        List<DisplayChain> chains = new ArrayList<DisplayChain>(DisplayChain.generateDisplayChains(data.getMainDataTOC()));
        chains.addAll(DisplayChain.generateDisplayChains(data.getAuxDataTOC()));
        ds.setDisplayChains(chains);
        int rpm = ds.getDisplayChainDescs()[0].getDisplayName().equals("RPM") ? 0 : 1;
        try {
            // All 10 + 10 packets are shown. At 0.5 s the latest rpm is i = 5, 1500, and the next
            // packet after it is aux, at 0.55 s.
            assertEquals(20, ds.getDisplayPackets().size());
            assertEquals(1500, ds.getMostRecentData(0.5e6)[rpm], 0.01);
            assertEquals(0.55e6, ds.getNextPacketTime(0.5e6), 1);
        } finally {
            ds.deregisterModels();
        }
    }

    /**
     * Changing the units switches labels, values and ranges, and switching back restores them.
     */
    @Test
    public void unitsChoiceConvertsShownValuesAndSwitchesBack() throws Exception {
        PreferencesTest.mainModel();
        UnitsModel units = UnitsModel.getInstance();
        units.setTemperatureIndex(UnitsModel.INDEX_TEMPERATURE_C);
        units.setDistanceIndex(UnitsModel.INDEX_DISTANCE_MILES);
        // One row: raw coolant 120, shown as 80 °C, and speed 60 mph.
        Dataset data = datalog(new String[][] {{"rawcoolanttemp", "data.sys.rawcooltemp"}, {"latestspeed", "data.sys.rawspeed"}},
                new float[] {120, 60});                // 80 C, 60 mph
        DisplaySet ds = new DisplaySet();
        ds.registerModels(data, DataPreferences.getConverterPreferences());
        ds.setDisplayChains(DisplayChain.generateDisplayChains(data.getMainDataTOC()));
        DisplayChainDesc[] descs = ds.getDisplayChainDescs();
        int cool = descs[0].getDisplayName().equals("CoolTemp") ? 0 : 1;
        try {
            assertEquals("\u00B0C", descs[cool].getUnits());
            assertEquals(80, ds.getMostRecentData(0)[cool], 0.01);
            assertEquals(60, ds.getMostRecentData(0)[1 - cool], 0.01);

            // The set is not rebuilt after the switch; its descriptors and values are read again
            // and should follow the units model. 80 °C is 176 °F, and 60 mph is about 96.56 km/h.
            units.setTemperatureIndex(UnitsModel.INDEX_TEMPERATURE_F);
            units.setDistanceIndex(UnitsModel.INDEX_DISTANCE_KILOMETERS);
            descs = ds.getDisplayChainDescs();
            assertEquals("\u00B0F", descs[cool].getUnits());
            assertEquals(284, descs[cool].getMax().floatValue(), 0.01);   // the range too: 140 C
            assertEquals("km/h", descs[1 - cool].getUnits());
            assertEquals(176, ds.getMostRecentData(0)[cool], 0.01);
            assertEquals(96.56, ds.getMostRecentData(0)[1 - cool], 0.01);

            units.setTemperatureIndex(UnitsModel.INDEX_TEMPERATURE_C);
            assertEquals("\u00B0C", ds.getDisplayChainDescs()[cool].getUnits());
            assertEquals(80, ds.getMostRecentData(0)[cool], 0.01);
        } finally {
            // Distance is put back to miles, as it was set above. Temperature is already back to
            // C.
            units.setDistanceIndex(UnitsModel.INDEX_DISTANCE_MILES);
            ds.deregisterModels();
        }
    }

    /**
     * Reads a private field declared on class c; the caller picks the class, because some fields
     * are declared on a superclass.
     */
    private static Object get(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The graph view's Maximum of Selection, then the legend's value label of each item name. */
    @Test
    public void maximumOfSelectionShowsZeroAndNegativeChannels() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        PreferencesTest.mainModel();
        // Raw knock retard is 0 in every row. Raw timing is 5 + i mod 10, shown as −15 to −6
        // degrees.
        float[][] rows = new float[50][];
        for (int i = 0; i < rows.length; i++)          // knock retard 0.0 deg, timing -15 to -6 deg
            rows[i] = new float[] {0, 5 + i % 10};
        Dataset data = datalog(new String[][] {{"knockretard", "data.sys.rawknockret"}, {"obdtimingadv", "data.sys.rawtiming"}}, rows);
        // A real datalog tab is built around the dataset. The file name is only a label and is not
        // written.
        final DatalogTab tab = new DatalogTab(new DatalogFile(data, DataPreferences.getConverterPreferences(), 0L, new java.io.File("max.elg")));
        final Object view = get(tab, DatalogTab.class, "displaySetView");
        ((DisplaySet) get(view, view.getClass().getSuperclass(), "displaySet"))
                .setDisplayChains(DisplayChain.generateDisplayChains(data.getMainDataTOC()));
        final Method dispatch = view.getClass().getDeclaredMethod("dispatchActionEvent", String.class, ActionEvent.class);
        dispatch.setAccessible(true);
        final List<String> labels = new ArrayList<String>();
        // invokeAndWait runs after the legend's rebuild already queued on the event thread, and
        // the selection and action must run on that thread too.
        SwingUtilities.invokeAndWait(new Runnable() {   // after the legend's queued rebuild
            public void run() {
                try {
                    // 1 s to 3 s covers rows 10 to 30, and each full cycle of timing values
                    // reaches its maximum there.
                    tab.getSelectionModel().setSelectionTime(1e6, 3e6);
                    dispatch.invoke(view, "datalog.maxSelection", null);
                    addLabels((Container) get(view, view.getClass(), "legend"), labels);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Only the legend's direct JLabel children are collected. Each item's value label follows
        // its name label, so the value is read at name index + 1.
        assertEquals("0.0", labels.get(labels.indexOf("KnockRet") + 1));
        assertEquals("-6", labels.get(labels.indexOf("Timing") + 1));
    }

    private static void addLabels(Container c, List<String> texts) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) texts.add(((JLabel) child).getText());
        }
    }
}
