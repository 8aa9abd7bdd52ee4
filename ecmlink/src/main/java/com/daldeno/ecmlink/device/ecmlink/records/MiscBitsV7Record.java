/*
 * Extends the V5 layout with three MAP fields: a sensor selector, a scale and an offset. The
 * static lookups turn a MAPSELECT_ code into that preset's scale and offset. They return 0 for
 * anything else, including the none and user-defined codes. mapSelectFeature exposes the stored
 * selector code.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.SignedInt8Field;

public class MiscBitsV7Record extends MiscBitsV5Record
{
    // Field names
    public static final String MAPSELECT_FIELD_NAME = "MAPSelect";
    public static final String MAPSCALE_FIELD_NAME = "MAPScale";
    public static final String MAPOFFSET_FIELD_NAME = "MAPOffset";

    // MAPSelect values
    public static final int MAPSELECT_NONE = 0x00;
    /**
     * Preset codes run 1 to 6; 0x7F (127) marks a user-defined sensor and is also the selector's
     * upper bound.
     */
    public static final int MAPSELECT_GM3BAR = 0x01;
    public static final int MAPSELECT_GM33BAR = 0x02;
    public static final int MAPSELECT_AEM35BAR = 0x03;
    public static final int MAPSELECT_AEM5BAR = 0x04;
    public static final int MAPSELECT_OMNIPOWER3BAR = 0x05;
    public static final int MAPSELECT_OMNIPOWER4BAR = 0x06;
    public static final int MAPSELECT_USERDEFINED = 0x7F;

    // Display names
    public static final String DISPLAY_NAME_GM3BAR = "GM 3 bar";
    public static final String DISPLAY_NAME_GM33BAR = "GM 3.3 bar";
    public static final String DISPLAY_NAME_AEM35BAR = "AEM 3.5 bar";
    public static final String DISPLAY_NAME_AEM50BAR = "AEM 5 bar";
    public static final String DISPLAY_NAME_OMNIPOWER3BAR = "Omni Power 3 bar";
    public static final String DISPLAY_NAME_OMNIPOWER4BAR = "Omni Power 4 bar";
    public static final String DISPLAY_NAME_USERDEFINED = "User defined";

    public static final int MAPSELECT_MAXVALUE = MAPSELECT_USERDEFINED;

    /*
     * Feature identifiers
     */
    public static final String FEATURE_MAPSELECT = "mapSelectFeature";

    /*
     * Static members
     */
    public static Float getMAPScaleValue(int mapSelectValue)
    {
        // Each preset maps to a fixed scale, e.g. MAPSELECT_AEM5BAR (4) gives 205, and the two 3
        // bar presets both give 100. Every call returns a new Float.
        if (mapSelectValue == MAPSELECT_GM3BAR)
        {
            return new Float(100.0f);
        }
        else if (mapSelectValue == MAPSELECT_GM33BAR)
        {
            return new Float(106.0f);
        }
        else if (mapSelectValue == MAPSELECT_AEM35BAR)
        {
            return new Float(137.0f);
        }
        else if (mapSelectValue == MAPSELECT_AEM5BAR)
        {
            return new Float(205.0f);
        }
        else if (mapSelectValue == MAPSELECT_OMNIPOWER3BAR)
        {
            return new Float(100.0f);
        }
        else if (mapSelectValue == MAPSELECT_OMNIPOWER4BAR)
        {
            return new Float(131.0f);
        }
        else
        {
            // Reached for MAPSELECT_NONE, MAPSELECT_USERDEFINED and any out-of-range code, so a 0
            // scale means no preset matched.
            return new Float(0f);
        }
    }

    public static Float getMAPOffsetValue(int mapSelectValue)
    {
        // Paired with getMAPScaleValue by code, e.g. MAPSELECT_GM33BAR (2) gives scale 106 with
        // offset -26; the offsets span -26 to 26.
        if (mapSelectValue == MAPSELECT_GM3BAR)
        {
            return new Float(-1.0f);
        }
        else if (mapSelectValue == MAPSELECT_GM33BAR)
        {
            return new Float(-26.0f);
        }
        else if (mapSelectValue == MAPSELECT_AEM35BAR)
        {
            return new Float(26.0f);
        }
        else if (mapSelectValue == MAPSELECT_AEM5BAR)
        {
            return new Float(26.0f);
        }
        else if (mapSelectValue == MAPSELECT_OMNIPOWER3BAR)
        {
            return new Float(-1.0f);
        }
        else if (mapSelectValue == MAPSELECT_OMNIPOWER4BAR)
        {
            return new Float(-2.0f);
        }
        else
        {
            // Same fallback of 0 as the scale lookup.
            return new Float(0f);
        }
    }

    public MiscBitsV7Record(int id)
    {
        // Chains through V5's protected constructor and runs the V3 and V5 helpers itself, adding
        // the MAP fields after the input locks and before any features.
        super(id, 40);

        addV3MB12Fields();
        addV5MB3Fields();
        addV3InputLockFields();
        addV7MAPFields();
        addV3Features();
        addV5Features();

        addV7Features();
        // Repeats the hotStartFuel registration already made in addV5Features, with the same field
        // and mask.
        addFeature(FEATURE_HOT_START_FUEL, booleanAccessor(MISCBITS3_FIELD_NAME, MB3_HOT_START_FUEL));
    }

    /**
     * The selector is given 0 and MAPSELECT_MAXVALUE (127). The scale uses the same Float8Field
     * arguments as the lock values, and the offset a default SignedInt8Field.
     */
    protected void addV7MAPFields()
    {
        // V7 MAP compensation/scaling/offset
        addField(MAPSELECT_FIELD_NAME, new SignedInt8Field(0.0f, (float)MAPSELECT_MAXVALUE));
        addField(MAPSCALE_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(MAPOFFSET_FIELD_NAME, new SignedInt8Field());
    }

    protected void addV7Features()
    {
        addFeature(FEATURE_MAPSELECT, integerAccesor(MAPSELECT_FIELD_NAME));
    }

    protected MiscBitsV7Record(int id, int size)
    {
        super(id, size);
    }

    @Override
    public String getDescription()
    {
        return "Miscellaneous bits (V7)";
    }
}
