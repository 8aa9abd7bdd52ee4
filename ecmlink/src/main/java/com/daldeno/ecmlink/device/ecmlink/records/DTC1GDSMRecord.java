/*
 * Holds up to 16 trouble codes in a 16-entry list field. setDTCS writes a caller's list into the
 * field, and getDTCs reads all 16 slots back as Integers.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float16ListField;

import java.util.ArrayList;
import java.util.List;

/**
 * Diagnostic trouble code record for 1G DSM ECUs.
 */
public class DTC1GDSMRecord extends ConfigRecord {
    public static final int MAX_DTC_COUNT = 16;

    public final static String DTC_TABLE_FIELD_NAME = "DtcTable";

    public DTC1GDSMRecord(int def) {
        // This constructor passes -1 as the second base argument. Subclasses pass -2 and -3
        // through the (def, version) constructor instead.
        super(def, -1);
        addField(DTC_TABLE_FIELD_NAME, new Float16ListField(MAX_DTC_COUNT));
    }

    /**
     * This constructor adds no fields, so a subclass must add the DTC table before setDTCS or
     * getDTCs is called.
     */
    public DTC1GDSMRecord(int def, int version) {
        super(def, version);
        // default is no fields added
    }

    public String getDescription() {
        return ("DTC 1G DSM Record");
    }

    public void setDTCS(List codes) {
        Float16ListField field = (Float16ListField) getField(DTC_TABLE_FIELD_NAME);
        for (int i = 0; i < MAX_DTC_COUNT; i++) {
            // Slots past the end of the list are filled with zero, and codes beyond 16 are
            // ignored. For example, [3, 7] stores 3 and 7 followed by fourteen zeros.
            if (i >= codes.size()) {
                field.put(i, new Float(0.0f));
            } else {
                float code = ((Number) codes.get(i)).floatValue();
                field.put(i, new Float(code));
            }
        }
    }

    public List getDTCs()  {
        Float16ListField field = (Float16ListField) getField(DTC_TABLE_FIELD_NAME);
        List dtcs = new ArrayList();
        for (int i = 0; i < MAX_DTC_COUNT; i++) {
            // Always returns 16 entries, including the zero slots. intValue truncates any
            // fractional part of a code.
            dtcs.add(new Integer(field.get(i).intValue()));
        }
        return dtcs;
    }
}
