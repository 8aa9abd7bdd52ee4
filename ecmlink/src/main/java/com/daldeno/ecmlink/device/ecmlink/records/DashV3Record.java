package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;

/**
 * Dash Gauge Control record (third version)
 */
public class DashV3Record extends DashV1Record {

    /**
     * Construct a new DashV3Record
     *
     * @param deviceId
     */
    public DashV3Record(int deviceId) {
        // Unlike V2 there are no gauge select, offset or scale fields here, yet the size passed up
        // is 43 rather than 19, so size does not track field count.
        super(deviceId, 43);

        // These three match V2's knock, coolant and offset fields; keep their names identical so
        // code that reads them by name works on either version.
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
        return "Dash control (V3)";
    }

}
