/*
 * Adds an OBD2 readiness bit mask to the DTC record. The base (def, version) constructor adds no
 * fields, so this constructor adds the DTC table itself.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.Float16ListField;

/**
 * Diagnostic trouble code record for 2G DSM ECUs, including OBD2 readiness flags.
 */
public class DTC2GDSMRecord extends DTC1GDSMRecord {
    public final static String READINESS_FIELD_NAME = "OBD2Readiness";

    public DTC2GDSMRecord(int def) {
        super(def, - 2);
        addField(DTC_TABLE_FIELD_NAME, new Float16ListField(MAX_DTC_COUNT));
        addField(READINESS_FIELD_NAME, new BitMaskField());
    }

    public String getDescription() {
        return ("DTC 2G DSM Record");
    }

    public void setReadinessValue(int readiness) {
        getField(READINESS_FIELD_NAME).setValue(readiness);
    }

    /**
     * The field's value is cast to Number. OBDReadyFlag.getStateText treats a zero bit under its
     * mask as a completed test.
     */
    public int getReadinessValue()  {
        Number readinessObj;
        readinessObj = (Number) getField(READINESS_FIELD_NAME).getValue();
        return readinessObj.intValue();
    }
}
