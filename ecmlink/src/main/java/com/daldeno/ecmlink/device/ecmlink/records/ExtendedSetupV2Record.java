package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float16Field;
import com.daldeno.ecmlink.device.records.Float8Field;

/**
 * ECMLink Extended Setup v2 record
 */
public class ExtendedSetupV2Record extends ExtendedSetupRecord {
    /* Field names for Extended Setup record */
    public final static String EXT_SU_CONFIG_KEY_FIELD_NAME =
            "EXT_SU_CONFIG_KEY";
    public final static String EXT_SU_DIRECTACCESS_KEY_FIELD_NAME =
            "EXT_SU_DIRECTACCESS_KEY";
    public final static String EXT_SU_RAM_SAVED_CNT_NAME =
            "EXT_SU_RAM_SAVED_CNT";

    /**
     * Construct a new ExtendedSetupV2Record
     *
     * @param deviceId
     */
    public ExtendedSetupV2Record(int deviceId) {
        // V2 drops the ID and end-marker fields and begins with the boot firmware id, followed by
        // two 16-bit keys and an 8-bit counter.
        super(deviceId, 51);

        addField(EXT_SU_BOOTFWID_FIELD_NAME,
                new Float16Field(1, 0, 0xFFFF, 0));
        addField(EXT_SU_CONFIG_KEY_FIELD_NAME,
                new Float16Field(1, 0, 0xFFFF, 0));
        addField(EXT_SU_DIRECTACCESS_KEY_FIELD_NAME,
                new Float16Field(1, 0, 0xFFFF, 0));
        addField(EXT_SU_RAM_SAVED_CNT_NAME,
                new Float8Field(1, 0, 0xFF, 0));
    }

    /**
     * Return a description of this record
     *
     * @return a short description
     */
    public String getDescription() {
        return "Extended Setup Record (V2)";
    }

}
