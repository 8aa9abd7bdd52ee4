/*
 * The base class for device commands. It holds the fixed command ID and a flag that accepts a
 * missing reply, and it declares the per-byte response parser that subclasses implement.
 * parseIncomingData feeds bytes to parseIncomingByte until hasResponseData turns true, then
 * returns how many bytes it consumed. createCopy clones the command and returns null if cloning
 * throws.
 */
package com.daldeno.ecmlink.device.mitsu;

import com.daldeno.ecmlink.device.DeviceCommand;

public abstract class MitsuCommand extends DeviceCommand implements Cloneable
{
    protected final int cmdId;
    // A few of our commands disable the line while the command is active.
    // In those cases, we're not going to get any response and that's fine.
    protected boolean noResponseOk = false;
    
    MitsuCommand( int cmdId)
    {
        this.cmdId = cmdId;
    }
    
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    public MitsuCommand createCopy()
    {
        try
        {
            return( (MitsuCommand) clone());
        }
        catch( CloneNotSupportedException e)
        {
            return( null);
        }
    }
    
    
    /* Response processing. */
    abstract void resetResponseState();
    abstract boolean hasResponseData();
    abstract int getResponseData();
    abstract void parseIncomingByte( int byte1);
    abstract int[] getRawRequestBytes();
    
    int getCmdId()
    {
        return( cmdId);
    }

    public boolean isNoResponseOk() {
        return noResponseOk;
    }

    public void setNoResponseOk(boolean noResponseOk) {
        this.noResponseOk = noResponseOk;
    }

    int parseIncomingData( int[] bytes, int length)
    {
        int cnt = 0;
        
        // Stops once a reply is complete. If the reply completes on bytes[1] of a 5-byte buffer,
        // it returns 2 and bytes[2..4] stay unread. If a reply is already held, it returns 0.
        for ( int i = 0; !hasResponseData() && i < length; ++i)
        {
            ++cnt;
            parseIncomingByte( bytes[i]);
        }
        
        return( cnt);
    }
}
