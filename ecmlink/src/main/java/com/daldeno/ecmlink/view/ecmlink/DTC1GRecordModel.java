/*
 * Holds the data behind the first-generation DTC view: two parallel list models of stored trouble
 * codes, as hex text and description, rebuilt from the persistent DTC record, and six boolean
 * models bound to bits of record 17's DtcEnableBits. A weak listener on the record's DtcTable
 * field reruns updateLists whenever that field changes, so the lists follow the device. canDisplay
 * needs both the DTC record (ID -1) and record 17, while isCompatibleWith checks only 17.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDTC;
import com.daldeno.ecmlink.device.ecmlink.records.DTC1GDSMRecord;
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

class DTC1GRecordModel extends RecordModel {

    ValueModel mdlEGR;
    ValueModel mdlO2;
    ValueModel mdlTPS;
    ValueModel mdlFuelPump;
    ValueModel mdlSpeed;
    ValueModel mdlKnock;

    ArrayListModel listMdlDTCs;
    ArrayListModel listMdlDTCDescs;
    /**
     * Fixed at construction from the persistent map, so it is not replaced when initAndTrackModels
     * gets a new map; the cast assumes record -1 is a DTC1GDSMRecord.
     */
    final DTC1GDSMRecord dtcRecord;

    DTC1GRecordModel(final RecordSet recordSet) {
        initialize(recordSet);
        listMdlDTCs = new ArrayListModel();
        listMdlDTCDescs = new ArrayListModel();
        dtcRecord = (DTC1GDSMRecord) RecordSet.getRecord(-1,
                recordSet.getPersistentRecordMap());
        // dtcListener is already set here, since Java runs field initializers before the
        // constructor body whatever their textual order. The field keeps the listener reachable
        // for as long as this model is.
        WeakListeners.addValueChangeListener(dtcListener, dtcRecord.getField(
                "DtcTable"));
    }

    PropertyChangeListener dtcListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent arg) {
            updateLists();
        } // propertyChange
    }; // dtcListener

    /**
     * Clears both lists and appends one code and one description per entry, so row i of each list
     * always belongs to the same code. Stops at the first zero: for [0x12, 0x25, 0, 0x31] it
     * yields two rows and 0x31 is dropped. An empty list leaves both lists empty.
     */
    public void updateLists() {
        List dtcs = dtcRecord.getDTCs();

        listMdlDTCs.clear();
        listMdlDTCDescs.clear();

        for (Iterator it=dtcs.iterator(); it.hasNext(); ) {
            Integer dtc = (Integer)it.next();
            int nDTC = dtc.intValue();

            // a zero code ends the list
            if (nDTC==0) break;

            listMdlDTCs.add(XFormatter.toHex4(nDTC));
            listMdlDTCDescs.add(ECMLinkDTC.get1GDTCDesc(dtc));
        } // iterate DTCs
    } // updateLists

    @Override
    protected void initAndTrackModels(final Map recordMap) {

        // build individual models
        BaseRecord recEnableBits = RecordSet.getRecord(17, recordMap);
        mdlEGR = track(mdlEGR,
                       recEnableBits.numberFieldAsBoolean("DTCEnableBits", 1));
        mdlO2 = track(mdlO2,
                      recEnableBits.numberFieldAsBoolean("DTCEnableBits", 2));
        mdlTPS = track(mdlTPS,
                       recEnableBits.numberFieldAsBoolean("DTCEnableBits", 4));
        mdlFuelPump = track(mdlFuelPump,
                            recEnableBits.numberFieldAsBoolean("DTCEnableBits", 32));
        mdlSpeed = track(mdlSpeed,
                         recEnableBits.numberFieldAsBoolean("DTCEnableBits", 8));
        mdlKnock = track(mdlKnock,
                         recEnableBits.numberFieldAsBoolean("DTCEnableBits", 16));
    } // initAndTrackModels


    public static boolean canDisplay(final Map recordMap) {
       return    RecordSet.containsRecordId(-1, recordMap)
              && RecordSet.containsRecordId(17, recordMap);
    }

    /**
     * Only record 17 is checked because the bit models are all this method rebuilds; the DTC
     * record is read from the persistent map fixed at construction.
     */
    @Override
    protected boolean isCompatibleWith(final Map recordMap) {
        return    RecordSet.containsRecordId(17, recordMap);
    }
} // DTC1GRecordModel
