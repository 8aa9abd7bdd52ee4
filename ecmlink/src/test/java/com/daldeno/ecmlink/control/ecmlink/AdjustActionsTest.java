/*
 * Runs each adjust tool's computation against Settings sub-tabs and checks what lands in the
 * volatile and persisted tables. buildSettingsTab makes one device-3 record set and one Settings
 * parent, shared by all tests; each test then builds its own sub-tab over that set. Swing objects
 * are made and changed on the event thread through onEdt or invokeAndWait, while the tracker
 * objects are driven directly. The last test starts a second thread that finds the message dialog,
 * reads its text and closes it.
 */
package com.daldeno.ecmlink.control.ecmlink;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.daldeno.ecmlink.PreferencesTest;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkRecordAdapter;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSet;
import com.daldeno.ecmlink.device.ecmlink.records.SpeedDensityV3Record;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.view.ecmlink.MAFV3DataAdapter;
import com.daldeno.ecmlink.view.ecmlink.MAFV3RecordView;
import com.daldeno.ecmlink.view.ecmlink.MAFV3Tab;
import com.daldeno.ecmlink.view.ecmlink.RPMTPSRecordModel;
import com.daldeno.ecmlink.view.ecmlink.RPMTPSRecordView;
import com.daldeno.ecmlink.view.ecmlink.RPMTPSTab;
import com.daldeno.ecmlink.view.ecmlink.RecordSetSubTab;
import com.daldeno.ecmlink.view.ecmlink.SDRecordModel;
import com.daldeno.ecmlink.view.ecmlink.SDTab;
import com.daldeno.ecmlink.view.ecmlink.SettingsTab;
import com.daldeno.ecmlink.view.ecmlink.WGSRecordModel;
import com.daldeno.ecmlink.view.ecmlink.WGSTab;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.*;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adjust tools' computations writing into the Settings sub-tabs (RPM/TPS, WGS, SD, MAF V3) built over a
 * device-3 record set (records 44 misc bits, 8 RPM, 11 TPS, 48 SD, 49 MAF comp, 50 WGS), the sub-tabs the tools
 * reach through bringForthSettingsTab; plus the lookup error the tools show for a log without the needed values.
 */
public class AdjustActionsTest {

    static ECMLinkConfigRecordSet set;
    static SettingsTab parent;                 // an offline Settings tab whose sub-tabs are made below

    @BeforeClass
    public static void buildSettingsTab() throws Exception {
        // Sets up the application and main model before any record or tab is made.
        PreferencesTest.mainModel();
        Map map = new HashMap();
        // Each record is the default device-3 record for its id, stored under its record id, which
        // setPersistedMap takes as the persisted contents.
        for (int id : new int[]{44, 8, 11, 48, 49, 50}) {
            ConfigRecord r = ECMLinkRecordAdapter._createRecord(3, id);
            map.put(r.getRecordID(), r);
        }
        BaseRecord bits = (BaseRecord) map.get(44);
        // Every bit of the three mask fields is set to 255.
        for (String f : new String[]{"MiscBits1Mask", "MiscBits2Mask", "MiscBits3Mask"}) bits.getField(f).setValue(255f);
        // Every VE cell starts at 80, so the SD test knows its starting value; the filled list is
        // written back with setValue.
        List ve = (List) ((BaseRecord) map.get(48)).getField(SpeedDensityV3Record.VE_TABLE_FIELD_NAME).getValue();
        Collections.fill(ve, 80f);
        ((BaseRecord) map.get(48)).getField(SpeedDensityV3Record.VE_TABLE_FIELD_NAME).setValue(ve);
        set = new ECMLinkConfigRecordSet(3, 0x2A17, Collections.EMPTY_LIST);
        set.setPersistedMap(map);
        // build() is overridden to return no sub-tabs, so the parent has none of its own and each
        // test adds the one it needs.
        SwingUtilities.invokeAndWait(() -> parent = new SettingsTab(set) {
            protected RecordSetSubTab[] build() { return new RecordSetSubTab[0]; }
        });
    }

    /**
     * Runs the callable on the event thread and waits; any Exception it throws there is caught,
     * carried back in the array and rethrown on the calling thread.
     */
    static <T> T onEdt(java.util.concurrent.Callable<T> c) throws Exception {
        Object[] r = new Object[1];
        Exception[] e = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception x) { e[0] = x; } });
        if (e[0] != null) throw e[0];
        return (T) r[0];
    }

    @Test
    public void tpsScaleAndOffsetFromVoltageSwing() throws Exception {
        RPMTPSTab tpsTab = onEdt(() -> new RPMTPSTab(set, parent));
        RPMTPSRecordModel model = onEdt(() -> {
            AdjustActionsTPS.pushTPSData(25.5f, 229.5f, tpsTab);   // 0.5 V .. 4.5 V, TPS adjust off
            return ((RPMTPSRecordView) tpsTab.getBuiltView()).getRecordModel();
        });
        ConfigRecord tps = model.getVolatileTPSRecord();
        assertEquals(8, tps.getIntField("TPSCtl") & 8);
        assertEquals(109.3f, tps.getField("TPSScale").floatValue(), 1f);     // 223 / 204 counts
        assertEquals(3.8f, tps.getField("TPSOffset").floatValue(), 1f);      // 32 / scale - 25.5
        // pushTPSData changes only the volatile record; the persisted record keeps bit 8 of TPSCtl
        // clear.
        assertEquals(0, model.getPersistedTPSRecord().getIntField("TPSCtl") & 8);
    }

    @Test
    public void wgsTargetsAreMeansPerGearAndRpmCell() throws Exception {
        WGSRecordModel wgs = onEdt(() -> (WGSRecordModel) new WGSTab(set, parent).getRecordModel());
        // Cell 0 gets no samples, so it must be the same object after setNewValues.
        Object untouched = wgs.volatileTargetPsiaList.get(0);
        AdjustActionsWGS.WGSModelAdjTracker t = new AdjustActionsWGS.WGSModelAdjTracker(wgs);
        // 3000 and 2900 rpm in gear 2 fall in the same cell, index 17 + 2 by the assertions, so it
        // takes the means (20+22)/2 = 21 psia and (40+50)/2 = 45; gear 7 is bounded to the gear-3
        // row at index 34 + 2.
        t.recordCurrent(3000, 2, 20f, 40f);
        t.recordCurrent(2900, 2, 22f, 50f);
        t.recordCurrent(3100, 7, 25f, 60f);                                 // gear bounded to 3rd
        t.setNewValues();
        assertEquals(21f, ((Number) wgs.volatileTargetPsiaList.get(17 + 2)).floatValue(), 0.2f);     // field steps
        assertEquals(45f, ((Number) wgs.volatileBaseDCList.get(17 + 2)).floatValue(), 1f);
        assertEquals(25f, ((Number) wgs.volatileTargetPsiaList.get(34 + 2)).floatValue(), 0.2f);
        assertEquals(untouched, wgs.volatileTargetPsiaList.get(0));
    }

    @Test
    public void veFromSdRatioAndFromFuelTrimMoveCellsTowardTarget() throws Exception {
        SDRecordModel sd = onEdt(() -> (SDRecordModel) new SDTab(set, parent).getRecordModel());
        AdjustActionsSDVE.SDModelAdjTracker t = new AdjustActionsSDVE.SDModelAdjTracker(sd);
        int cell = 6;                                                       // MAP row 0, 3000 rpm
        assertEquals(80f, t.origVEArray[cell], 0.5f);
        // With ratio 0.8 the target is 80 / 0.8 = 100, blended 3%: 80 × 0.97 + 100 × 0.03 = 80.6.
        t.applyAdjustment(3000, 0, 0.8f, true);                             // SDRatio: VE / ratio
        assertEquals(80f * 0.97f + 100f * 0.03f, t.newVEArray[cell], 0.01f);
        // The target 88 is the original VE 80 × 1.1, not the updated 80.6, blended into the new
        // value: 80.6 × 0.97 + 88 × 0.03 ≈ 80.82.
        t.applyAdjustment(3000, 0, 1.1f, false);                            // CombinedFT multiplier: VE * ratio
        assertEquals((80f * 0.97f + 3f) * 0.97f + 88f * 0.03f, t.newVEArray[cell], 0.01f);
        // Only the volatile table takes the new values; the persisted table stays at 80.
        t.applyNewVEToVolatile();
        assertEquals(t.newVEArray[cell], ((Number) sd.volatileVETableList.get(cell)).floatValue(), 0.5f);   // 0.5 steps
        assertEquals(80f, ((Number) sd.persistedVETableList.get(cell)).floatValue(), 0.5f);
    }

    @Test
    public void mafCompensationFromTrimPerBucket() throws Exception {
        MAFV3Tab maf = onEdt(() -> new MAFV3Tab(set, parent));
        float[] x = onEdt(() -> AdjustActionsMAFComp.getV3MAFIndices(maf));
        float[] ft = new float[x.length];
        // Only bucket 1 carries a trim, 10; every other entry stays 0.
        ft[1] = 10f;
        AdjustActionsMAFComp.MAFAdjRecord rec = new AdjustActionsMAFComp.MAFAdjRecord(x);
        assertFalse(rec.loopStart(x[1] + 1, 2f));                           // first sample picks the bucket
        // A second sample on the other side of x[1] returns true, and the bucket stays at 1.
        assertTrue(rec.loopStart(x[1] - 1, 3f));
        assertEquals(1, rec.getBucketIndex());
        assertEquals(1, rec.getCombFTDirection());
        MAFV3DataAdapter a = onEdt(() -> (MAFV3DataAdapter) ((MAFV3RecordView) maf.getBuiltView()).getDataAdapter());
        float[] before = a.getPersistedValuesCopy();
        // The template action starts disabled, so its enabling afterwards comes from the push.
        assertFalse(a.getUseTemplateAction().isEnabled());
        SwingUtilities.invokeAndWait(() -> AdjustActionsMAFComp.pushV3MAFAdjData(ft, maf));
        assertTrue(a.getUseTemplateAction().isEnabled());              // suggested values shown as the template
        assertArrayEquals(before, a.getPersistedValuesCopy(), 0f);     // the stored table is left alone
    }

    @Test
    public void logWithoutRequiredValueShowsLookupError() throws Exception {
        // no chains at all: the tool shows "Unable to find required data elements..." in a message box
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Written by the closer thread and read on the test thread after the call.
        final String[] shown = new String[1];
        // Polls up to 100 times at 100 ms, about ten seconds, for a showing JDialog; it reads the
        // message of the JOptionPane taken as the dialog's first content component, then disposes
        // the dialog.
        Thread closer = new Thread(() -> {
            for (int i = 0; i < 100 && shown[0] == null; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        shown[0] = String.valueOf(pane.getMessage());
                        w.dispose();
                    }
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        closer.start();
        try {
            // An empty chain list gives the lookup nothing to match, which makes it show its
            // error.
            AdjustActionsUtils.findChainByLocalKeyOrShowError(new ArrayList(), "conv.sys.combinedft", AdjustActionsMAFComp.MAF_FT_ADJ_REQ_NAMES);
        } finally {
            // Stops the closer if it is still polling, e.g. when no dialog appeared.
            closer.interrupt();
        }
        assertTrue(shown[0], shown[0].startsWith("Unable to find required data elements"));
    }
}
