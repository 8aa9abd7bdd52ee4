package com.daldeno.ecmlink.device.ecmlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.daldeno.ecmlink.device.DeviceCommand;
import com.daldeno.ecmlink.device.exception.DeviceInternalException;

import java.util.Arrays;

import org.junit.Test;

/**
 * readBlock accepts a flash block only if the CRC the ECU sends with it matches the block.
 */
public class ECMLinkFlashOpsReadBlockTest {

    /** Answers every command with one block and the given CRC, as the ECU answers READBLK. */
    static class OneBlockManager extends ECMLinkDeviceManager {
        final int[] block;
        final int crc;

        OneBlockManager(int[] block, int crc) {
            this.block = block;
            this.crc = crc;
        }

        /**
         * Answers every command the same way, whatever command or address was asked for. The reply
         * is a 0 byte, then the block, then the 16-bit CRC.
         */
        ECMLinkCommand local_sendCommand(DeviceCommand cmd) {
            ECMLinkCommand reply = new ECMLinkCommand(ECMLinkCommand.XCMDID_READBLK | ECMLinkCommand.CMDID_RESP_BIT);
            reply.add8Bits(0);
            reply.addBytes(block);
            reply.add16Bits(crc);
            return reply;
        }
    }

    @Test
    public void blocksAreCheckedAgainstTheirCRC() throws Exception {
        int[] erased = new int[256];
        Arrays.fill(erased, 0xFF);
        // 0x5B2F is the CRC the code takes for an erased block
        assertArrayEquals(erased, new ECMLinkFlashOps(new OneBlockManager(erased, 0x5B2F)).readBlock(0x100));

        int[] counting = new int[256];
        for (int i = 0; i < 256; i++)
            counting[i] = i;
        try {
            // The counting block is sent with the erased block's CRC. The mismatch must throw, and
            // the address does not matter because the reply ignores it.
            new ECMLinkFlashOps(new OneBlockManager(counting, 0x5B2F)).readBlock(0x1FF);
            fail("a block with a wrong CRC was accepted");
        } catch (DeviceInternalException expected) {
        }
    }
}
