package com.daldeno.ecmlink.device.ecmlink;

import com.daldeno.ecmlink.device.DeviceCommand;
import com.daldeno.ecmlink.util.XFormatter;

import java.util.logging.Logger;

/**
 * A frame is a 0x5A sync byte, a length byte, the command id, the payload and a one-byte checksum;
 * one static parser shared by all instances reassembles incoming frames.
 */
public class ECMLinkCommand extends DeviceCommand {

    public static final int COMMBUFF_MAX_LENGTH = 104;         // Length of the device command buffer

    /**
     * Example: 104 - 8 leaves 96 data bytes per READBYTES reply.
     */
    public static final int READBYTES_BLOCK_SIZE = COMMBUFF_MAX_LENGTH - 8;  // Max read bytes we can send in one chunk using CMD_READBYTES.  8 bytes represent header and footer bytes before data is transmitted
    public static final int SETBYTES_BLOCK_SIZE = COMMBUFF_MAX_LENGTH - 12;  // Max number of data bytes we can send in one SETLOC cmd

    public static final int MAX_V3_ADDR_CNT = 48;              // Maximum address length we can get with ECMLink_GetLoc

    // ECMLink commands
    public static final int CMDID_NULL = 0x00;
    public static final int CMDID_SETLOC = 0x01;
    public static final int CMDID_GETLOC = 0x02;
    public static final int CMDID_SETTABLE = 0x03;
    public static final int CMDID_GETTABLE = 0x04;
    public static final int CMDID_GETBASE = 0x05;
    public static final int CMDID_STREAMON = 0x06;
    public static final int CMDID_STREAMOFF = 0x07;
    public static final int CMDID_SETUP = 0x08;
    public static final int CMDID_GETERRORS = 0x09;
    public static final int CMDID_FLASHMODE = 0x0A;
    public static final int CMDID_SAVECONFIG = 0x0B;
    public static final int CMDID_READBYTES = 0x0C;         // Read up to 0x60 (96) contiguous bytes from arbitrary address
    public static final int CMDID_STREAM = 0x8F;

    public static final int CMDID_RESP_BIT = 0x80;           // High bit is set to indicate a response to another command
    public static final int CMDID_RESP_BIT_CLR_MASK = 0x7F;

    // Extended commands
    public static final int XCMDID_CHKSUM = 0x20;
    public static final int XCMDID_ERASESEG = 0x21;
    public static final int XCMDID_COPYBLK = 0x22;
    public static final int XCMDID_FLASHBLK = 0x23;
    public static final int XCMDID_REBOOT = 0x24;
    public static final int XCMDID_CMPSEC = 0x25;
    public static final int XCMDID_READBLK = 0x26;

    private int[] rawBytes;         // Frame bytes: sync, length, command id, payload and checksum
    private int rawBytesCnt;
    private boolean framed;         // Keeps track of whether or not the length and checksum bytes are in place
    private int cmdId;

    // Frame parsing stuff
    private static Logger parseLogger = Logger.getLogger(ECMLinkCommand.class.getName());
    private static final boolean loggingFinest = parseLogger.isLoggable(java.util.logging.Level.FINEST);
    private static final boolean loggingFiner = parseLogger.isLoggable(java.util.logging.Level.FINER);
    private static final boolean loggingFine = parseLogger.isLoggable(java.util.logging.Level.FINE);

    public static final int MAX_PARSE_BUFFER_LENGTH = 16 * 1024;
    private static int[] parseBuffer = new int[MAX_PARSE_BUFFER_LENGTH];
    private static int parseBufferCurrIndx = 0;     // Where the currently processing byte is held
    private static int parseBufferLen = 0;
    private static int parseBufferExpectedEndIndx;  // Temp holding var
    private static int syncByteIndx;                // Index of 0x5A sync byte we are currently processing
    
    private static long lastSyncByteRcvMillis = 0;  // Time the last sync byte was received

    /**
     * Package-visible and shared by all parsing, so only one retry can be pending at a time.
     */
    static boolean retryingCmd = false;

    // States
    static final int STATE_PARSE_FAILURE = -1;                              // Return to STATE_NEED_SYNC_BYTE            
    static final int STATE_NEED_SYNC_BYTE = 0;                              // Looking for 0x5A sync byte to start command
    static final int STATE_NEED_LEN_BYTE = 1;                               // One sync byte has been found.  Now pull the length byte that follows it.
    static final int STATE_NEED_CMD_BYTE = 2;                               // Command byte must have a valid length for its command id
    static final int STATE_WAIT_LEN_BYTES = 3;                              // From STATE_NEED_CMD_BYTE, wait for len bytes. Bytes themselves are not checked
    static final int STATE_COMMAND_DONE = 4;                                // Goes to this state when the command should be completely recieved, but not checksumed

    private static int currentState = STATE_NEED_SYNC_BYTE;

    protected ECMLinkCommand(int cmdId) {
        // This fixed 512-int array bounds how much payload a built command can hold, including the
        // checksum slot.
        rawBytes = new int[512];
        rawBytes[0] = 0x5A;                         // Sync byte
        rawBytes[1] = 0;
        rawBytes[2] = cmdId;
        rawBytesCnt = 3;
        this.cmdId = cmdId;
    }

    private ECMLinkCommand(int[] buf, int off, int len) {
        rawBytes = new int[len];
        System.arraycopy(buf, off, rawBytes, 0, len);
        cmdId = rawBytes[2];
        framed = true;
        rawBytesCnt = len;
    }

    public int getCmdId() {
        return cmdId;
    }

    public boolean isResponseCmd() {
        return (getCmdId() & 0x80) == 0x80;
    }

    public boolean isEngineStopRequired() {
        return (cmdId == XCMDID_CHKSUM || cmdId == XCMDID_ERASESEG || cmdId == XCMDID_COPYBLK
                || cmdId == XCMDID_FLASHBLK || cmdId == XCMDID_REBOOT || cmdId == XCMDID_CMPSEC || cmdId == XCMDID_READBLK);
    }

    /**
     * addrFormat is an offset into the payload, which starts at raw index 3. The bound check uses
     * the array length, so it holds only for parsed commands, whose array is exactly the frame
     * length.
     */
    public int getPayload8Bits(int addrFormat) {
        if (addrFormat + 4 >= rawBytes.length)          // Payload byte must come before the checksum byte
            return -1;
        else
            return rawBytes[addrFormat + 3];
    }

    public int getPayload16Bits(int addrFormat) {
        if (addrFormat + 5 >= rawBytes.length)          // Both payload bytes must come before the checksum byte
            return -1;
        else
            return rawBytes[addrFormat + 3] * 256 + rawBytes[addrFormat + 4];
    }

    /**
     * Valid only for parsed commands, where the array size equals the frame length; the four bytes
     * are sync, length, id and checksum.
     */
    public int getPayloadLength() {
        if (rawBytes.length < 4)
            return -1;
        else
            return rawBytes.length - 4;
    }

    public int[] getRawBytes() {
        frameIfNeeded();
        int[] newRawBytes = new int[rawBytesCnt];
        System.arraycopy(rawBytes, 0, newRawBytes, 0, rawBytesCnt);
        return newRawBytes;
    }

    /**
     * Framing first ensures rawBytesCnt includes the checksum, so the payload is everything
     * between the id and the checksum.
     */
    public int[] getPayloadBytes() {
        frameIfNeeded();
        if (rawBytesCnt < 4)
            throw new IllegalStateException("Invalid payload size in command");
        int[] payloadBytes = new int[rawBytesCnt - 4];
        System.arraycopy(rawBytes, 3, payloadBytes, 0, rawBytesCnt - 4);
        return payloadBytes;
    }

    public int copyPayloadBytes(int[] dest) {
        frameIfNeeded();
        if (rawBytesCnt < 4)
            throw new IllegalStateException("Invalid payload size in command");
        System.arraycopy(rawBytes, 3, dest, 0, rawBytesCnt - 4);
        return rawBytesCnt - 4;
    }

    public int getChecksum() {
        frameIfNeeded();
        return rawBytes[rawBytesCnt - 1];
    }

    public void addAddrBits(int deviceId, int addr) {
        // V3 devices always take 16-bit addresses; otherwise addresses below 0xF0 fit in one byte

        if (ECMLinkDeviceMap.isV3Device(deviceId)) {
            add16Bits(addr);
        } else {
            // The 0xF0 threshold means the receiver tells one-byte from two-byte addresses by the
            // first byte, so a two-byte address must never start below 0xF0.
            if (addr < 0xF0) {
                add8Bits(addr);
            } else {
                add16Bits(addr);
            }
        }
    }

    public void add8Bits(int n) {
        unframeIfNeeded();
        // Truncate n to one byte, signed or unsigned
        if (n < -128) {
            n = -128;
        } else if (n > 255) {
            n = 255;
        }
        rawBytes[rawBytesCnt++] = n;
    }

    public void add16Bits(int n) {
        unframeIfNeeded();
        // Truncate n to 2 bytes, signed or unsigned)
        if (n < -32768) {
            n = -32768;
        } else if (n > 65535) {
            n = 65535;
        }
        rawBytes[rawBytesCnt++] = (n & 0xff00) >> 8;
        rawBytes[rawBytesCnt++] = n & 0x00ff;
    }

    public void addBytes(int[] bytes) {
        unframeIfNeeded();
        for (int i = 0; i < bytes.length; i++) {
            // Each element is masked to its low byte, so 0x1FF is sent as 0xFF, unlike add8Bits
            // which clamps.
            rawBytes[rawBytesCnt++] = bytes[i] & 0x00ff;
        }
    }

    private int calcChecksum() {
        unframeIfNeeded();
        int cksum = 0;
        for (int i = 0; i < rawBytesCnt; i++) {
            cksum += rawBytes[i];
            cksum = cksum & 0x00FF;
        }
        return cksum;
    }

    protected void frameIfNeeded() {
        if (framed) {
            return;
        }

        // # of bytes in the command, not counting the sync or checksum
        int cmdLength = rawBytesCnt - 1;
        int useLength;
        // The length byte counts the command id, payload and length byte itself. Values 128-255
        // would collide with the extended encoding below, so they fall back to 0x02 and the frame
        // will not parse on the far side.
        if (cmdLength > 127 && cmdLength < 256) {   // Lengths of 128-255 cannot be encoded
            useLength = 0x02;
        } else if (cmdLength > 128 + 255) {          // Too long to encode
            useLength = 0x02;
        } else if (cmdLength >= 256) {
            // Example: cmdLength 265 encodes as 0x89, which the parser decodes as 0x09 | 0x100 =
            // 265. This covers 256-383 only.
            useLength = (cmdLength & 0x7F) | 0x80;  // Use extended encoding:  Set top bit, reduce len by 0x100
        } else {
            useLength = cmdLength;
        }
        rawBytes[1] = useLength;

        // Add checksum byte at end
        rawBytes[rawBytesCnt] = calcChecksum();
        rawBytesCnt++;

        framed = true;
    }

    private void unframeIfNeeded() {
        // This doesn't erase any bytes, it just returns the buffer cursor backwards so
        // We can append to the buffer where we left off

        if (framed) {
            // Dropping the checksum lets appends overwrite it; frameIfNeeded rewrites both the
            // length byte and the checksum afterwards.
            rawBytesCnt--;                    // Checksum byte
        }
        framed = false;
    }


    /////////////////////
    // Parsing Methods
    /////////////////////
    protected static synchronized void resetParseBuffer() {
        if (loggingFinest) parseLogger.finest("Parse buffer reset");
        parseBufferCurrIndx = 0;
        parseBufferLen = 0;
        currentState = STATE_NEED_SYNC_BYTE;
    }

    static long getLastSyncByteRcvMillis() {
        return lastSyncByteRcvMillis;
    }

    protected static synchronized ECMLinkCommand parseIncomingData(int[] inBytes, int inBytesLen) {
        // Compaction is skipped mid-frame because syncByteIndx and parseBufferExpectedEndIndx are
        // absolute buffer indexes that a shift would invalidate.
        if (currentState == STATE_NEED_SYNC_BYTE) {    // Only compact the buffer when not in the middle of a command
            if (parseBufferCurrIndx >= parseBufferLen) {
                resetParseBuffer();
            } else if (parseBufferCurrIndx > 0) {
                int unreadParseBytesLen = parseBufferLen - parseBufferCurrIndx;
                System.arraycopy(parseBuffer, parseBufferCurrIndx, parseBuffer, 0, unreadParseBytesLen);      // Whatever hasn't been read, shift to the beginning of the parseBuffer array
                parseBufferCurrIndx = 0;
                parseBufferLen = unreadParseBytesLen;
            }
        }
        // If the incoming chunk would overflow the buffer it is silently dropped, whole, not
        // partially copied.
        if (parseBufferLen + inBytesLen < parseBuffer.length) {
            System.arraycopy(inBytes, 0, parseBuffer, parseBufferLen, inBytesLen);         // Copy incoming bytes onto the end of the parseBuffer array
            parseBufferLen += inBytesLen;
        }

        ECMLinkCommand cmd = parseExistingData();
        return cmd;
    }

    /**
     * On success the returned command copies bytes from the sync byte up to and including the
     * checksum; the buffer index has already moved one past it, so later calls resume with the
     * next frame.
     */
    protected static ECMLinkCommand parseExistingData() {
        doState();
        if (currentState == STATE_COMMAND_DONE) {
            currentState = STATE_NEED_SYNC_BYTE;

            if (loggingFiner) {
                parseLogger.finer("Command parsed successfully!");
                if (loggingFinest)
                    parseLogger.finest("syncByteIndx: " + syncByteIndx + ", currIndx: " + parseBufferCurrIndx);
            }
            ECMLinkCommand cmd = new ECMLinkCommand(parseBuffer, syncByteIndx, parseBufferCurrIndx - syncByteIndx);
            return cmd;
        }

        return null;
    }

    private static synchronized void doState() {

        // Keeps consuming bytes until a response frame is complete or the buffer is exhausted;
        // partial frames stay in place for the next call.
        while (parseBufferCurrIndx < parseBufferLen) {    // If an incoming chunk of data was large enough to parse through multiple commands

            if (loggingFinest) {
                parseLogger.finest("Before state=" + currentState + ", index=" + parseBufferCurrIndx + ", data=0x" + XFormatter.toHex2(parseBuffer[parseBufferCurrIndx]) + " (" + parseBuffer[parseBufferCurrIndx] + ")");
            }
            // Sync byte handling and retries skip the checks that follow the switch
            parseStep:
            {
                switch (currentState) {
                    case STATE_NEED_SYNC_BYTE:
                        if (parseBuffer[parseBufferCurrIndx] == 0x5A) {
                            syncByteIndx = parseBufferCurrIndx;                 // Keep track of the position of the Sync Byte pulled from the saved array
                            currentState = STATE_NEED_LEN_BYTE;
                            lastSyncByteRcvMillis = System.currentTimeMillis();
                        }
                        break parseStep;
                    case STATE_NEED_LEN_BYTE:
                        // A repeated 0x5A in the length slot is taken as a fresh sync byte, so a
                        // length of 0x5A is never decoded when it directly follows a sync byte.
                        if (parseBuffer[parseBufferCurrIndx] == 0x5A) {
                            syncByteIndx = parseBufferCurrIndx;                 // Found a new sync byte, restart the frame from here
                            break parseStep;
                        } else if (parseBufferCurrIndx == syncByteIndx + 1) {
                            int lengthCntOrCmdCd = parseBuffer[parseBufferCurrIndx];
                            if (lengthCntOrCmdCd < 2) {
                                parseLogger.info("Invalid length of " + lengthCntOrCmdCd + " received!");
                                currentState = STATE_PARSE_FAILURE;
                            } else {
                                int lengthCnt;
                                if ((lengthCntOrCmdCd & 0x80) == 0x80) {                // Top bit set adds 256 to the lower 7 bits
                                    lengthCnt = (lengthCntOrCmdCd & 0x7F) | 0x0100;
                                } else {
                                    lengthCnt = lengthCntOrCmdCd;
                                }
                                // Example: sync at index 10, length 6 gives end index 17, the
                                // checksum position; bytes 11-16 hold length, id and payload.
                                parseBufferExpectedEndIndx = syncByteIndx + lengthCnt + 1;                // + 1 to have enough for the checksum.  The checksum byte is obviously not included in length

                                if (loggingFinest) parseLogger.finest("Expecting to read " + lengthCnt);
                                currentState = STATE_NEED_CMD_BYTE;
                            }
                        } else {
                            parseLogger.info("Internal parse failure, STATE_NEED_LEN_BYTE");
                            currentState = STATE_PARSE_FAILURE;
                        }
                        break;
                    case STATE_NEED_CMD_BYTE:
                        if (parseBufferCurrIndx == syncByteIndx + 2) {          // Command id byte follows the length byte
                            int cmd = parseBuffer[parseBufferCurrIndx];
                            // This recovers the decoded length, including any extended 0x100 bit.
                            int lengthCnt = parseBufferExpectedEndIndx - syncByteIndx;       // We already know parseBufferExpectedEndIndx because we got the length previously.
                            if (validCommandLength(cmd, lengthCnt)) {
                                currentState = STATE_WAIT_LEN_BYTES;
                            } else {
                                parseLogger.info("Invalid length received, cmdId=" + cmd + ", len=" + lengthCnt);
                                // A one-time retry for long decoded lengths: the frame is
                                // restarted one byte earlier with a fixed expected length of 90.
                                // The index is stepped back two because the loop increment
                                // follows, so parsing resumes at the new length slot.
                                if (lengthCnt > 256 && !retryingCmd) {
                                    parseLogger.info("Trying again.");
                                    // Retry treating the byte before the sync byte as the start of the frame
                                    syncByteIndx--;
                                    parseBufferExpectedEndIndx = syncByteIndx + 90 + 1;
                                    parseBufferCurrIndx--;
                                    parseBufferCurrIndx--;
                                    retryingCmd = true;
                                    break parseStep;
                                } else {
                                    currentState = STATE_PARSE_FAILURE;
                                }
                            }
                        } else {
                            currentState = STATE_PARSE_FAILURE;
                        }
                        break;
                    case STATE_WAIT_LEN_BYTES:
                        if (parseBufferCurrIndx >= parseBufferExpectedEndIndx) {
                            currentState = STATE_COMMAND_DONE;                        // Current byte is the checksum byte
                        }
                        break;
                    default:
                        parseLogger.info("Invalid parse state: " + currentState);
                        currentState = STATE_PARSE_FAILURE;
                } // end switch
                if (loggingFinest) {
                    parseLogger.finest("After state=" + currentState + ", index=" + parseBufferCurrIndx + ", data=" + parseBuffer[parseBufferCurrIndx]);
                }

                if (currentState == STATE_COMMAND_DONE) {
                    retryingCmd = false;
                    int existingCksum = 0;
                    // The sum runs from sync up to but not including the checksum byte, matching
                    // calcChecksum on the sending side.
                    for (int i = syncByteIndx; i < parseBufferCurrIndx; i++) {
                        existingCksum += parseBuffer[i];
                        existingCksum = existingCksum & 0x00FF;
                    }
                    // Only response commands are handed back; others are dropped
                    if (existingCksum == parseBuffer[parseBufferCurrIndx]) {
                        if ((parseBuffer[syncByteIndx + 2] & 0x80) == 0x80) {       // See if the command id byte has the response bit set
                            parseBufferCurrIndx++;          // One past the end of the cmd
                            return;
                        }
                        // A valid request frame with no response bit is discarded and scanning
                        // carries on after it.
                        currentState = STATE_NEED_SYNC_BYTE;
                    } else {
                        parseLogger.info("Checksum match failed!  Restarting parser.");
                        currentState = STATE_PARSE_FAILURE;
                    }

                }
                if (currentState == STATE_PARSE_FAILURE) {
                    currentState = STATE_NEED_SYNC_BYTE;                    // The parser just lost sync, so back to the beginning when looking for the initial Sync byte
                    // After a failure, scanning restarts one past the last sync byte once the loop
                    // increments, so a real frame starting inside the bad one is still found.
                    parseBufferCurrIndx = syncByteIndx - 0;
                    if (retryingCmd) {
                        parseBufferCurrIndx++;
                        retryingCmd = false;
                    }
                }
            }
            parseBufferCurrIndx++;      // In doState()
        } // end while
    }

    /**
     * Returns true if the given command length is valid for the command id.
     */
    private static boolean validCommandLength(int cmdId, int len) {
        // The passed length counts from sync to checksum position. Adding one makes these numbers
        // total frame bytes, e.g. a bare command is 4: sync, length, id, checksum.
        len++;  // Add 1 for readability of length numbers to include cmdId byte

        if ((cmdId & 0x80) == 0x80) {
            // Response flag set
            return validRespCommandLength(cmdId & 0x7f, len);
        } else {
            return validReqCommandLength(cmdId, len);
        }
    }


    private static boolean validReqCommandLength(int cmdId, int len) {
        if ((len > ECMLinkCommand.COMMBUFF_MAX_LENGTH)
                && (cmdId != 0x23)
        ) {    // Only FLASHBLK requests may exceed the command buffer
            return false;
        }
        boolean result = false;
        switch (cmdId) {
            case CMDID_READBYTES:
            case XCMDID_COPYBLK:
                result = (len == 7);
                break;
            case CMDID_SETTABLE:
                result = true; // Any length accepted
                break;
            case CMDID_GETTABLE:
                result = (len == 4);
                break;
            case CMDID_GETBASE:
                result = (len == 4);
                break;
            case CMDID_SETLOC:
                result = (len >= 6);
                break;
            case CMDID_SAVECONFIG:
                result = len == 4;
                break;
            case CMDID_GETLOC:
                result = len == 6 | len == 7 | len == 8;
                break;
            case CMDID_STREAMON:
                result = (len == 4
                        || len == 6
                );
                break;
            case CMDID_STREAMOFF:
                result = len == 4;
                break;
            case CMDID_FLASHMODE:
                result = len == 4;
                break;
            case CMDID_SETUP:
                result = len == 4;
                break;
            case CMDID_GETERRORS:
            case XCMDID_CHKSUM:
            case XCMDID_ERASESEG:
            case XCMDID_REBOOT:
            case XCMDID_CMPSEC:
                result = len == 5;
                break;
            case XCMDID_FLASHBLK:
                result = len == 265;
                break;
            case XCMDID_READBLK:
                result = len == 6;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Returns true if the given length is valid for the response command id.
     */
    private static boolean validRespCommandLength(int cmdId, int len) {
        if ((len > ECMLinkCommand.COMMBUFF_MAX_LENGTH)
                && (cmdId != 0x26)
        ) {    /* Only READBLK responses may exceed the command buffer */
            return false;
        }
        boolean result = false;
        switch (cmdId) {
            case CMDID_READBYTES:
                // Sync, length, id and checksum take 4 bytes, so a READBYTES response carries at
                // least one data byte.
                result = len > 4 && len <= COMMBUFF_MAX_LENGTH;
                break;
            case CMDID_SETTABLE:
            case CMDID_STREAMOFF:
            case CMDID_SAVECONFIG:
            case XCMDID_REBOOT:
                result = len == 4;
                break;
            case CMDID_GETTABLE:
            case CMDID_GETBASE:
            case CMDID_SETUP:
            case CMDID_GETERRORS:
            // The stream id with its response bit stripped, since the caller strips that bit
            // before the switch.
            case CMDID_STREAM & CMDID_RESP_BIT_CLR_MASK:
                result = true;
                break;
            case CMDID_SETLOC:
                result = len == 4 | len == 5;
                break;
            case CMDID_GETLOC:
                result = len >= 5;
                break;
            case CMDID_STREAMON:
                result = len == 4 | len == 5;
                break;
            case CMDID_FLASHMODE:
                result = len == 6;
                break;
            case XCMDID_CHKSUM:
                result = len == 36;
                break;
            case XCMDID_ERASESEG:
            case XCMDID_COPYBLK:
            case XCMDID_FLASHBLK:
            case XCMDID_CMPSEC:
                result = len == 5;
                break;
            case XCMDID_READBLK:
                result = len == 263 || len == 5;
                break;
            default:
                result = false;
        }
        return result;
    }


    ////////////////////
    // Misc. functions
    ////////////////////
    private String getDescriptiveCommandId() {
        StringBuffer stringBuffer = new StringBuffer();
        int commandId = getCmdId() & 0x7f;
        switch (commandId) {
            case CMDID_SETLOC:
                stringBuffer.append("SET_LOC");
                break;
            case CMDID_GETLOC:
                stringBuffer.append("GET_LOC");
                break;
            case CMDID_SETTABLE:
                stringBuffer.append("SET_TABLE");
                break;
            case CMDID_GETTABLE:
                stringBuffer.append("GET_TABLE");
                break;
            case CMDID_GETBASE:
                stringBuffer.append("GET_BASE");
                break;
            case CMDID_STREAMON:
                stringBuffer.append("STREAM_ON");
                break;
            case CMDID_STREAMOFF:
                stringBuffer.append("STREAM_OFF");
                break;
            case CMDID_SETUP:
                stringBuffer.append("SETUP");
                break;
            case CMDID_GETERRORS:
                stringBuffer.append("GET_ERRORS");
                break;
            case CMDID_FLASHMODE:
                stringBuffer.append("FLASHMODE");
                break;
            case CMDID_SAVECONFIG:
                stringBuffer.append("SAVECONFIG");
                break;
            case CMDID_READBYTES:
                stringBuffer.append("READBYTES");
                break;
            case CMDID_NULL:
                stringBuffer.append("NULL");
                break;
            case CMDID_STREAM & CMDID_RESP_BIT_CLR_MASK:
                stringBuffer.append("STREAM");
                break;
            case XCMDID_CHKSUM:
                stringBuffer.append("CHKSUM");
                break;
            case XCMDID_ERASESEG:
                stringBuffer.append("ERASESEG");
                break;
            case XCMDID_COPYBLK:
                stringBuffer.append("COPYBLK");
                break;
            case XCMDID_FLASHBLK:
                stringBuffer.append("FLASHBLK");
                break;
            case XCMDID_REBOOT:
                stringBuffer.append("REBOOT");
                break;
            case XCMDID_CMPSEC:
                stringBuffer.append("CMPSEC");
                break;
            case XCMDID_READBLK:
                stringBuffer.append("READBLK");
                break;
            default:
                stringBuffer.append("UNKNOWN-" + commandId);
        }

        // Stream frames already carry the response bit, so they are not labelled as responses.
        if (getCmdId() != CMDID_STREAM && (getCmdId() & 0x80) == CMDID_RESP_BIT) {
            stringBuffer.append(" response");
        }
        return stringBuffer.toString();
    }

    @Override
    public String toString() {
        return "ECMLinkCommand{" +
                getDescriptiveCommandId() +
                "}";
    }

}
