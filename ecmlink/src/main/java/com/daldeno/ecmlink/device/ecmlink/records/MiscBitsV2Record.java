/*
 * Second MiscBits1 layout: bit 7 leaves the usable mask, and bits 1 and 0 become the forceOpenloop
 * and invertClutch flags. Because it chains through MiscBitsV1Record's protected constructor, none
 * of the V1 registrations run, so casInvert and fanCtl are not registered here.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;

public class MiscBitsV2Record extends MiscBitsV1Record
{
    // MiscBits1 bit positions & masks
    public static final int MB1_FORCE_OPENLOOP = 0x02;
    public static final int MB1_INVERT_CLUTCH = 0x01;

    // Feature identifiers
    public static final String FEATURE_FORCE_OPENLOOP = "forceOpenloop";
    public static final String FEATURE_INVERT_CLUTCH = "invertClutch";

    public MiscBitsV2Record(int id)
    {
        // Mask is 0x7B, bits 6 to 3 plus 1 and 0; bit 2 stays out, as in V1.
        super(id, 16);

        // MiscBits1
        addField(MISCBITS1_FIELD_NAME,    new BitMaskField((1 << 6) | (1 << 5) | (1 << 4) | (1 << 3) | (1 << 1) | (1 << 0)));

        // Features
        addFeature(FEATURE_FORCE_OPENLOOP, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_FORCE_OPENLOOP));
        addFeature(FEATURE_INVERT_CLUTCH,  booleanAccessor(MISCBITS1_FIELD_NAME, MB1_INVERT_CLUTCH));
        addFeature(FEATURE_SHIFT_RPM_CTL,  booleanAccessor(MISCBITS1_FIELD_NAME, MB1_SHIFT_RPM_CTL));
        addFeature(FEATURE_TIMING_CHECK_CTL,   booleanAccessor(MISCBITS1_FIELD_NAME, MB1_TIMING_CHECK_CTL));
        addFeature(FEATURE_DIAG_PIN_CTL,   booleanAccessor(MISCBITS1_FIELD_NAME, MB1_DIAG_PIN_CTL));
        addFeature(FEATURE_FREEZE_CTL,   booleanAccessor(MISCBITS1_FIELD_NAME, MB1_FREEZE_CTL));
    }

    /**
     * Lets MiscBitsV3Record and later classes skip these registrations and define their own.
     */
    protected MiscBitsV2Record(int id, int size)
    {
        super(id, size);
    }

    @Override
    public String getDescription()
    {
        return "Miscellaneous bits (V2)";
    }
}
