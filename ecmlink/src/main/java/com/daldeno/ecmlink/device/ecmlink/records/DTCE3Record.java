package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float16ListField;

/**
 * Diagnostic trouble code record for EVO3 ECUs.
 */
public class DTCE3Record extends DTC1GDSMRecord {

    public DTCE3Record(int def) {
        super(def, - 3);
        // Re-added here because the two-argument parent constructor adds no fields.
        addField(DTC_TABLE_FIELD_NAME, new Float16ListField(MAX_DTC_COUNT));
    }

    public DTCE3Record(int def, int version) {
        super(def, version);
        // default is no fields added
    }

    public String getDescription() {
        return ("DTC EVO3 Record");
    }
}
