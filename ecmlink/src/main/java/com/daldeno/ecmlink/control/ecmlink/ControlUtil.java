/*
 * Looks up the active device manager for a target device through DeviceManagerFactory and returns
 * it as an ECMLinkDeviceManager. It throws DeviceIncompatibleException when there is no active
 * manager or when that manager is of another type, so callers never get null.
 */
package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.exception.DeviceIncompatibleException;

/**
 * utility methods for the ecmlink package of the control package
 */
public abstract class ControlUtil {

    public static ECMLinkDeviceManager findCompatibleActiveManager(int targetDevice) throws DeviceIncompatibleException {

        DeviceManager mgr = DeviceManagerFactory.getInstance().getActiveDeviceManagerForDevice(targetDevice);
        if (mgr == null || !(mgr instanceof ECMLinkDeviceManager)) {
            throw new DeviceIncompatibleException("No compatible active device found");
        }
        return (ECMLinkDeviceManager) mgr;
    }
}
