/*
 * Turns a single input stream into the change from the previous sample, starting over after each
 * loopReset.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public
class
Delta
   extends Converter
{
    boolean firstTime = true;
    float previous = 0.0F;

    public
    Delta(DataObject aDataObject)
    {
        super(aDataObject.getNodeKey(), 1);
    }

    protected
    Delta(Delta aCopyFrom)
    {
        // A copy starts over, with firstTime true and previous at 0, and does not carry on from
        // the source.
        super(aCopyFrom);
    }


    @Override
    protected
    float
    convert(double aTime)
    {
        // After construction or loopReset, the first sample counts as its own previous value, so
        // the first result is 0.
        if (firstTime)
        {
            firstTime = false;
            previous = inputBin[0];
        }
        float delta = inputBin[0] - previous;
        previous = inputBin[0];
        return delta;
    }


    @Override
    public
    void
    loopReset(DataPreferences aDefaultDataPrefs)
    {
        firstTime = true;
    }


    @Override
    public
    Converter
    createCopy()
    {
        return new Delta(this);
    }

}
