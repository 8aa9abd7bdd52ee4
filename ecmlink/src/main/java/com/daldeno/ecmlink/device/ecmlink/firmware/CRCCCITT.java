package com.daldeno.ecmlink.device.ecmlink.firmware;

/**
 * CRC-16/CCITT as the ECU computes it: polynomial 0x1021, start value 0xFFFF, most significant
 * bit first, no final xor. Only the low 8 bits of each value count, so tagged memory map entries
 * give the CRC of their bytes. An erased block of 256 x 0xFF gives 0x5B2F.
 */
public class CRCCCITT {

    public static int calcCRC(int[] data) {
        return calcCRC(data, 0, data.length);
    }

    /**
     * A length of 0 returns 0xFFFF; a range running past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int calcCRC(int[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
            // Drops the bits shifted above bit 15 so crc stays within 16 bits.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
