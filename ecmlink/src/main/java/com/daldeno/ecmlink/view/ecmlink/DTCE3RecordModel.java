/*
 * Adapts E3 DTC records into bindable models for a DTC view. Five boolean value models each expose
 * one bit of the "DTCEnableBits" field of record 45. Two list models hold the reported codes and
 * their descriptions from record -3. A listener on that record's "DtcTable" field rebuilds both
 * lists when it changes. Unlike the 2G model, there are no readiness lists.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDTC;
import com.daldeno.ecmlink.device.ecmlink.records.DTC1GDSMRecord;
import com.daldeno.ecmlink.device.ecmlink.records.DTCE3Record;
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

class DTCE3RecordModel extends RecordModel {
    ValueModel mdlEGR;
    ValueModel mdlO2;
    ValueModel mdlTPS;
    ValueModel mdlSpeed;
    ValueModel mdlKnock;
    ArrayListModel listMdlDTCs;
    ArrayListModel listMdlDTCDescs;
    final DTC1GDSMRecord dtcRecord;

    /**
     * Held in a field so the listener object lives as long as this model does.
     */
    PropertyChangeListener dtcListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent changeEvent) {
            updateLists();
        }
    };

    DTCE3RecordModel(final RecordSet recordSet) {
        this.initialize(recordSet);
        listMdlDTCs = new ArrayListModel();
        listMdlDTCDescs = new ArrayListModel();
        // Record -3 must be in the persistent map; canDisplay checks for it.
        dtcRecord = (DTCE3Record)
                RecordSet.getRecord(-3, recordSet.getPersistentRecordMap());
        WeakListeners.addValueChangeListener(dtcListener, dtcRecord.getField("DtcTable"));
    }

    /**
     * Rebuilds both lists from the record's DTC list and stops at the first zero entry. For
     * [0x0111, 0, 0x0222] only the first code and its E3 description are added.
     */
    public void updateLists()
    {
        List dtcs = dtcRecord.getDTCs();
        listMdlDTCs.clear();
        listMdlDTCDescs.clear();
        for (Iterator iter = dtcs.iterator(); iter.hasNext();)
        {
            Integer x = (Integer) iter.next();
            if (x.intValue() == 0x0000)
                break;
            listMdlDTCs.add(XFormatter.toHex4(x.intValue()));
            listMdlDTCDescs.add(ECMLinkDTC.getE3DTCDesc(x));
        }
    }

    /**
     * Unlike the 2G model there is no fallback record: record 45 must be present, as
     * isCompatibleWith requires.
     */
    protected void initAndTrackModels(final Map recordMap) {
        BaseRecord dtcRecord = RecordSet.getRecord(45, recordMap);
        // Each mask selects one bit: 0x0001, 0x0002, 0x0004, 0x0008 and 0x0010 for the five models
        // in order.
        mdlEGR = track(mdlEGR,
                dtcRecord.numberFieldAsBoolean("DTCEnableBits", 0x0001));
        mdlO2 = track(mdlO2,
                dtcRecord.numberFieldAsBoolean("DTCEnableBits", 0x0002));
        mdlTPS = track(mdlTPS,
                dtcRecord.numberFieldAsBoolean("DTCEnableBits", 0x0004));
        mdlSpeed = track(mdlSpeed,
                dtcRecord.numberFieldAsBoolean("DTCEnableBits", 0x0008));
        mdlKnock = track(mdlKnock,
                dtcRecord.numberFieldAsBoolean("DTCEnableBits", 0x0010));
    }

    /**
     * The tab needs both the DTC record -3 and the enable-bit record 45, while isCompatibleWith
     * checks only record 45.
     */
    static public boolean canDisplay(final Map recordMap) {
        return RecordSet.containsRecordId(-3, recordMap) &&
               RecordSet.containsRecordId(45, recordMap);
    }

    protected boolean isCompatibleWith(final Map recordMap) {
        return RecordSet.containsRecordId(45, recordMap);
    }
}
