package com.daldeno.ecmlink.device.data;

import java.util.List;

/**
 * Notification when the list of LocationTOCEntry is replaced with a new instance
 * via LocationTOC.setTOCEntries(List).
 */
public interface LocationTOCListener {
    void newLocationList(List oldList, List newList);

    /** Needed to sync/async fire this listener, @see GenericListenerAdapter */
    String METHODNAME_NEW_LOCATION_LIST = "newLocationList";
    /**
     * Must match newLocationList's name and parameter types, because GenericListenerAdapter looks
     * the method up by reflection.
     */
    Class[] PARAMETER_TYPES_NEW_LOCATION_LIST = new Class[]{List.class, List.class};
}
