/*
 * Builds a MAF compensation record on top of MAFV4Record, passing 49 as its size, then registers
 * three more named fields: a 28-argument Scale128 list, an 8-bit selector and a single Scale128
 * adjustment.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.Scale128Field;
import com.daldeno.ecmlink.device.records.Scale128ListField;

public class MAFV5Record extends MAFV4Record
{
    public MAFV5Record(int id)
    {
        super(id, 49);

        addField("MafComp",        new Scale128ListField(50.0f, 170.0f, -100.0f, 28));

        addField("BaseMAFSelect", new Float8Field(1,0,6,0));
        addField("GlobalMAFAdj", new Scale128Field(50.0f, 150.0f, -100.0f));
    }

    @Override
    public String getDescription()
    {
        return "MAF compensation (V5)";
    }
}
