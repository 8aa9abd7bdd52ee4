/*
 * A Float16Field for load factor with a default range of 0.0 to 6.0, where 6.0 is 1920 steps of
 * 0.003125.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float16Field;

public class LoadFactorField extends Float16Field {

    /**
     * These bounds are not final, so a change affects only fields built afterward by the
     * no-argument constructor.
     */
    public static float MIN_LOADFACTOR= 0.0f;
    public static float MAX_LOADFACTOR= 6.0f;

    public LoadFactorField() {
        this(MIN_LOADFACTOR, MAX_LOADFACTOR);
    }

    public LoadFactorField(float minLoadFactor, float maxLoadFactor) {
    	// load factor increments .003125 per Float16 step
        super(0.003125f, minLoadFactor, maxLoadFactor, 0.0f);
    }

}
