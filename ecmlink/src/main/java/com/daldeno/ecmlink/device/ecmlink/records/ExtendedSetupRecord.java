package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float16Field;
import com.daldeno.ecmlink.device.records.Float8Field;

/**
 * ECMLink Extended Setup record
 */
public class ExtendedSetupRecord extends ConfigRecord {

    /* Field names for Extended Setup record */
    public final static String EXT_SU_BOOTFWID_ID_FIELD_NAME =
            "EXT_SU_BOOTFWID_ID";
    /**
     * The ID constant 0 and the end-of-record value 255 are the expected contents of the two 8-bit
     * fields below.
     */
    public final static String EXT_SU_BOOTFWID_FIELD_NAME = "EXT_SU_BOOTFWID";
    public final static int EXT_SU_BOOTFWID_ID = 0;
    public final static String EXT_SU_EOR_MARKER_FIELD_NAME =
            "EXT_SU_EOR_MARKER";
    public final static int EXT_SU_EOR_MARKER = 255;

    /**
     * Construct a new ExtendedSetupRecord
     *
     * @param deviceId
     */
    public ExtendedSetupRecord(int deviceId) {
        // The first field is the ID byte, then the 16-bit boot firmware id, then the end marker
        // byte.
        super(deviceId, 34);

        addField(EXT_SU_BOOTFWID_ID_FIELD_NAME,
                new Float8Field(1.0f, 0.0f, 0xFF, 0.0f));
        addField(EXT_SU_BOOTFWID_FIELD_NAME,
                new Float16Field(1, 0, 0xFFFF, 0));
        addField(EXT_SU_EOR_MARKER_FIELD_NAME,
                new Float8Field(1.0f, 0.0f, 0xFF, 0.0f));
    }

    /**
     * Construct a new ExtendedSetupRecord
     *
     * @param deviceId
     */
    protected ExtendedSetupRecord(int deviceId, int size) {
        // Lets V2 build its own layout without the V1 fields.
        super(deviceId, size);
    }

    /**
     * Return a description of this record
     *
     * @return a short description
     */
    public String getDescription() {
        return "Extended Setup Record (V1)";
    }

}
