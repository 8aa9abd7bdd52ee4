package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float16Field;
import com.daldeno.ecmlink.device.records.Float8Field;

/**
 * Dash Gauge Control record (second version)
 */
public class DashV2Record extends DashV1Record {

    /**
     * Construct a new DashV2Record
     *
     * @param deviceId
     */
    public DashV2Record(int deviceId) {
        // The parent is given a size of 19 and every field added here comes after those the parent
        // adds; what the number counts is set by ConfigRecord.
        super(deviceId, 19);

        // These three 16-bit fields take raw values 0 to 65535 with a scale of 1, so the stored
        // number is the shown number.
        addField("GaugeSelVal", new Float16Field(1, 0, 65535, 0));
        addField("GaugeOffset", new Float16Field(1, 0, 65535, 0));
        addField("GaugeScale", new Float16Field(1, 0, 65535, 0));

        // knockMILX and TempMILX are named like the MIL thresholds but use the knock retard and
        // OBD coolant field types, so their ranges follow those classes.
        addField("knockMILX", new KnockRetardField());
        addField("TempMILX", new OBDCoolantTempField());
        addField("CoolTempOffset", new Float8Field(1, 0, 255, 0));
    }

    /**
     * Return a description of this record
     *
     * @return a short description
     */
    public String getDescription() {
        return "Dash control (V2)";
    }

}
