/*
 * Adds a second bit-mask byte, MiscBits2, seven 8-bit input lock values and three analog input
 * selectors to the miscellaneous record. Building is split into three protected helpers that the
 * public constructor runs in order: bit-mask fields, lock and selector fields, then features.
 * MiscBitsV5Record and MiscBitsV7Record chain through the protected constructor and call these
 * helpers themselves, inserting their own groups in between. forceOpenloop and invertClutch are
 * now read from MiscBits2, and MiscBits1 bit 2 becomes lockComm.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.SignedInt8Field;

public class MiscBitsV3Record extends MiscBitsV2Record
{
    // Field names
    public static final String MISCBITS2_FIELD_NAME = "MiscBits2";
    public static final String LOCK_IATVAL_FIELD_NAME = "LockIATVal";
    public static final String LOCK_BARO_FIELD_NAME = "LockBaroVal";
    public static final String LOCK_FRONTO2_FIELD_NAME = "LockFrontO2Val";
    public static final String LOCK_COOLANT_FIELD_NAME = "LockCoolantVal";
    public static final String LOCK_EGRT_FIELD_NAME = "LockEGRTVal";
    public static final String LOCK_MDP_FIELD_NAME = "LockMDPVal";
    public static final String LOCK_REARO2_FIELD_NAME = "LockRearO2Val";
    public static final String INTAKE_TEMP_INPUTX_FIELD_NAME = "IntakeTempInputX";
    public static final String MAP_INPUTX_FIELD_NAME = "MAPInputX";
    public static final String WB_INPUTX_FIELD_NAME = "WBInputX";

    // MiscBits1 bit position & masks
    public static final int MB1_LOCK_COMM = 0x04;

    // MiscBits2 bit positions & masks
    public static final int MB2_FORCE_OPENLOOP = 0x80;
    /**
     * With MB2_FORCE_OPENLOOP above, this takes over the V2 MiscBits1 flags of the same names;
     * addV3Features reads both from MiscBits2.
     */
    public static final int MB2_INVERT_CLUTCH = 0x40;
    public static final int MB2_LOCK_IAT_BARO = 0x20;
    public static final int MB2_LOCK_MDP = 0x10;
    public static final int MB2_LOCK_REARO2 = 0x08;
    public static final int MB2_LOCK_FRONTO2 = 0x04;
    public static final int MB2_LOCK_EGRT = 0x02;
    public static final int MB2_LOCK_COOLANT = 0x01;

    // Feature identifiers
    public static final String FEATURE_LOCK_COMM = "lockComm";
    public static final String FEATURE_LOCK_IAT_BARO = "lockIATBaro";
    public static final String FEATURE_LOCK_MDP = "lockMDP";
    public static final String FEATURE_LOCK_REARO2 = "lockRearO2";
    public static final String FEATURE_LOCK_FRONTO2 = "lockFrontO2";
    public static final String FEATURE_LOCK_COOLANT = "lockCoolant";
    public static final String FEATURE_INTAKE_TEMP_INPUTX = "intakeTempInputX";
    public static final String FEATURE_MAP_INPUTX = "mapInputX";
    public static final String FEATURE_WB_INPUTX = "wbInputX";

    // intakeTempInputX, mapInputX, wbInputX feature values
    public static final int INPUT_X_UNDEFINED = 0;
    /**
     * Codes 0 through 11 are what the three InputX fields hold; each code also indexes
     * INPUT_X_TO_LOCNAME.
     */
    public static final int INPUT_X_INTAKE_TEMP = 1;
    public static final int INPUT_X_BARO = 2;
    public static final int INPUT_X_FRONTO2 = 3;
    public static final int INPUT_X_COOLANT = 4;
    public static final int INPUT_X_REARO2 = 5;
    public static final int INPUT_X_MDP = 6;
    public static final int INPUT_X_EGR_TEMP = 7;
    public static final int INPUT_X_MUX0 = 8;
    public static final int INPUT_X_MUX1 = 9;
    public static final int INPUT_X_MUX2 = 10;
    public static final int INPUT_X_MUX3 = 11;
    /**
     * Upper bound passed to the InputX fields; it must stay equal to the last code, so
     * INPUT_X_TO_LOCNAME needs INPUT_X_MAX_VALUE + 1 (12) entries.
     */
    public static final int INPUT_X_MAX_VALUE = INPUT_X_MUX3;

    /**
     * Indexed by an INPUT_X_ code, e.g. INPUT_X_COOLANT (4) gives "RawCoolantTempInput"; code 0
     * and the four MUX codes (8 to 11) give null, so callers must handle a missing name. A new
     * code needs an entry at the same position.
     */
    public static final String[] INPUT_X_TO_LOCNAME = { null,            // Undefined
                                                           "RawIntakeTempInput",
                                                           "RawBaroPressInput",
                                                           "RawFrO2VoltsInput",
                                                           "RawCoolantTempInput",
                                                           "RawRrO2VoltsInput",
                                                           "RawMDPSensorInput",
                                                           "RawEGRTempInput",
                                                           null,            // MUX0
                                                           null,            // MUX1
                                                           null,            // MUX2
                                                           null,            // MUX3
                                                         };

    public MiscBitsV3Record(int id)
    {
        // Runs the three helpers itself because the superclass chain ends in protected
        // constructors that add nothing.
        super(id, 21);

        addV3MB12Fields();
        addV3InputLockFields();
        addV3Features();
    }

    /**
     * Registers MiscBits1 with mask 0xF7, every bit but bit 3, so MB1_FREEZE_CTL (0x08) falls
     * outside it, and MiscBits2 with all eight bits (0xFF).
     */
    protected void addV3MB12Fields()
    {
        // MiscBits1 (bits reserved: 8)
        addField(MISCBITS1_FIELD_NAME,    new BitMaskField((1 << 7) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 2) | (1 << 1) | (1 << 0)));
        // MiscBits2 (bits reserved: 0)
        addField(MISCBITS2_FIELD_NAME,    new BitMaskField((1 << 7) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 3) | (1 << 2) | (1 << 1) | (1 << 0)));
    }

    /**
     * Registers seven lock values, all with the same four Float8Field arguments, then three
     * selectors given 0 and INPUT_X_MAX_VALUE that hold an INPUT_X_ code. addV4InputLockFields
     * registers the identical set.
     */
    protected void addV3InputLockFields()
    {
        // Input locks
        addField(LOCK_IATVAL_FIELD_NAME,    new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_BARO_FIELD_NAME,      new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_FRONTO2_FIELD_NAME,   new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_COOLANT_FIELD_NAME,   new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_EGRT_FIELD_NAME,      new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_MDP_FIELD_NAME,       new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(LOCK_REARO2_FIELD_NAME,    new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));

        // input pins mappings to analog inputs
        addField(INTAKE_TEMP_INPUTX_FIELD_NAME,   new SignedInt8Field(0.0f, INPUT_X_MAX_VALUE));
        addField(MAP_INPUTX_FIELD_NAME,   new SignedInt8Field(0.0f, INPUT_X_MAX_VALUE));
        addField(WB_INPUTX_FIELD_NAME,   new SignedInt8Field(0.0f, INPUT_X_MAX_VALUE));
    }

    /**
     * The three InputX features return the stored code through integerAccesor; the rest each test
     * one mask bit in MiscBits1 or MiscBits2. freezeCtl is not registered, matching its bit
     * leaving the MiscBits1 mask, and lockEGRT is declared only in MiscBitsV4Record.
     */
    protected void addV3Features()
    {
        // Analog input sources
        addFeature(FEATURE_INTAKE_TEMP_INPUTX, integerAccesor(INTAKE_TEMP_INPUTX_FIELD_NAME));
        addFeature(FEATURE_MAP_INPUTX, integerAccesor(MAP_INPUTX_FIELD_NAME));
        addFeature(FEATURE_WB_INPUTX, integerAccesor(WB_INPUTX_FIELD_NAME));

        // Feature accessors
        addFeature(FEATURE_SHIFT_RPM_CTL,      booleanAccessor(MISCBITS1_FIELD_NAME, MB1_SHIFT_RPM_CTL));
        addFeature(FEATURE_TIMING_CHECK_CTL,   booleanAccessor(MISCBITS1_FIELD_NAME, MB1_TIMING_CHECK_CTL));
        addFeature(FEATURE_DIAG_PIN_CTL,   booleanAccessor(MISCBITS1_FIELD_NAME, MB1_DIAG_PIN_CTL));

        // The MiscBits2 copies of these two flags; MiscBits1 bits 1 and 0 are now read only
        // through fanCtl's 0x3 mask.
        addFeature(FEATURE_FORCE_OPENLOOP,     booleanAccessor(MISCBITS2_FIELD_NAME, MB2_FORCE_OPENLOOP));
        addFeature(FEATURE_INVERT_CLUTCH,      booleanAccessor(MISCBITS2_FIELD_NAME, MB2_INVERT_CLUTCH));
        addFeature(FEATURE_LOCK_IAT_BARO,      booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_IAT_BARO));
        addFeature(FEATURE_LOCK_FRONTO2,       booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_FRONTO2));
        addFeature(FEATURE_LOCK_COOLANT,       booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_COOLANT));

        // Bit 2 of MiscBits1, inside the mask for the first time in this version.
        addFeature(FEATURE_LOCK_COMM,          booleanAccessor(MISCBITS1_FIELD_NAME, MB1_LOCK_COMM));
        addFeature(FEATURE_LOCK_MDP,           booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_MDP));
        addFeature(FEATURE_LOCK_REARO2,        booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_REARO2));

        // CAS inversion and fan control keep their V1 MiscBits1 masks, 0x80 and 0x3.
        addFeature(FEATURE_CAS_INVERT,         booleanAccessor(MISCBITS1_FIELD_NAME, MB1_CAS_INVERSION_ON));

        addFeature(FEATURE_FAN_CTL,            booleanAccessor(MISCBITS1_FIELD_NAME, MB1_FAN_CONTROL_FANS_ON));
    }

    /**
     * Chains to the V2 protected constructor and registers nothing, leaving each subclass to
     * choose which helpers run.
     */
    protected MiscBitsV3Record(int id, int size)
    {
        super(id, size);
    }

    @Override
    public String getDescription()
    {
        return "Miscellaneous bits (V3)";
    }
}
