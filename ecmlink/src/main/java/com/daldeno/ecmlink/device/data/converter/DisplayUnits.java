/*
 * Converts each value into the display units chosen for the type named in the data object's
 * converter.type property, and rewrites a display's unit label and min and max bounds to match.
 * The constructor rejects a missing or unknown type, or one without a label model, so a bad
 * setting fails when the converter is created rather than later.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.DisplayChainDesc;
import com.daldeno.ecmlink.model.UnitsFilter;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.ListUtil;
import com.jgoodies.binding.value.ValueModel;

public
class
DisplayUnits
    extends Base
{
    private static final String PROP_NAME_TYPE
            = "converter.type";


    final ValueModel unitsLabelModel;
    UnitsFilter unitsValueFilter;


    public
    DisplayUnits(DataObject aDataObject)
    {
        super(aDataObject);

        final String type
                = aDataObject.getString(PROP_NAME_TYPE);
        if (null == type)
        {
            throw new IllegalArgumentException("Must define type property");
        }
        final String[] allTypes = UnitsHelper.ALL_TYPES;
        if (!ListUtil.isInList(type, allTypes))
        {
            throw new IllegalArgumentException("Unknown conversion type: " + type);
        }
        // Checked for null because applyOverrides reads the label from this model on every call.
        final ValueModel labelModel = UnitsHelper.getLabelModelPlug(type);
        if (null == labelModel)
        {
            throw new IllegalArgumentException("Failed to create label model for " + type);
        }
        unitsLabelModel = labelModel;
        unitsValueFilter = UnitsHelper.getConversionValueFilter(type);
    }


    protected
    DisplayUnits(DisplayUnits aCopyFrom)
    {
        super(aCopyFrom);
        // A copy shares the same label model and filter objects as its source, so state held in
        // either is shared.
        unitsLabelModel = aCopyFrom.unitsLabelModel;
        unitsValueFilter = aCopyFrom.unitsValueFilter;
    }


    @Override
    protected
    float
    _convert(double time,
             float anItem)
    {
        return unitsValueFilter.filter(anItem);
    }


    @Override
    public
    Converter
    createCopy()
    {
        return new DisplayUnits(this);
    }


    @Override
    public
    void
    applyOverrides(DisplayChainDesc aDisplayDesc)
    {
        aDisplayDesc.setUnits((String)unitsLabelModel.getValue());
        if (null != aDisplayDesc.getMin())
        {
            // Bounds go through the same filter as the values, so a display's range stays in the
            // same units as the converted readings.
            aDisplayDesc.setMin(new Float(unitsValueFilter.filter(aDisplayDesc.getMin().floatValue())));
        }
        if (null != aDisplayDesc.getMax())
        {
            aDisplayDesc.setMax(new Float(unitsValueFilter.filter(aDisplayDesc.getMax().floatValue())));
        }
    }


    @Override
    public void loopReset(DataPreferences aDefaultDataPrefs)
    {
        super.loopReset(aDefaultDataPrefs);
        // Runs after the reset in Base; because copies share this filter, resetting its units
        // selection affects all of them.
        unitsValueFilter.resetUnitsSelection();
    }
}
