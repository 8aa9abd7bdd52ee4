/*
 * Callback interface for Dataset events: reset with new TOCs, stream start and stop, received
 * packets, and time changes. Constants give method names and reset's parameter types for
 * GenericListenerAdapter's reflective firing.
 */
package com.daldeno.ecmlink.device.data;

import java.util.List;

public interface DatasetListener {
    public static final String METHODNAME_RESET = "reset";
    public static final Class[] PARAMETER_TYPES_RESET = new Class[] { LocationTOC.class, LocationTOC.class };

    public static final String METHODNAME_STREAM_START = "streamStart";
    public static final String METHODNAME_STREAM_STOP = "streamStop";
    
    public static final String METHODNAME_TIME_CHANGED = "timeChanged";
    
    public void reset(LocationTOC mainDataTOC, LocationTOC auxDataTOC);
    
    public void streamStart();
    public void streamStop();
    
    public void streamDataReceived(boolean primaryStream, List l);
    
    public void timeChanged();
}
