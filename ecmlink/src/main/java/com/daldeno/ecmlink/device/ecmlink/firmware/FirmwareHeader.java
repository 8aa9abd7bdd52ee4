/*
 * Serializable firmware header holding device and firmware ids plus a preset marker.
 */
package com.daldeno.ecmlink.device.ecmlink.firmware;

import java.io.Serializable;

public class FirmwareHeader implements Serializable {
    public int magicMarker = 0x13050704;
    public int deviceId;
    public int firmwareId;
}
