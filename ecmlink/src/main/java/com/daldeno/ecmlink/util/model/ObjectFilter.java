package com.daldeno.ecmlink.util.model;

/**
 * Two-way converter between a subject value and its displayed local value. unfilter gets the
 * current subject value, so it can rebuild the same Number type or keep unrelated bits.
 */
public interface ObjectFilter {

    /**
     * When a downstream property value is updated, the value
     * to use to represent that property.
     *
     * @param v   the subject value to be filtered
     */
    public Object filter(Object v);

    /**
     * When a value of the local plug is updated, filter that value
     * to the upstream subject model.
     *
     * @param resultObj the new local value of the property
     * @param subject   the current subject value
     * @return the upstream property
     * @throws Exception if the value could not be unfiltered
     */
    public Object unfilter(Object resultObj, Object subject) throws Exception;

}
