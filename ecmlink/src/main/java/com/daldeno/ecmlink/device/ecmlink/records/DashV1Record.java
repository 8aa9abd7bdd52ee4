/*
 * Defines the V1 dash control record: a gauge selector, gauge offset and scale, knock and
 * temperature MIL fields, and a coolant temperature offset, each under a public name constant. The
 * protected (def, size) constructor adds no fields, leaving subclasses to register their own.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float16Field;
import com.daldeno.ecmlink.device.records.Float8Field;

/**
 * Dash control settings
 */
public class DashV1Record extends ConfigRecord {
    public final static String GAUGE_SELECT_FIELD_NAME = "GaugeSelVal";
    public final static String GAUGE_OFFSET_FIELD_NAME = "GaugeOffset";
    public final static String GAUGE_SCALE_FIELD_NAME = "GaugeScale";

    public final static String KNOCK_MIL_FIELD_NAME = "knockMILX";
    public final static String TEMP_MIL_FIELD_NAME = "TempMILX";
    public final static String COOL_TEMP_OFFSET_FIELD_NAME  = "CoolTempOffset";

    protected DashV1Record(int def, int size) {
        super(def, size);
    }

    public DashV1Record(int def) {
        super(def, 10);
        addField(GAUGE_SELECT_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        // The offset and scale are 16-bit fields with a range of 0 to 0xFFFF. The selector and
        // coolant offset are 8-bit fields with a range of 0 to 255.
        addField(GAUGE_OFFSET_FIELD_NAME, new Float16Field(1.0f, 0.0f, 0xFFFFL, 0.0f));
        addField(GAUGE_SCALE_FIELD_NAME, new Float16Field(1.0f, 0.0f, 0xFFFFL, 0.0f));
        addField(KNOCK_MIL_FIELD_NAME, new KnockRetardField());
        addField(TEMP_MIL_FIELD_NAME, new OBDCoolantTempField());
        addField(COOL_TEMP_OFFSET_FIELD_NAME, new Float8Field(1.0f, 0.0f, 0xFF, 0.0f));
    }

    public String getDescription() {
        return ("Dash control (V1)");
    }
}
