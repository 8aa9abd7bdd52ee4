/*
 * Base for unit conversions: subclasses supply the float conversions and resetUnitsSelection. The
 * Object overloads refresh the selection before each conversion and box the result as a Float.
 * Every instance shares one UnitsModel, fetched by the first constructor.
 */
package com.daldeno.ecmlink.model;

import com.daldeno.ecmlink.util.model.ObjectFilter;

public abstract class UnitsFilter implements ObjectFilter {
    protected int selectedUnitsIndex;
    protected static UnitsModel unitsModel;

    public UnitsFilter() {
        // lazily obtain the shared UnitsModel, synchronized on the class
        synchronized (UnitsFilter.class) {
            if (unitsModel == null)
                unitsModel = UnitsModel.getInstance();
        }
        resetUnitsSelection();
    }

    public abstract float filter(float value);

    public abstract float unfilter(float value);

    public abstract void resetUnitsSelection();

    public Object filter(Object value) {
        resetUnitsSelection();
        // The value must be a Number, or the cast throws.
        return new Float(filter(((Number) value).floatValue()));
    }

    public Object unfilter(Object ostensible, Object remembered) throws Exception {
        resetUnitsSelection();
        return new Float(unfilter(((Number) ostensible).floatValue()));
    }
}
