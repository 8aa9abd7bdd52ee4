/*
 * Fourth layout of the miscellaneous bits record. It keeps MiscBits2, the input locks and the
 * InputX selectors from V3, but narrows MiscBits1 to four bits and adds the lockEGRT flag. Its
 * protected helpers mirror V3's. They are run by this constructor and by MiscBitsV6Record and
 * MiscBitsV8Record, which chain through the protected constructor.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.SignedInt8Field;

public class MiscBitsV4Record extends MiscBitsV3Record
{
    // Feature identifiers
    public static final String FEATURE_LOCK_EGRT = "lockEGRT";

    public MiscBitsV4Record(int id)
    {
        // Size 22, one more than V3's 21; the V3 helpers do not run, since each constructor runs
        // only the helpers it names.
        super(id, 22);

        addV4MB12Fields();
        addV4InputLockFields();
        addV4Features();
    }

    /**
     * MiscBits1 mask is 0x74 (bits 6, 5, 4 and 2); the reserved bits in the comment, 139 = 0x8B,
     * are the rest, since 0x74 + 0x8B = 0xFF. The CAS inversion (0x80) and fan control (0x3) bits
     * therefore fall outside the mask, and neither feature is registered.
     */
    protected void addV4MB12Fields()
    {
        // MiscBits1 (bits reserved: 139)
        addField(MISCBITS1_FIELD_NAME,    new BitMaskField((1 << 6) | (1 << 5) | (1 << 4) | (1 << 2)));
        // MiscBits2 (bits reserved: 0)
        addField(MISCBITS2_FIELD_NAME,    new BitMaskField((1 << 7) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 3) | (1 << 2) | (1 << 1) | (1 << 0)));
    }

    /**
     * Same lock and selector fields, with the same arguments, as addV3InputLockFields.
     */
    protected void addV4InputLockFields()
    {
        // Input locks
        addField(LOCK_IATVAL_FIELD_NAME,    new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_BARO_FIELD_NAME,      new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_FRONTO2_FIELD_NAME,   new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_COOLANT_FIELD_NAME,   new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_EGRT_FIELD_NAME,      new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_MDP_FIELD_NAME,       new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_REARO2_FIELD_NAME,    new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));

        // input pins mappings
        addField(INTAKE_TEMP_INPUTX_FIELD_NAME,   new SignedInt8Field(0.0f, INPUT_X_MAX_VALUE));
        addField(MAP_INPUTX_FIELD_NAME,   new SignedInt8Field(0.0f, INPUT_X_MAX_VALUE));
        addField(WB_INPUTX_FIELD_NAME,   new SignedInt8Field(0.0f, INPUT_X_MAX_VALUE));
    }

    /**
     * Like addV3Features without casInvert, fanCtl, lockMDP and lockRearO2, plus lockEGRT read
     * from MiscBits2 bit 1 (0x02).
     */
    protected void addV4Features()
    {
        // Analog input sources
        addFeature(FEATURE_INTAKE_TEMP_INPUTX, integerAccesor(INTAKE_TEMP_INPUTX_FIELD_NAME));
        addFeature(FEATURE_MAP_INPUTX, integerAccesor(MAP_INPUTX_FIELD_NAME));
        addFeature(FEATURE_WB_INPUTX, integerAccesor(WB_INPUTX_FIELD_NAME));

        // Feature accessors
        addFeature(FEATURE_SHIFT_RPM_CTL,      booleanAccessor(MISCBITS1_FIELD_NAME, MB1_SHIFT_RPM_CTL));
        addFeature(FEATURE_TIMING_CHECK_CTL,   booleanAccessor(MISCBITS1_FIELD_NAME, MB1_TIMING_CHECK_CTL));
        addFeature(FEATURE_DIAG_PIN_CTL,   booleanAccessor(MISCBITS1_FIELD_NAME, MB1_DIAG_PIN_CTL));

        addFeature(FEATURE_FORCE_OPENLOOP,     booleanAccessor(MISCBITS2_FIELD_NAME, MB2_FORCE_OPENLOOP));
        addFeature(FEATURE_INVERT_CLUTCH,      booleanAccessor(MISCBITS2_FIELD_NAME, MB2_INVERT_CLUTCH));
        addFeature(FEATURE_LOCK_IAT_BARO,      booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_IAT_BARO));
        addFeature(FEATURE_LOCK_FRONTO2,       booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_FRONTO2));
        addFeature(FEATURE_LOCK_COOLANT,       booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_COOLANT));
        addFeature(FEATURE_LOCK_COMM,          booleanAccessor(MISCBITS1_FIELD_NAME, MB1_LOCK_COMM));
        addFeature(FEATURE_LOCK_EGRT,          booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_EGRT));
    }

    /**
     * Registers nothing; MiscBitsV6Record passes its own size through here.
     */
    protected MiscBitsV4Record(int id, int size)
    {
        super(id, size);
    }

    @Override
    public String getDescription()
    {
        return "Miscellaneous bits (V4)";
    }
}
