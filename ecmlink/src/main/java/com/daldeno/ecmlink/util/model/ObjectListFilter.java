package com.daldeno.ecmlink.util.model;

/**
 * Like ObjectFilter, but it is also given the element index, so one filter can treat positions
 * differently.
 */
public interface ObjectListFilter {
    /**
     * When a downstream array value is loaded into the local buffered
     * value for the specified index, this method returns the local
     * buffer to put in that index of the list.
     *
     * @param resultObj the value to be filtered.
     * @param index the index to use to filter
     */
    public Object filter(Object resultObj, int index);

    /**
     * When a value of the local plug is updated, filter that value
     * to the upstream subject model.
     *
     * @param resultObj the newly updated value of the local plug
     * @param index      the index of the value to be filtered
     * @param subject    the current subject value
     * @throws Exception if the value could not be unfiltered
     * @return the upstream array value
     */
    public Object unfilter(Object resultObj, int index, Object subject) throws Exception;
}
