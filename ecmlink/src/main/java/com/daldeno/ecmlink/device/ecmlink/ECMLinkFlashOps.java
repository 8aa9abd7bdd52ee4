/*
 * Runs the ECU reflash sequence through an ECMLinkDeviceManager. Each public method builds an
 * ECMLinkCommand from a command number and a packed payload, sends it with local_sendCommand and
 * decodes the reply, whose first payload byte is an error code for most commands.
 * requestReflashMode starts the sequence by connecting and recording the active bank. The erase,
 * copy, compare, read and flash methods then work on page, sector and block addresses with
 * autoConnect off, so they depend on the connection already made, and flashReboot ends the
 * sequence by dropping the connection. checkAndThrowFlashError turns the flash error codes into
 * DeviceException subclasses.
 */
package com.daldeno.ecmlink.device.ecmlink;

import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.ecmlink.exception.DeviceReflashConfigException;
import com.daldeno.ecmlink.device.ecmlink.exception.DeviceReflashModeException;
import com.daldeno.ecmlink.device.ecmlink.firmware.CRCCCITT;
import com.daldeno.ecmlink.device.exception.DeviceInternalException;
import com.daldeno.ecmlink.device.exception.DeviceInvalidDataException;
import com.daldeno.ecmlink.device.exception.DeviceInvalidStateException;
import com.daldeno.ecmlink.util.XFormatter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ECMLinkFlashOps {
	private static final Logger logger = Logger.getLogger(ECMLinkFlashOps.class.getName());
	private static final boolean loggingFinest = logger.isLoggable(Level.FINEST);
	private static final boolean loggingFiner = logger.isLoggable(Level.FINER);
	private static final boolean loggingFine = logger.isLoggable(Level.FINE);

    /**
     * Bank (0 or 1) reported by the last successful requestReflashMode; nothing else in this class
     * sets it.
     */
    int lastActiveBank;

    // error codes returned by the ECU for flash commands
    private static final int FLASHCMD_NOERR = 0;
    private static final int FLASHCMD_ERR_FAILED = 1;
    private static final int FLASHCMD_ERR_TIMEOUT = 2;
    private static final int FLASHCMD_ERR_BADDATA = 3;
    private static final int FLASHCMD_ERR_ACTIVE_MODIFY = 4;

    final ECMLinkDeviceManager devManager;

    ECMLinkFlashOps(ECMLinkDeviceManager devManager) {
        this.devManager = devManager;
    }
    
    public void requestConfigSave()  throws IOException, DeviceException {
    	logger.fine("requestConfigSave called");
        // complete becomes true only after saveConfig returns. Any failure, including one from
        // setConnected, therefore clears the local cache keys in the finally block, and the
        // exception still reaches the caller.
        boolean complete = false;
        try {
           	devManager.setConnected(true);
           	devManager.saveConfig();
           	
            complete = true;
    	}finally {
    		if(!complete) {
    			devManager.clearLocalCacheKeys();
    		}
    	}
    }
    
    public void clearLocalCacheKeys(){
    	devManager.clearLocalCacheKeys();
    }
    
    // Flash op public routines
    public int requestReflashMode() throws IOException, DeviceException {
        logger.fine("requestReflashMode called");
        // this is 1st operation in sequence, ensure connection
        devManager.setConnected(true);
    	
    	// Command 10 asks the ECU to enter reflash mode; reply byte 0 is the error code and byte 1
    	// holds the active bank in its low bit.
    	ECMLinkCommand cmd = new ECMLinkCommand(10);
    	ECMLinkCommand ret = devManager.local_sendCommand(cmd);
    	
    	int errCode = ret.getPayload8Bits(0);
        if (errCode != 0) {
        	logger.info("reflashMode request rejected.  Error code " + errCode);
            
        	// Codes 1 and 2 carry the ECU's code in a DeviceReflashModeException, code 3 becomes
        	// DeviceReflashConfigException, and any other nonzero code becomes an internal
        	// exception.
        	if (errCode == 1) {
        		throw new DeviceReflashModeException("Not allowed while engine is running.", errCode);
        		
        	}else if(errCode == 2) {
        		throw new DeviceReflashModeException("Ignition key appears to be off.", errCode);
        		
        	}else if(errCode == 3) {
        		throw new DeviceReflashConfigException();
        	
        	}else {
        		throw new DeviceInternalException("Unknown Error returned from attempt to switch modes in ECU, errCode=" + errCode);
        	}
        }
        
        // Only bit 0 is kept, so the result is always 0 or 1; for example, byte 0x03 gives bank 1.
        int activeBank = (ret.getPayload8Bits(1) & 0x01);        	
        lastActiveBank = activeBank;
        
        return activeBank;
    }
    
    public void flashReboot(int bank, boolean keepCacheKeys) throws IOException, DeviceException {
        if(loggingFine)logger.fine("flashReboot called for bank " + bank);
        // bank & 0x01 equals bank only for 0 and 1, so a value such as 2 or -1 is rejected before
        // anything is sent.
        if(bank!=(bank & 0x01)) {
        	throw new DeviceInvalidDataException("Bank of " + bank + " is invalid");
		}
    	
    	ECMLinkCommand cmd = new ECMLinkCommand(36);
    	cmd.setAutoConnect(false);  //authorization has no meaning if rebooting
    	cmd.add8Bits(bank&0x01);
    	
    	// success stays false if the send throws, and then keepCacheKeys is ignored.
    	boolean success = false;
    	
    	try {
    		devManager.local_sendCommand(cmd);
    		success = true;
    	}
    	finally {
    		// Cache keeping is switched on before setConnected(false), and only after a successful
    		// send. The inner finally always switches it off again, even if setConnected throws,
    		// so the flag never outlasts this call.
    		try {
	    		if(keepCacheKeys && success) {
	    			//keep cache for when they reconnect
	    			devManager.setKeepCacheAcrossConnection(true);
	    		}
	    		//connection dropped, any unexpected error or we're no
	    		// longer keeping cached key data
	    		devManager.setConnected(false);
    		}finally {
    			//don't keep anything out of the session anyway, ever
    			devManager.setKeepCacheAcrossConnection(false);
    		}
    	}
    }
    
    public int[] getCRCBlocks(int pageAddress) throws IOException, DeviceException {
        if(loggingFine)logger.fine("getCRCBlocks called for pageAddress 0x" + XFormatter.toHex4(pageAddress));
        checkPageAddress(pageAddress);

    	// Command 32 returns 32 bytes, read as 16 big-endian 16-bit CRCs; for example, bytes 0x12,
    	// 0x34 give 256*0x12+0x34 = 0x1234. No error code is checked in this reply.
    	ECMLinkCommand cmd = new ECMLinkCommand(32);
    	cmd.setAutoConnect(false);  //do not authorize or renew
    	cmd.add8Bits(pageAddress&0x01f);
    	ECMLinkCommand ret = devManager.local_sendCommand(cmd);
 
        int[] retVals = new int[16];
        
        for (int i=0; i<16; i++) {
        	retVals[i] = 256*ret.getPayload8Bits(i * 2)
        				+ ret.getPayload8Bits(i * 2 + 1);
        }
        return retVals;
    }

    public void eraseInactiveSector(int pageAddress) throws IOException, DeviceException {
        // The mask rounds a page down to the start of its sector (0x07 becomes 0x04) and drops any
        // bits above 0x1c.
        pageAddress &= 0x1c;
    	if(loggingFine)logger.fine("eraseInactiveSector called for pageAddress 0x" + XFormatter.toHex4(pageAddress));
        checkSectorAddress(pageAddress);

        // older boot ids get a short timeout and are polled for completion
        boolean pollForErase = (devManager.getConnectedBootId() <= 4486);
        
    	ECMLinkCommand cmd = new ECMLinkCommand(33);
    	cmd.setAutoConnect(false);  //do not authorize or renew
    	cmd.setTimeoutMillis(pollForErase ? 2000L : 6000L);
    	cmd.add8Bits(pageAddress);

    	ECMLinkCommand ret = devManager.local_sendCommand(cmd);
    	
    	// On older boot ids a timeout reply is not yet a failure. The sector's CRC blocks are read
    	// up to 40 times, 100 ms apart (about 4 s), and the method returns as soon as all of them
    	// read blank. If they never do, the timeout code reaches checkAndThrowFlashError and is
    	// thrown.
    	if(ret.getPayload8Bits(0)==FLASHCMD_ERR_TIMEOUT && pollForErase) {
    		for(int i=0;i<40;i++) {
    			try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
	        	if(isBlankCRCVals(getCRCBlocks(pageAddress)))return;
    		}
    	}
    	
    	checkAndThrowFlashError(ret, "erasing");
    }

    /**
     * True when every CRC equals 0x5b2f, which the erase poll treats as a finished erase; an empty
     * array also gives true.
     */
    private boolean isBlankCRCVals(int[] crcVals) {
    	for(int i=0;i<crcVals.length;i++) {
    		if(crcVals[i]!=0x5b2f)return false;
    	}
		return true;
	}

    public void copyToInactiveBlock(int blockAddress, int spans) throws IOException, DeviceException {
        if(loggingFine)logger.fine("copyToInactiveBlock called with start address 0x" + XFormatter.toHex4(blockAddress) + ", length=" + spans);
        checkBlockAddress(blockAddress);

    	ECMLinkCommand cmd = new ECMLinkCommand(34);
    	// The timeout grows by 500 ms for each started group of 16 spans: spans 0 to 15 give 500
    	// ms, and spans 40 gives (2+1)*500 = 1500 ms.
    	cmd.setTimeoutMillis((spans/16 + 1) * 500);
    	cmd.setAutoConnect(false);  //do not authorize or renew
        // The payload is the 16-bit block address followed by the span count as one 8-bit value.
        cmd.add16Bits(blockAddress & 0x1FF);
        cmd.add8Bits(spans);
 
        ECMLinkCommand ret = devManager.local_sendCommand(cmd);
        
    	checkAndThrowFlashError(ret, "programming");
    }

    public boolean compareSector(int sectorAddress) throws IOException, DeviceException {
        if(loggingFine)logger.fine("compareSectors called for pageAddress 0x" + XFormatter.toHex4(sectorAddress));
        checkSectorAddress(sectorAddress);

    	ECMLinkCommand cmd = new ECMLinkCommand(37);
    	cmd.setAutoConnect(false);  //do not authorize or renew
        cmd.add8Bits(sectorAddress & 0x1c);
 
        ECMLinkCommand ret = devManager.local_sendCommand(cmd);

        // Only a zero in byte 0 counts as a match; any other value returns false rather than
        // throwing.
        return (ret.getPayload8Bits(0)==0x00);
    }
    
    // reads the block at blockAddress and verifies its CRC
    public int[] readBlock(int blockAddress) throws IOException, DeviceException {
        if(loggingFine)logger.fine("readBlock called for address 0x" + XFormatter.toHex4(blockAddress));
        checkBlockAddress(blockAddress);

    	ECMLinkCommand cmd = new ECMLinkCommand(38);
    	cmd.setAutoConnect(false);  //do not authorize or renew
        cmd.add16Bits(blockAddress & 0x1ff);

        ECMLinkCommand ret = devManager.local_sendCommand(cmd);
        checkAndThrowFlashError(ret, "reading");

        // Reply layout: byte 0 is the error code, bytes 1 to 256 are the block, and a 16-bit CRC
        // follows at offset 257.
        int[] dataBlock = new int[256];
        int offset = 1;
        for (int i=0; i<256; i++)
            dataBlock[i] = ret.getPayload8Bits(offset + i);

        if(loggingFine){
	        StringBuffer buf = new StringBuffer();
	        for (int i = 0; i < 256; i++) {
	        	// Logs 16 bytes per line, flushing before indices 16, 32 and so on, and once more
	        	// after the loop.
	        	if((i&0xf)==0 && i>0) {
	        		logger.fine(buf.toString());
	        		buf.setLength(0);
	        	}
	        	buf.append("0x" + XFormatter.toHex2(dataBlock[i]) + " ");
	        }
	        logger.fine(buf.toString());
        }

        // The CRC is recomputed over the 256 received bytes and must equal the one the ECU sent;
        // otherwise the block is rejected even though the error code was zero.
        int retCRC16 = CRCCCITT.calcCRC(dataBlock);
        int wordGivenCRC16 = ret.getPayload16Bits(offset + 256);
        if (retCRC16 != wordGivenCRC16) {
            throw new DeviceInternalException("Failed to read data from ECU.  CRC mismatch" + " (0x"
                    + XFormatter.toHex4(retCRC16) + " != 0x" + XFormatter.toHex4(wordGivenCRC16) + ").");
        }
        return dataBlock;
    }

    public void flashBlock(boolean modifyActiveBank, int blockAddress, int[] data, int wordGivenCRC16)
            throws IOException, DeviceException {
        if(data.length!=256)throw new DeviceInternalException("Invalid datablock length passed in for programming.");
        // a block of all 0xff is already blank and needs no write
        boolean isRedundantWrite = true;
        for(int i=0;isRedundantWrite & i<256;i++){
        	if(data[i]!=0xff)isRedundantWrite=false;
        }
        // This return comes before the address check, so an all-0xff block is neither validated
        // nor sent.
        if(isRedundantWrite)return;
        if(loggingFine)logger.fine("flashBlock called for address 0x" + XFormatter.toHex4(blockAddress));
        checkBlockAddress(blockAddress);
        
    	ECMLinkCommand cmd = new ECMLinkCommand(35);
    	cmd.setAutoConnect(false);  //do not authorize or renew
        // Payload: one flag byte for writing the active bank, the 16-bit block address, 256 data
        // bytes, then the caller's CRC, which is passed through without being computed or checked
        // here.
        cmd.add8Bits(modifyActiveBank?1:0);
        cmd.add16Bits((blockAddress &= 0x1FF));
        for (int i=0; i<data.length; i++) {
            cmd.add8Bits(data[i]);
        }
       	cmd.add16Bits(wordGivenCRC16);

        ECMLinkCommand ret = devManager.local_sendCommand(cmd);
        checkAndThrowFlashError(ret, "programming");
    }
    
    private void checkPageAddress(int pageAddress) throws DeviceException{
    	// Valid pages are 0 to 0x1f; a negative value fails because masking changes it.
    	if(pageAddress!=(pageAddress & 0x1f))throw new DeviceInvalidDataException("Page address of " + pageAddress + " is invalid");
    }

    private void checkSectorAddress(int sectorAddress) throws DeviceException{
    	// Valid sectors have only bits 2 to 4 set, that is, multiples of 4 from 0 to 28.
    	if(sectorAddress!=(sectorAddress & 0x1c))throw new DeviceInvalidDataException("Sector address of " + sectorAddress + " is invalid");
    }
    
    private void checkBlockAddress(int blockAddress) throws DeviceException{
    	// Valid blocks are 0 to 0x1ff (511); a negative value fails.
    	if(blockAddress!=(blockAddress & 0x1ff))throw new DeviceInvalidDataException("Block address of " + blockAddress + " is invalid");
    }
    
	private void checkAndThrowFlashError(ECMLinkCommand cmd, String action)  throws DeviceException {
		// A null reply is an internal error. Codes 1 to 3 become DeviceInvalidStateException, code
		// 4 and unknown codes become DeviceInternalException, and 0 returns normally.
		if(cmd==null)throw new DeviceInternalException("Received no response from flash request!");
        int errCode = cmd.getPayload8Bits(0);
        if ( errCode != 0) {
        	logger.info("Error code " + errCode + " returned from attempt to " + action + " device");
        	if(errCode==FLASHCMD_ERR_FAILED) {
        		throw new DeviceInvalidStateException("Device error while " + action + ".");
        	}
        	else if(errCode==FLASHCMD_ERR_TIMEOUT) {
        		throw new DeviceInvalidStateException("Internal timeout while " + action + " device.");
        	}
        	else if(errCode==FLASHCMD_ERR_BADDATA) {
        		throw new DeviceInvalidStateException("Verify failed while " + action + " device.");
        	}
        	else if(errCode==FLASHCMD_ERR_ACTIVE_MODIFY) {
        		throw new DeviceInternalException("Internal error while " + action + " device.  Invalid address.");
        	}
        	else throw new DeviceInternalException("Unknown Error returned while " + action + " device.");
        }
	}

}
