package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.util.model.ValueModelPlug;

/**
 * Gives access to one feature as a value model, bound to a record or to none.
 */
public interface FeatureAccessor {
    /**
    * Obtain a ValueModelPlug that enables access to the feature associated
     * with the feature accessor.
     *
     * @param subject record, or null if no subject.
     */
    public ValueModelPlug getFeaturePlug (BaseRecord subject);
}
