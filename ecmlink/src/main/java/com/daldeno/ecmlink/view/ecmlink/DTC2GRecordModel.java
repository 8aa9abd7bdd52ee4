/*
 * Adapts the 2G DTC records of a RecordSet into Swing-bindable models for a DTC tab. Seven boolean
 * value models each expose one bit of the "DTCEnableBits" field of record 5, or of record 20 when
 * 5 is absent. Four list models hold the reported trouble codes, their descriptions and one
 * name/state row per OBD II readiness flag, all filled from record -2. A listener on that record's
 * "DtcTable" and "OBD2Readiness" fields rebuilds the four lists whenever either field changes.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDTC;
import com.daldeno.ecmlink.device.ecmlink.OBDReadyFlag;
import com.daldeno.ecmlink.device.ecmlink.records.DTC2GDSMRecord;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.model.WeakListeners;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class DTC2GRecordModel extends RecordModel {
    ValueModel mdlEvapEGR;
    ValueModel mdlO2;
    ValueModel mdlMisfire;
    ValueModel mdlFuelTrim;
    ValueModel mdlAT;
    ValueModel mdlClosedLoop;
    ValueModel mdlIdle;
    ArrayListModel listMdlDTCs;
    ArrayListModel listMdlDTCDescs;
    ArrayListModel listMdlReadinessName;
    ArrayListModel listMdlReadinessState;
    /**
     * Taken from the persistent record map once in the constructor, so it stays fixed for the life
     * of this model.
     */
    final DTC2GDSMRecord dtcRecord;

    /**
     * Held in a field so the listener object lives as long as this model does.
     */
    PropertyChangeListener dtcListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent changeEvent) {
            updateLists();
        }
    };

    DTC2GRecordModel(final RecordSet recordSet) {
        this.initialize(recordSet);
        listMdlDTCs = new ArrayListModel();
        listMdlDTCDescs = new ArrayListModel();
        listMdlReadinessName = new ArrayListModel();
        listMdlReadinessState = new ArrayListModel();
        // Record -2 must exist in the persistent map; canDisplay checks this before the tab is
        // shown.
        dtcRecord = (DTC2GDSMRecord)
                RecordSet.getRecord(-2, recordSet.getPersistentRecordMap());
        WeakListeners.addValueChangeListener(dtcListener, dtcRecord.getField("DtcTable"));
        WeakListeners.addValueChangeListener(dtcListener, dtcRecord.getField("OBD2Readiness"));
    }

    /**
     * Clears and refills all four list models. A zero entry ends the DTC table, so [0x0123,
     * 0x0456, 0, 0x0789] yields two rows and the last code is dropped. The readiness lists always
     * get one row per flag in ECMLinkDTC.obdReadyFlags2GDSM, each state decoded from the same
     * readiness value.
     */
    public void updateLists()
    {
        List dtcs = dtcRecord.getDTCs();
        listMdlDTCs.clear();
        listMdlDTCDescs.clear();
        for (Iterator iter = dtcs.iterator(); iter.hasNext();)
        {
            Integer x = (Integer) iter.next();
            // Zero marks the end of the used entries, so nothing after the first zero is read.
            if (x.intValue() == 0x0000)
                break;
            listMdlDTCs.add(XFormatter.toHex4(x.intValue()));
            listMdlDTCDescs.add(ECMLinkDTC.get2GDTCDesc(x));
        }
        int readiness = dtcRecord.getReadinessValue();
        listMdlReadinessName.clear();
        listMdlReadinessState.clear();
        for (Iterator iter = ECMLinkDTC.obdReadyFlags2GDSM.iterator(); iter.hasNext();)
        {
            OBDReadyFlag flag = (OBDReadyFlag) iter.next();
            listMdlReadinessName.add(flag.getName());
            listMdlReadinessState.add(flag.getStateText(readiness));
        }
    }

    /**
     * The result of each track call replaces its field, so the models stay current each time this
     * runs with a new record map.
     */
    protected void initAndTrackModels(final Map recordMap) {
        BaseRecord dtcEnableRec = RecordSet.getRecord(5, recordMap);

        // Needs record 5 or record 20 in the map, which isCompatibleWith and canDisplay both
        // check.
        if (dtcEnableRec == null)
            dtcEnableRec = RecordSet.getRecord(20, recordMap);

        mdlEvapEGR = track(mdlEvapEGR,
                dtcEnableRec.numberFieldAsBoolean("DTCEnableBits", 0x0001));
        mdlO2 = track(mdlO2,
                dtcEnableRec.numberFieldAsBoolean("DTCEnableBits", 0x0002));
        mdlMisfire = track(mdlMisfire,
                dtcEnableRec.numberFieldAsBoolean("DTCEnableBits", 0x0004));
        mdlFuelTrim = track(mdlFuelTrim,
                dtcEnableRec.numberFieldAsBoolean("DTCEnableBits", 0x0008));
        mdlAT = track(mdlAT,
                dtcEnableRec.numberFieldAsBoolean("DTCEnableBits", 0x0010));
        mdlClosedLoop = track(mdlClosedLoop,
                dtcEnableRec.numberFieldAsBoolean("DTCEnableBits", 0x0020));
        mdlIdle = track(mdlIdle,
                dtcEnableRec.numberFieldAsBoolean("DTCEnableBits", 0x0040));
    }

    static int[] SUPPORTED_TOOLS_RECORD_IDS = { 5, 20 };

    /**
     * The tab needs the DTC record -2 and one of the enable-bit records, while isCompatibleWith
     * checks only the enable-bit records.
     */
    static public boolean canDisplay(final Map recordMap) {
        return RecordSet.containsRecordId(-2, recordMap) &&
                RecordSet.containsAnyRecordId(SUPPORTED_TOOLS_RECORD_IDS, recordMap);
    }

    protected boolean isCompatibleWith(final Map recordMap) {
        return RecordSet.containsAnyRecordId(SUPPORTED_TOOLS_RECORD_IDS, recordMap);
    }
}
