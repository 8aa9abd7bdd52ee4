/*
 * Serializable firmware block: an id, data words, a CRC and a preset marker value.
 */
package com.daldeno.ecmlink.device.ecmlink.firmware;

import java.io.Serializable;

public class FirmwareDataBlock implements Serializable {
    public int magicMarker = 0x28092310;
    public int blockId;
    public int[] data;
    public int crc;
}
