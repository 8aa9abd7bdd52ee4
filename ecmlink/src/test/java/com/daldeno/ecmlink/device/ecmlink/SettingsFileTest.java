/*
 * Takes the settings stored in a captured datalog, edits a copy and saves it as an .ecm file. It
 * then loads that file and compares the edited field, the serial number and the full serialized
 * bytes with the copy. The second test writes a datalog's bytes under four extensions and expects
 * the UI adapter to open none of them.
 */
package com.daldeno.ecmlink.device.ecmlink;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Iterator;

import org.junit.Test;

import com.daldeno.ecmlink.PreferencesTest;
import com.daldeno.ecmlink.control.ecmlink.ECMLinkUIAdapter;
import com.daldeno.ecmlink.device.data.DatalogFile;
import com.daldeno.ecmlink.device.data.DatalogFileTest;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSet;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSetFile;
import com.daldeno.ecmlink.device.ecmlink.records.RPMV1Record;
import com.daldeno.ecmlink.device.records.BaseField;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;

/**
 * Settings files: the settings a capture from the device stand-in stores are edited as a copy, saved to .ecm
 * and read back as the offline Settings tab reads them; File > Open's dispatch by name turns away files
 * of an unknown extension or of the wrong kind.
 */
public class SettingsFileTest {

    /**
     * Returns the idle RPM field of the first record in the chosen map that has one, or null if
     * none does; the edit is made in the copy's volatile records and checked in the loaded file's
     * persistent records.
     */
    private static BaseField idleRpm(RecordSet set, boolean persisted) {
        Iterator it = (persisted ? set.getPersistentRecordMap() : set.getVolatileRecordMap()).values().iterator();
        while (it.hasNext()) {
            BaseField f = ((BaseRecord) it.next()).getField(RPMV1Record.IDLE_RPM_FIELD_NAME);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Serializes the whole set with its own write, so two sets can be compared byte for byte.
     */
    private static byte[] bytes(RecordSet set) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        set.write(new DataOutputStream(b));
        return b.toByteArray();
    }

    @Test(timeout = 60000)
    public void datalogSettingsEditedSavedAndReopened() throws Exception {
        DatalogFile log = DatalogFile.load(DatalogFileTest.capture());
        ECMLinkConfigRecordSet stored = ((ECMLinkDeviceConfigData) log.getDataset().getMainConfigData()).getConfigRecordSet();
        // Editing a copy leaves the capture's stored settings unchanged.
        ECMLinkConfigRecordSet copy = new ECMLinkConfigRecordSet(stored);   // as EditRecordSetAction copies it
        idleRpm(copy, false).setValue(new Float(1000));

        // Written next to the capture, in the directory the capture helper uses.
        File f = new File(DatalogFileTest.capture().getParentFile(), "edited.ecm");
        new ECMLinkConfigRecordSetFile(copy, f).saveAs(f);
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        assertEquals(3, ECMLinkConfigRecordSetFile.readDeviceId(in));
        in.close();
        RecordSet back = ECMLinkConfigRecordSetFile.load(f).getRecordSet();

        assertEquals(new Float(1000), idleRpm(back, true).getValue());
        assertEquals(0x2A17, ((ECMLinkConfigRecordSet) back).getSerialNum());
        assertArrayEquals(bytes(copy), bytes(back));
    }

    @Test(timeout = 60000)
    public void openTurnsAwayUnknownAndWrongKindFiles() throws Exception {
        File dir = DatalogFileTest.capture().getParentFile();
        // The main model is set up before the adapter is built, as in the program.
        PreferencesTest.mainModel();
        ECMLinkUIAdapter adapter = new ECMLinkUIAdapter();
        String[] names = {"run.csv", "run.ecm", "run.eda", "run.efw"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            OutputStream out = new FileOutputStream(f);
            out.write(java.nio.file.Files.readAllBytes(DatalogFileTest.capture().toPath()));   // a datalog, any name
            out.close();
            // openFile must return false for every name: .csv is not a kind it opens, and the
            // .ecm, .eda and .efw files hold a datalog rather than their own kind.
            assertFalse(names[i], adapter.openFile(f));
        }
    }
}
