/*
 * Callback that receives a new location list and a device list.
 */
package com.daldeno.ecmlink.device.data;

import java.util.List;

public interface DataManagerListener {
    static public final String METHODNAME_NEW_LOCATION_LIST = "newLocationList";
    void newLocationList(List list, List devList);
}
