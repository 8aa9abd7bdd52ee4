package com.daldeno.ecmlink.util.model;

/**
 * Value models that hold a listener on their subject and have to be disconnected explicitly to
 * release it.
 */
public interface UnpluggableValueModel {

    /**
     * As with certain ValueModels, this method must be called in order to disconnect
     * the ValueModel from its subject, e.g., a bean field.  Some implementations
     * will do this themselves whenever a listener is removed and there are no
     * remaining listeners.
     */
    public void unplug();

}
