/*
 * Loads the shipped definitions once for the class, then checks them through the lookups the
 * program uses. These are locations by name and by address, display chains generated from the
 * complete TOC of device id 3, and chain lookup by output type and by local key. The test also
 * covers the MAP alias on an input pin and the direct-access record descriptors.
 */
package com.daldeno.ecmlink.device.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldeno.ecmlink.PreferencesTest;
import com.daldeno.ecmlink.device.records.ByteRecordDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads the definition files shipped in src/main/resources the way the program does (device
 * managers install their data adapters, then DataManager.initialize) and checks the names the
 * code looks up.
 */
public class ShippedDefinitionsTest {

    static final int V3_2G = 3;
    static final List GRAPH_NAMES = Arrays.asList(new String[] {
        "RPM", "Airflow", "FrontO2", "Timing", "IntTemp", "CoolTemp", "KnockRet", "Speed", "ThrotPos"});

    @BeforeClass
    public static void load() {
        PreferencesTest.mainModel();
        DataManager.initialize();
    }

    /**
     * Collects the current display name of each chain into a set, so duplicates collapse and order
     * does not matter to the containsAll and equals checks.
     */
    static Set displayNames(List chains) {
        Set names = new HashSet();
        for (Iterator it = chains.iterator(); it.hasNext();) {
            names.add(((DisplayChain) it.next()).getCurrentChainDesc().getDisplayName());
        }
        return names;
    }

    @Test
    public void namesChainsAndRecordsResolve() {
        String[] names = {"LTFuelTrim1", "LTFuelTrim2", "LTFuelTrim3", "OBDReadiness", "ByteAirVolPerRev",
            "OBDCoolantTemp", "RawBatVolts", "OBDFrontO2", "OBDRearO2", "SelectedLTFTVal", "RawKnock", "RawThrotPos",
            "OBDTimingAdv", "IdleSetting", "RawIntakeTempInput", "RawBaroPressInput", "RawFrO2VoltsInput",
            "RawCoolantTempInput", "RawRrO2VoltsInput", "RawMDPSensorInput", "RawEGRTempInput"};
        for (int i = 0; i < names.length; i++) {
            assertNotNull(names[i], DataManager.getLocationByName(V3_2G, names[i]));
        }
        assertTrue(DataManager.getLocationByAddress(V3_2G, 0x8000, 0x1300).getAssignedName().equalsIgnoreCase("RPM"));

        // The three arguments are device id, serial number and firmware id, here 3, 0 and 0x1300.
        LocationTOC toc = DataManager.createCompleteTOC(V3_2G, 0, 0x1300);
        assertTrue(displayNames(DisplayChain.generateDisplayChains(toc)).containsAll(GRAPH_NAMES));
        List all = DisplayChain.generateDisplayChains(toc, false);
        String[] unique = {"data.sys.rpm", "data.sys.throtpos", "data.sys.sdratio", "data.ecmx.wgsgear", "data.ecmx.wgsduty"};
        for (int i = 0; i < unique.length; i++) {
            // Each of these output types must come from exactly one chain, so a tool that looks a
            // chain up by output type gets a single answer; a second definition producing the same
            // type fails here.
            assertEquals(unique[i], 1, DisplayChain.findChainsByOutputType(all, unique[i]).size());
        }
        String[] keys = {"conv.ecmx.tpsvolts", "conv.sys.combinedft", "conv.ecmx.mafraw", "conv.ecmx.closedloop"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], 1, DisplayChain.findChainsByLocalKey(all, keys[i]).size());
        }
        // The complete TOC alone gives no chain producing data.sys.airpsia; one appears only with
        // the alias entry built below.
        assertTrue(DisplayChain.findChainsByOutputType(all, "data.sys.airpsia").isEmpty());

        // The MAP alias, once assigned to an input pin, gives the airpsia chain the SD and WGS tools look for.
        Location pin = DataManager.getLocationByName(V3_2G, "RawMDPSensorInput");
        List entries = new ArrayList();
        // The entry pairs the raw pin location with a second Location built from the pin and the
        // alias found under the names 5v and map.
        entries.add(new LocationTOCEntry(pin, new Location(pin, DataManager.getLocationAlias("5v", "map")), false));
        List map = DisplayChain.findChainsByOutputType(
            DisplayChain.generateDisplayChains(new LocationTOC(V3_2G, entries), false), "data.sys.airpsia");
        assertEquals(1, map.size());
        assertTrue(((DisplayChain) map.get(0)).usesAssignedLocationName("RawMDPSensorInput"));
        // It is shown as MAP in the chosen units, while airpsia itself stays psia for those tools.
        assertEquals(Collections.singleton("MAP"), displayNames(DisplayChain.generateDisplayChains(new LocationTOC(V3_2G, entries))));

        List descriptors = ByteRecordDescriptor.getDescriptorsForDevice(V3_2G, 1);   // direct-access records
        assertNull(descriptors.get(0));
        assertEquals(3, descriptors.size());
    }
}
