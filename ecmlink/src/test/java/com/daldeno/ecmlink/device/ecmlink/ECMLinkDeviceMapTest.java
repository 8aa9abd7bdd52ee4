package com.daldeno.ecmlink.device.ecmlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The device id checks that decide which features an ECU gets.
 */
public class ECMLinkDeviceMapTest {

    @Test
    public void deviceIdsSortIntoFamiliesAndVersions() {
        // 32 is accepted as an ECMLink device id and 4 is not.
        assertTrue(ECMLinkDeviceMap.isECMLinkDevice(32));
        assertFalse(ECMLinkDeviceMap.isECMLinkDevice(4));
        // 16 is a 1G device of version 2, 17 a 1G v3
        assertTrue(ECMLinkDeviceMap.isSameFamilyDevice(16, 17));
        assertFalse(ECMLinkDeviceMap.isSameFamilyDevice(3, 17));
        assertTrue(ECMLinkDeviceMap.isV1V2Device(16));
        assertFalse(ECMLinkDeviceMap.isV3Device(16));
        // For device 3, the second argument 0x0105 gives the minor and patch parts: "3.1.5".
        // Device 2 reports only "2".
        assertEquals("3.1.5", ECMLinkDeviceMap.getDeviceVersionString(3, 0x0105));
        assertEquals("2", ECMLinkDeviceMap.getDeviceVersionString(2, 0x0105));
    }
}
