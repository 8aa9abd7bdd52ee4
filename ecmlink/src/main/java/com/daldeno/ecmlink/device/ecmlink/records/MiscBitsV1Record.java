/*
 * Maps one bit-mask byte, MiscBits1, onto named boolean features. The constructor registers the
 * field with the bits it may use, then ties each feature name to an accessor that reads that field
 * through one of the MB1_ masks. Subclasses chain through the protected constructor, which
 * registers nothing, so each later version declares its whole field and feature set itself.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;

public class MiscBitsV1Record extends ConfigRecord
{
    // Field names
    public static final String MISCBITS1_FIELD_NAME = "MiscBits1";

    // MiscBits1 bit positions & masks
    public static final int MB1_CAS_INVERSION_ON = 0x80;
    /**
     * Two bits wide (bits 1 and 0), unlike the single-bit masks around it; both bits lie inside
     * the MiscBits1 mask registered by the constructor.
     */
    public static final int MB1_FAN_CONTROL_FANS_ON = 0x3;
    public static final int MB1_SHIFT_RPM_CTL = 0x40;
    public static final int MB1_TIMING_CHECK_CTL = 0x20;
    public static final int MB1_DIAG_PIN_CTL = 0x10;
    public static final int MB1_FREEZE_CTL = 0x08;

    // Feature identifiers
    public static final String FEATURE_SHIFT_RPM_CTL = "shiftRPMCtl";
    public static final String FEATURE_TIMING_CHECK_CTL = "timingCheckCtl";
    public static final String FEATURE_DIAG_PIN_CTL = "diagPinCtl";
    public static final String FEATURE_FREEZE_CTL = "freezeCtl";
    public static final String FEATURE_CAS_INVERT = "casInvert";
    public static final String FEATURE_FAN_CTL = "fanCtl";

    public MiscBitsV1Record(int id)
    {
        // The MiscBits1 mask below works out to 0xFB, every bit except bit 2, which no V1 mask
        // uses.
        super(id, 12);

        // MiscBits1
        addField(MISCBITS1_FIELD_NAME,    new BitMaskField((1 << 7) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 3) | (1 << 1) | (1 << 0)));

        // Features
        addFeature(FEATURE_CAS_INVERT, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_CAS_INVERSION_ON));
        addFeature(FEATURE_FAN_CTL, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_FAN_CONTROL_FANS_ON));
        addFeature(FEATURE_SHIFT_RPM_CTL, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_SHIFT_RPM_CTL));
        addFeature(FEATURE_TIMING_CHECK_CTL, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_TIMING_CHECK_CTL));
        addFeature(FEATURE_DIAG_PIN_CTL, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_DIAG_PIN_CTL));
        addFeature(FEATURE_FREEZE_CTL, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_FREEZE_CTL));
    }

    /**
     * Passes only id and size up, leaving all fields and features to the subclass constructor that
     * calls it.
     */
    protected MiscBitsV1Record(int id, int size)
    {
        super(id, size);
    }

    @Override
    public String getDescription()
    {
        return "Miscellaneous bits (V1)";
    }
}
