package com.daldeno.ecmlink.device.data;

import static org.junit.Assert.*;

import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.data.prefsedit.EditPref;
import com.daldeno.ecmlink.device.data.prefsedit.TextEditPref;
import com.jgoodies.binding.value.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A datalog's graph data as the datalog tab joins it: the display set shows the chosen values (Display
 * values), clips to a selection (Clip to selection) and takes an item's name from its preferences as the
 * item preferences dialog edits and commits them.
 */
public class GraphDisplayTest {

    @Test
    public void chosenValuesAreClippedAndRenamed() throws Exception {
        DeviceManagerFactory.getInstance();            // installs the ECMLink data definitions
        LocationTOC complete = DataManager.createCompleteTOC(3, 0x2A17, 0x1300);
        LocationTOC toc = new LocationTOC(complete.getDeviceId(), Arrays.asList(
                complete.findMatchingEntry("rpm", "data.ecmx.rawrpm"),
                complete.findMatchingEntry("rawthrotpos", "data.sys.rawthrotpos")));
        Dataset data = new Dataset();
        data.reset(toc, null, null, null);
        List<TSDataPacket> packets = new ArrayList<TSDataPacket>();
        for (int i = 0; i < 100; i++)                  // 10 s at 10 Hz: rpm 800 + 10 i, throttle raw 25 + i
            packets.add(new TSDataPacket(i * 100000.0, new float[] {4 * (800 + 10 * i), 25 + i}));
        data.newDataReceived(true, packets);

        DisplaySet ds = new DisplaySet();
        ds.registerModels(data, DataPreferences.getConverterPreferences());
        List<DisplayChain> chosen = new ArrayList<DisplayChain>();
        for (Object o : DisplayChain.generateDisplayChains(toc)) {
            String name = ((DisplayChain) o).getCurrentChainDesc().getDisplayName();
            if (name.equals("RPM") || name.equals("TPSVolts"))
                chosen.add((DisplayChain) o);
        }
        ds.setDisplayChains(chosen);
        DisplayChainDesc[] descs = ds.getDisplayChainDescs();
        assertEquals(2, descs.length);
        int rpm = descs[0].getDisplayName().equals("RPM") ? 0 : 1;
        float[] at5s = ds.getMostRecentData(5e6);
        assertEquals(1300, at5s[rpm], 0.01);
        assertEquals(75 * 5 / 255f, at5s[1 - rpm], 0.01);

        ds.clipData(2e6, 4e6);                         // microseconds, as the selection holds them
        assertEquals(21, ds.getDisplayPackets().size());
        assertEquals(2e6, ds.getDisplayPacketMaxTime(), 1);
        assertEquals(1000, ds.getMostRecentData(0)[rpm], 0.01);

        DataPreferences itemPrefs = new DataPreferences(null, new MemoryBackedPreferences());
        descs[rpm].setOverridePrefs(itemPrefs);
        List edits = DisplayChainDescUI.getDescEditPrefs(descs[rpm], itemPrefs);
        Trigger ok = new Trigger();
        EditPref.addPrefsSection("Final overrides", edits, EditPref.createPanelBuilder(), ok);
        ((TextEditPref) edits.get(0)).getFilteredModel().setValue("Engine speed");
        assertEquals("RPM", descs[rpm].getDisplayName());
        ok.triggerCommit();
        assertEquals("Engine speed", descs[rpm].getDisplayName());
        ds.deregisterModels();
    }
}
