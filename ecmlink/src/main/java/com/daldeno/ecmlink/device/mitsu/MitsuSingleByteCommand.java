/*
 * Sends a command as one byte, its id, and keeps the one-byte reply that follows the echo of that
 * id.
 */
package com.daldeno.ecmlink.device.mitsu;

public abstract class MitsuSingleByteCommand extends MitsuCommand {

    protected int responseByte = -1;
    protected boolean haveSeenResponseCmdId = false;

	MitsuSingleByteCommand(int cmdId) {
		super(cmdId);
	}

	int[] getRawRequestBytes() {
        return new int[] {cmdId};
	}

    boolean hasResponseData() {
        return responseByte != -1;
    }

    int getResponseData() {
        return responseByte;
    }

    void resetResponseState() {
        haveSeenResponseCmdId = false;
    }

    /**
     * Bytes before the echo are dropped; only the first byte after it is stored.
     */
    void parseIncomingByte(int byteRead) {
        if (! haveSeenResponseCmdId) {
            if (byteRead == cmdId) {
                haveSeenResponseCmdId = true;
            }
        } else {
            if (responseByte == -1) responseByte = byteRead;
        }
    }
}
