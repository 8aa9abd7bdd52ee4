/*
 * Extends the V3 layout with a third bit-mask byte, MiscBits3, and a companion MiscBits3Mask byte.
 * MiscBits3 holds three boolean features. hasFeature reports those features as present only when
 * the matching bit is set in MiscBits3Mask, so the record's own data decides which of the three it
 * supports.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;

public class MiscBitsV5Record extends MiscBitsV3Record
{
    // Field names
    public static final String MISCBITS3_FIELD_NAME = "MiscBits3";
    public static final String MISCBITS3_MASK_FIELD_NAME = "MiscBits3Mask";

    // MiscBits3 bit positions & masks
    public static final int MB3_NO_SD_MAFCOMP = 0x10;
    public static final int MB3_NO_SD_SMOOTHING = 0x08;
    public static final int MB3_HOT_START_FUEL = 0x01;

    // Feature identifiers
    public static final String FEATURE_NO_SD_MAFCOMP = "noSDMAFComp";
    public static final String FEATURE_NO_SD_SMOOTHING = "noSDSmoothing";
    public static final String FEATURE_HOT_START_FUEL = "hotStartFuel";

    @Override
    public boolean hasFeature(String feature)
    {
        // Read on every call, even when the feature falls through to the superclass. For example,
        // a mask of 0x18 reports noSDMAFComp (0x10) and noSDSmoothing (0x08) but not hotStartFuel
        // (0x01).
        int mbMask = getIntField(MISCBITS3_MASK_FIELD_NAME);
        // Compares references, so only the FEATURE_ constants or equal string literals, which Java
        // interns, match here; a name built at runtime goes to super.hasFeature.
        if (feature == FEATURE_NO_SD_MAFCOMP)
        {
            return (mbMask & MB3_NO_SD_MAFCOMP) != 0;
        }
        else if (feature == FEATURE_NO_SD_SMOOTHING)
        {
            return (mbMask & MB3_NO_SD_SMOOTHING) != 0;
        }
        else if (feature == FEATURE_HOT_START_FUEL)
        {
            return (mbMask & MB3_HOT_START_FUEL) != 0;
        }
        else
        {
            return super.hasFeature(feature);
        }
    }

    public MiscBitsV5Record(int id)
    {
        // Chains through the V3 protected constructor, so it runs the V3 helpers itself and
        // registers the MiscBits3 pair between the bit-mask and input-lock fields.
        super(id, 32);

        addV3MB12Fields();
        addV5MB3Fields();
        addV3InputLockFields();
        addV3Features();
        addV5Features();
    }

    protected void addV5MB3Fields()
    {
        // MiscBits3 (bits reserved: 0)
        addField(MISCBITS3_FIELD_NAME,    new BitMaskField((1 << 7) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 3) | (1 << 2) | (1 << 1) | (1 <<0)));
        addField(MISCBITS3_MASK_FIELD_NAME,    new BitMaskField((1 << 7) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 3) | (1 << 2) | (1 << 1) | (1 << 0)));
    }

    protected void addV5Features()
    {
        // Feature accessors
        addFeature(FEATURE_NO_SD_MAFCOMP,      booleanAccessor(MISCBITS3_FIELD_NAME, MB3_NO_SD_MAFCOMP));
        addFeature(FEATURE_NO_SD_SMOOTHING,    booleanAccessor(MISCBITS3_FIELD_NAME, MB3_NO_SD_SMOOTHING));
        addFeature(FEATURE_HOT_START_FUEL,     booleanAccessor(MISCBITS3_FIELD_NAME, MB3_HOT_START_FUEL));
    }

    protected MiscBitsV5Record(int id, int size)
    {
        super(id, size);
    }

    @Override
    public String getDescription()
    {
        return "Miscellaneous bits (V5)";
    }
}
