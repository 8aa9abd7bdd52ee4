/*
 * Adds the V7 MAP selector, scale and offset fields to the V6 layout. Because it descends from
 * MiscBitsV6Record, not MiscBitsV7Record, it names V7's constants through that class and runs the
 * V4 and V6 helpers itself.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.SignedInt8Field;

public class MiscBitsV8Record extends MiscBitsV6Record
{
    public MiscBitsV8Record(int id)
    {
        // Size 41, one more than V7's 40.
        super(id, 41);

        addV4MB12Fields();
        addV6MB3Fields();
        addV4InputLockFields();
        addV8MAPFields();
        addV4Features();
        addV6Features();
        addV8Features();

        // Register the MiscBits3 accessors for these features again
        addFeature(FEATURE_NO_SD_SMOOTHING, booleanAccessor(MISCBITS3_FIELD_NAME, MB3_NO_SD_SMOOTHING));
        addFeature(FEATURE_HOT_START_FUEL, booleanAccessor(MISCBITS3_FIELD_NAME, MB3_HOT_START_FUEL));
    }

    /**
     * Same three fields as addV7MAPFields; the literal 127 equals
     * MiscBitsV7Record.MAPSELECT_MAXVALUE and must track it.
     */
    protected void addV8MAPFields()
    {
        // V8 MAP compensation/scaling/offset
        addField(MiscBitsV7Record.MAPSELECT_FIELD_NAME, new SignedInt8Field(0.0f, (float)127));
        addField(MiscBitsV7Record.MAPSCALE_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
        addField(MiscBitsV7Record.MAPOFFSET_FIELD_NAME, new SignedInt8Field());
    }

    protected void addV8Features()
    {
        addFeature(MiscBitsV7Record.FEATURE_MAPSELECT, integerAccesor(MiscBitsV7Record.MAPSELECT_FIELD_NAME));
    }

    protected MiscBitsV8Record(int id, int size)
    {
        super(id, size);
    }

    @Override
    public String getDescription()
    {
        return "Miscellaneous bits (V8)";
    }
}
