package com.daldeno.ecmlink.device.data;

import java.util.List;

public abstract class AbstractDeviceDatastream
        implements DeviceDatastreamInterface {
    private DatastreamListener datastreamListener;

    /**
     * Set the listener to which we will forward received data.
     */
    @Override
    public void setDatastreamListener(DatastreamListener l) {
        datastreamListener = l;
    }

    /**
     * Forward received data to the registered listener, if any.
     *
     * @param chunks
     */
    public void fireStreamDataReceived(List chunks) {
        // The listener is optional; with none registered, received chunks are dropped without
        // error.
        if (datastreamListener != null) {
            datastreamListener.streamDataReceived(chunks);
        }
    }
}
