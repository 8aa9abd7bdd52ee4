package com.daldeno.ecmlink.device.data;

import static org.junit.Assert.assertEquals;

import com.daldeno.ecmlink.PreferencesTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A location list, as stored with a datalog, is written and read back: FileUtils calls each
 * item's write and its class's static read by name.
 */
public class LocationTOCFileTest {

    @Test
    public void tocSurvivesWriteAndRead() throws Exception {
        // as in the program, the units are restored and the device managers installed before definitions are loaded
        PreferencesTest.mainModel();
        Location a = new Location(3, 0x7FF0, 1);
        Location b = new Location(3, 0x7FF2, 2);
        List entries = new ArrayList();
        // The first entry has no second location; the second refers to the first. This way both
        // forms go through write and read.
        entries.add(new LocationTOCEntry(a, null, true));
        entries.add(new LocationTOCEntry(b, a, false));
        LocationTOC toc = new LocationTOC(3, entries);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        toc.write(new DataOutputStream(bytes));
        LocationTOC back = LocationTOC.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        // Compares the whole TOC, so any entry field lost between write and read fails the test.
        assertEquals(toc, back);
    }
}
