/*
 * Adds the same MiscBits3 byte, its MiscBits3Mask companion and the three MiscBits3 features as
 * MiscBitsV5Record, but on top of the V4 layout. Because it descends from MiscBitsV4Record, it
 * declares its own copies of those names and masks, plus the hasFeature override. Equal string
 * literals are interned to one object, so the reference checks accept either class's FEATURE_
 * constants.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;

public class MiscBitsV6Record extends MiscBitsV4Record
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
        // Gates only the three MiscBits3 features, e.g. a mask of 0x01 reports just hotStartFuel;
        // any other name goes to super.hasFeature unchanged.
        int mbMask = getIntField(MISCBITS3_MASK_FIELD_NAME);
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

    public MiscBitsV6Record(int id)
    {
        // Size 33, one more than V5's 32. Runs the V4 helpers with the MiscBits3 pair inserted
        // after the bit-mask fields.
        super(id, 33);

        addV4MB12Fields();
        addV6MB3Fields();
        addV4InputLockFields();
        addV4Features();
        addV6Features();
    }

    protected void addV6MB3Fields()
    {
        // MiscBits3 (bits reserved: 0)
        addField(MISCBITS3_FIELD_NAME,    new BitMaskField((1 << 7) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 3) | (1 << 2) | (1 << 1) | (1 <<0)));
        addField(MISCBITS3_MASK_FIELD_NAME,    new BitMaskField((1 << 7) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 3) | (1 << 2) | (1 << 1) | (1 << 0)));
    }

    protected void addV6Features()
    {
        // Feature accessors
        addFeature(FEATURE_NO_SD_MAFCOMP,      booleanAccessor(MISCBITS3_FIELD_NAME, MB3_NO_SD_MAFCOMP));
        addFeature(FEATURE_NO_SD_SMOOTHING,    booleanAccessor(MISCBITS3_FIELD_NAME, MB3_NO_SD_SMOOTHING));
        addFeature(FEATURE_HOT_START_FUEL,     booleanAccessor(MISCBITS3_FIELD_NAME, MB3_HOT_START_FUEL));
    }

    protected MiscBitsV6Record(int id, int size)
    {
        super(id, size);
    }

    @Override
    public String getDescription()
    {
        return "Miscellaneous bits (V6)";
    }
}
