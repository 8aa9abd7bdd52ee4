package com.daldeno.ecmlink.device;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import com.daldeno.ecmlink.device.exception.DevicePortClosedException;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * Class representing serial port hardware, or a local socket.
 */
public class DevicePort
{
    // Static fields
    // -------------------------------------------------------------------------

    /** Our port type */
    public static final PortType TYPE_SERIALIOPORT = new PortType();
    /**
     * Each port type is compared by identity only; the private PortType constructor limits the set
     * of instances to these three constants.
     */
    public static final PortType TYPE_RXTXPORT = new PortType();
    public static final PortType TYPE_SOCKET = new PortType();
    
    /** General class logger. */
    private static final Logger logger = Logger.getLogger(DevicePort.class.getName());
    

    // Member fields
    // -------------------------------------------------------------------------

    /** The port type */
    private final PortType portType;

    /** The port ID (or socket #) */
    private final String portId;                

    /** If we're using a TYPE_SOCKET port, the actual socket object. */
    private Socket socket;

    /** If we're using a TYPE_SOCKET port, the actual socket input stream object. */
    private InputStream socketIS;

    /** If we're using a TYPE_SOCKET port, the actual socket output stream object. */
    private OutputStream socketOS;

    /** If we're using a TYPE_SERIALIOPORT port, the actual Serial.io SerialPortLocal object. */
    private SerialPortLocal serialioPort;

    /** If we're using a TYPE_SERIALIOPORT port, the actual Serial.io InputStream object. */
    private SerInputStream serialioIS;

    /** If we're using a TYPE_SERIALIOPORT port, the actual Serial.io OutputStream object. */
    private SerOutputStream serialioOS;

    /** If we're using a TYPE_RXTXPORT port, the actual RXTX SerialPort object. */
    private SerialPort rxtxPort;

    /** Selected bitrate */
    private int bitrate;

    /** If using a RXTXPORT, the InputStream for it. */
    private InputStream rxtxIS;
    
    /** If using a RXTXPORT, the OutputStream for it. */
    private OutputStream rxtxOS;

    
    // Constructors/finalizers/closers
    // -------------------------------------------------------------------------
    
    /**
     * Construct a serial port object for the specified serial port or socket number
     * 
     * @param portId
     */
    DevicePort(String portId)
    {
        // A purely numeric id becomes a localhost socket port; any other id becomes a serial port,
        // RXTX or Serial.io depending on the OS.
        this(DevicePort.getPortTypeForId(portId), portId);
    }
    
    /**
     * Special internal constructor when the port type is already known (such as being a
     * serial device port, or socket).
     * 
     * @param portType
     * @param portId
     */
    protected DevicePort(PortType portType, String portId)
    {
        this.portType = portType;
        this.portId = portId;
        // Default bitrate used when the port is opened before any setBitRate call; a later
        // setBitRate on an open port reconfigures it in place.
        this.bitrate = 9600;
    
    }

    /**
     * Try to make sure the port is definitely closed upon finalize
     */
    protected void finalize()
        throws Throwable
    {
        try
        {
            // Serial.io ports are only closed when open, while RXTX ports are closed whenever a
            // reference exists, because for RXTX the reference itself is the open flag.
            if ((serialioPort != null) && serialioPort.isOpen())
                serialioPort.close();
            if (rxtxPort != null)
                rxtxPort.close();
            if ((socket != null) && socket.isConnected()) 
                socket.close();
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * This can be called any time to open the underlying port object.
     * 
     * @throws IOException if problems opening the port.
     */
    public synchronized void open()
        throws IOException
    {
        // Opening twice is a no-op, so callers may call open() defensively before each use.
        if (isOpen())
            return;
            
        if (portType == TYPE_SERIALIOPORT)
            openSerialioPort();
        else if (portType == TYPE_RXTXPORT)
            openRxtxPort();
        else
            openSocket();
    }
    
    /**
     * Call to close the port.  Closes all streams and the underlying port, and
     * always clears the references, ignoring any errors.
     */
    public synchronized void close()
    {
        try
        {
            // Streams close before their owning port or socket, and all nine references are nulled
            // in finally even if a close throws, so isOpen() reports false afterwards.
            if (isOpen()) {
                closeIS(serialioIS);
                closeIS(rxtxIS);
                closeIS(socketIS);
                
                closeOS(serialioOS);
                closeOS(rxtxOS);
                closeOS(socketOS);
    
                if (serialioPort != null)
                    serialioPort.close();
                if (rxtxPort != null)
                    rxtxPort.close();
                if (socket != null) 
                    socket.close();
            }
        }
        catch (ThreadDeath td)
        {
            // ThreadDeath is rethrown so a thread being stopped is not swallowed by the catch-all
            // below.
            throw td;
        }
        catch (Exception e)
        {
            // swallow
        }
        finally
        {
            socket = null;                
            socketIS = null;                
            socketOS = null;                
            serialioPort = null;
            serialioIS = null;
            serialioOS = null;
            rxtxPort = null;
            rxtxIS = null;
            rxtxOS = null;
        }
    }

    /**
     * Null-tolerant close that ignores errors, so one failing stream cannot stop the rest from
     * closing.
     */
    private void closeIS(InputStream is) {
        try {
            if (is != null)
                is.close();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Exception e)
        {
            // swallow
        }
    }
    
    private void closeOS(OutputStream os) {
        try {
            if (os != null)
                os.close();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Exception e)
        {
            // swallow
        }
    }
    
    /**
     * Check if still open.
     */
    public synchronized boolean isOpen()
    {
        // An RXTX port counts as open while its reference is non-null, because close() nulls it;
        // the other types ask the underlying object.
        if ((portType == TYPE_SERIALIOPORT) && (serialioPort != null))
            return serialioPort.isOpen();
        else if (portType == TYPE_RXTXPORT)
            return rxtxPort != null;
        else if ((portType == TYPE_SOCKET) && (socket != null))
            return socket.isConnected();
        else
            return false;
    }
    
    /**
     * Read number of bytes from device into the specified buffer.  This can actually
     * return a number of bytes less than <I>len</I>!
     *
     * <p><B>NOTE:</B>The underlying serial port drivers such as (SerialIO) do not obey the 
     * standard contract for <CODE>InputStream.read()</CODE>. It can return fewer 
     * bytes than requested when many are available, even if more are coming.</p>
     * 
     * @see java.io.InputStream#read
     * @param buffer Data buffer into which read bytes are placed.
     * @param bufOffset Starting buffer index to place read bytes.
     * @param len  Number of bytes to read.
     * @return Number of bytes actually read.
     */
    public int getData(byte[] buffer, int bufOffset, int len)
        throws IOException, InterruptedException
    {
        // Stream references are captured under the lock, but the read happens outside it so a
        // blocking read does not stop close() or other writers from taking the monitor.
        SerInputStream sis = null;
        InputStream ris = null;
        InputStream sckis = null;
        synchronized (this) {
            if (!isOpen())
                throw new IOException("getData: Port already closed");
                
            sis = serialioIS;
            ris = rxtxIS;
            sckis = socketIS;
        }

        // A concurrent close() may close the captured stream after the check, so the read can then
        // fail with an IOException from the driver.
        if (portType == TYPE_SERIALIOPORT)
            return sis.read(buffer, bufOffset, len);
        else if (portType == TYPE_RXTXPORT)
            return ris.read(buffer, bufOffset, len);
        else
            return sckis.read(buffer, bufOffset, len);
    }
    
    /**
     * Put a byte to the device.  If the write takes too long, this will
     * throw an exception.
     * 
     * @param b Byte to write (0-255).  If value is outside that range, it is 
             * converted with <B>(b & 0x0FF)</B>.
     */
    public void putByte(int b)
        throws IOException, DeviceException
    {
        SerOutputStream sos = null;
        OutputStream rios = null;
        OutputStream skos = null;
        synchronized (this) {
            if (!isOpen())
                throw new DevicePortClosedException("putByte: Port already closed");
            
            sos = serialioOS;
            rios = rxtxOS;
            skos = socketOS;
        }
        
        // Same pattern as getData: check and capture under the lock, then write unlocked.
        if (portType == TYPE_SERIALIOPORT)
        {
            // A fixed 100 ms write timeout, enough for a single byte at any usual bitrate.
            sos.setWriteTimeout(100);
            sos.write(b);
            sos.flush();
        }
        else if (portType == TYPE_RXTXPORT)
        {
            rios.write(b);
            rios.flush();
        }
        else
        {
            skos.write(b);
            skos.flush();
        }
    }

    /**
     * Put a number of bytes from a buffer to the device.  If the write takes too long, this will
     * throw an exception.
     * 
     * @param buffer Bytes to write.
     * @param bufOffset Starting buffer offset of bytes to write.
     * @param len Number of bytes to write, starting at <I>bufOffset</I>.
     */
    public void putBytes(int[] buffer, int bufOffset, int len)
        throws IOException, DeviceException
    {
        // Only the low 8 bits of each int are sent, so 256 is sent as 0 and -1 as 255; the branch
        // below is equivalent to the plain (byte) cast.
        byte[] buf = new byte[len];
        for (int ix=0; ix<len; ++ix)
        {
            int b = buffer[bufOffset+ix] & 0x0FF;
            
            // Values above 127 are stored as their signed byte equivalent.
            
            if (b > 127)
                buf[ix] = (byte) (b - 256);
            else
                buf[ix] = (byte) b;
        }
        SerOutputStream sos = null;
        OutputStream rios = null;
        OutputStream skos = null;
        synchronized (this) {
            if (!isOpen())
                throw new DevicePortClosedException("putByte: Port already closed");
            
            sos = serialioOS;
            rios = rxtxOS;
            skos = socketOS;
        }
        
        if (portType == TYPE_SERIALIOPORT)
        {
            // The timeout is the transfer time plus 200 ms, at 10 bits per byte (start, 8 data,
            // stop). For example, 96 bytes at 9600 bps gives 96/960 = 0.1 s, so 100 + 200 = 300
            // ms. Integer division here means a bitrate below 10 divides by zero.
            sos.setWriteTimeout((int) (((float) len / (serialioPort.getBitRate() / 10)) * 1000.0f) + 200);
            sos.write(buf);
            sos.flush();
        }
        else if (portType == TYPE_RXTXPORT)
        {
            rios.write(buf);
            rios.flush();
        }
        else
        {
            skos.write(buf);
            skos.flush();
        }
    }

    /**
     * Set the transmission bitrate.
     * 
     * @param bitrate in bits per second
     */
    public synchronized void setBitRate(int bitrate)
        throws IOException
    {
        // The stored value is kept even when no port is open, so the next open uses it.
        this.bitrate = bitrate;
        if (serialioPort != null) {
            serialioPort.setBitRate(bitrate);
            serialioPort.configure();
        }
        else if (rxtxPort != null)
        {
            DevicePort.configRxtxPort(rxtxPort, this.bitrate);
        }
    }
    
    public void flush()
        throws IOException
    {
        SerOutputStream sos = null;
        OutputStream ros = null;
        OutputStream sos2 = null;
        
        synchronized (this) {
            sos = serialioOS;
            ros = rxtxOS;
            sos2 = socketOS;
        }
        
        // The final branch covers any type whose own stream is null, including a socket; it does
        // nothing if socketOS is also null.
        if ((portType == TYPE_SERIALIOPORT) && (sos != null))
            sos.flush();
        else if ((portType == TYPE_RXTXPORT) && (ros != null))
            ros.flush();
        else if (sos2 != null)
            sos2.flush();
    }

    public void clearReadBuffer()
        throws IOException
    {
        SerInputStream sis = null;
        InputStream ris = null;
        
        synchronized (this) {
            sis = serialioIS;
            ris = rxtxIS;
        }
    
        // Sockets are not drained. Skipping only what available() reports may leave bytes that
        // arrive during the call.
        if ((portType == TYPE_SERIALIOPORT) && (sis != null))
        {
            int navail = sis.available();
            if (navail > 0)
                sis.skip(navail);
        }
        else if ((portType == TYPE_RXTXPORT) && (ris != null))
        {
            int navail = ris.available();
            if (navail > 0)
                ris.skip(navail);
        }
    }
    
    
    /**
     * Send a break of the specified length.
     * 
     * @param length
     */  
    public synchronized void sendBreak(int length)
        throws IOException
    {
        if ((portType == TYPE_SERIALIOPORT) && (serialioPort != null))
            serialioPort.sendBreak(length);
        else if ((portType == TYPE_RXTXPORT) && (rxtxPort != null))
        {
            // Waits out the break length after sendBreak; an interrupt just ends the wait early
            // and the interrupt flag is not restored.
            rxtxPort.sendBreak(length);
            try
            {
                Thread.sleep(length);
            }
            catch (InterruptedException ix)
            {
            }
        }
    }
    
    /**
     * Set the RS-232 signal "RTS" to the specified boolean value.
     * 
     * @param rtsValue
     */
    public synchronized void setRTS(boolean rtsValue)
        throws IOException
    {
        if ((portType == TYPE_SERIALIOPORT) && (serialioPort != null))
            serialioPort.setRTS(rtsValue);
        else if ((portType == TYPE_RXTXPORT) && (rxtxPort != null))
            rxtxPort.setRTS(rtsValue);
    }
    
    /**
     * Returns true if port supports the RTS signal.  If port method
     * object does not support this, returns false.
     * 
     * @return True if implemented.
     */
    public synchronized boolean supportsRTS()
    {
        // Socket and RXTX always report true, although setRTS ignores sockets.
        if (portType == TYPE_SERIALIOPORT)
            return (serialioPort != null) ? serialioPort.isSupported("setRTS") : false;
        else if (portType == TYPE_RXTXPORT)
            return true;
        else if (portType == TYPE_SOCKET)
            return true;
        else
            return false;
    }
    
    public synchronized boolean supportsVariableBitrates()
    {
        if (portType == TYPE_SERIALIOPORT)
            return (serialioPort != null) ? serialioPort.isSupported("noIndexBitRate") : false;
        else if (portType == TYPE_RXTXPORT)
            return true;
        else if (portType == TYPE_SOCKET)
            return true;
        else
            return false;
    }
    
    
    // Static factories
    // -------------------------------------------------------------------------
    
    /**
     * Return the type of port implementation to use, give a port identifier
     * string which could be a serial port (COM1, /dev/ttyS0), or a socket number (String).
     * 
     * @param portId
     * @return The port type to use for this id.
     */
    public static final PortType getPortTypeForId(String portId)
    {
        PortType retval;
        
        try
        {
            // The parse only classifies the id; the value is parsed again in openSocket.
            Integer.parseInt(portId);
            retval = TYPE_SOCKET;
        }
        catch (NumberFormatException nfx) 
        {
            retval = TYPE_SERIALIOPORT;
        }
        if (retval == TYPE_SERIALIOPORT)
            if (shouldUseRxTx()) {
                logger.finest("Setting port type to RXTX");
                retval = TYPE_RXTXPORT;
            }
        return retval;
    }
    
    /**
     * Check what type of OS and architecture we're on, and return <CODE>true</CODE>
     * if we should use the RXTX serial port interface, which includes Mac OS
     * and Linux.
     *
     * @return True to use RXTX based serial port class.
     */
    private static boolean shouldUseRxTx()
    {
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();
        logger.finest("osName = '"+osName+"', osArch = '"+osArch+"'");
    
        // Use RXTX on Mac OS
        if (osName.indexOf("mac ") != -1)
            return true;
        // Check for all Linux kernels (or at least most)
        if (osName.indexOf("inux") != -1)
            return true;
            
        return false;
    }
    
    
    // Member methods
    // -------------------------------------------------------------------------
    
    public PortType getPortType() { return portType; }

    public String getPortId() { return portId; }
    
    /**
     * Returns the list of available serial port names, either generated by SerialIO or RXTX, depending on 
     * platform.
     * 
     * @return List of port names.
     */
    public static String[] getPortIdList()
        throws IOException
    {
        if (shouldUseRxTx())
        {
            // Only serial identifiers are listed; parallel and other RXTX port kinds are filtered
            // out.
            Enumeration rxtxPortList = CommPortIdentifier.getPortIdentifiers();
            ArrayList portIdList = new ArrayList();
            while (rxtxPortList.hasMoreElements())
            {
                CommPortIdentifier portIdentifier = (CommPortIdentifier) rxtxPortList.nextElement();
                if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
                    portIdList.add(portIdentifier.getName());
            }
            return (String[]) portIdList.toArray(new String[0]);
        }
        else
        {
            return SerialPortLocal.getPortList();
        }
    }

    
    /**
     * Opens a socket to the local port number given by portId.
     * 
     * @throws IOException if any problems.
     */
    protected synchronized void openSocket()
        throws IOException
    {
        try
        {
            int port = Integer.parseInt(portId);
            
            // Always connects to localhost; the id gives only the port number.
            socket = new Socket("localhost", port);
    
            socketIS = socket.getInputStream();
            socketOS = socket.getOutputStream();
        }
        catch (NumberFormatException nfx)
        {
            throw new IOException("Invalid port ID specified for socket: "+portId);
        }
        catch (UnknownHostException uhx)
        {
            throw new IOException("Unknown host exception");
        }
    }
    
    /**
     * Opens the Serial.io portId by instantiating a SerialPortLocal object.
     * 
     * @throws IOException if any problems.
     */
    protected synchronized void openSerialioPort()
        throws IOException
    {
        // Also need to create, configure, and open a port.
        SerialConfig sc = new SerialConfig();
        sc.setBitRate(bitrate);
        sc.setPortName(portId);
        sc.setHardFlow(false);
        sc.setHandshake(0);
        // The small integers passed to SerialConfig are the library's setting codes, not literal
        // bit or stop counts; configRxtxPort's 8N1 is the RXTX equivalent.
        sc.setDataBits(3);
        sc.setParity(0);
        sc.setStopBits(0);
        
        serialioPort = new SerialPortLocal();
        serialioPort.setConfig(sc);
        serialioPort.open();
        // RTS is driven low right after opening, matching what configRxtxPort does for RXTX.
        serialioPort.setRTS(false);
        
        serialioIS = new SerInputStream(serialioPort);
        serialioOS = new SerOutputStream(serialioPort);
    }
    
    /**
     * Opens the RXTX portId by instantiating a RXTX SerialPort object.
     * 
     * @throws IOException if any problems
     */
    protected synchronized void openRxtxPort()
        throws IOException
    {
        try
        {
            logger.finer("Attempting to open portId '"+portId+"'");
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portId);
            logger.finest("Got CommPortIdentifier back");
            // Waits up to 750 ms for the port to be released by another owner before
            // PortInUseException.
            rxtxPort = (SerialPort) portIdentifier.open("ecmlink", 750);
            logger.finest("Identifier opened, port name = '"+rxtxPort.getName()+"'");
            DevicePort.configRxtxPort(rxtxPort, bitrate);
            logger.finest("Port configured");
            
            rxtxIS = rxtxPort.getInputStream();
            rxtxOS = rxtxPort.getOutputStream();

            // Set port to timeout after 500ms if read blocks.
            try
            {
                // A read returns after 500 ms without data instead of blocking forever; if the
                // driver refuses, reads stay blocking.
                rxtxPort.enableReceiveTimeout(500);
            }
            catch (UnsupportedCommOperationException ucx)
            {
                // If fails, whatever, just read blocking I guess
            }
        }
        catch (NoSuchPortException nspx)
        {
            throw new IOException("Port does not exist in system");
        }   
        catch (PortInUseException piux)
        {
            throw new IOException("Port is in use by app '"+piux.currentOwner+"'");
        }
        catch (IOException iox)
        {
            close();
            throw iox;
        }
    }   
    
    /**
     * Configures the specified serial port to 8N1 and the specified bitrate.
     * 
     * @param port
     * @param bitrate
     * @throws IOException
     */
    protected static void configRxtxPort(SerialPort port, int bitrate)
        throws IOException
    {
        try
        {
            logger.fine("Configuring Rxtx port '"+port.getName()+"' for "+bitrate+" bitrate");
            port.setSerialPortParams(bitrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            try
            {
                // Flow control and RTS failures are tolerated so that ports without these controls
                // can still be used at the chosen bitrate.
                port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                port.setRTS(false);
            }
            catch (UnsupportedCommOperationException ucx)
            {
                // Ignored in this case
            }
        }   
        catch (UnsupportedCommOperationException ucx)
        {
            throw new IOException("Port declared unsupported COMM operation: "+ucx.getLocalizedMessage());
        }
    }   
    
    public String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append("DevicePort{");    
        b.append("type=");
        if (portType == TYPE_SERIALIOPORT)
            b.append("serialio");
        else if (portType == TYPE_RXTXPORT)
            b.append("rxtx");
        else
            b.append("socket");
        b.append(",id=");
        b.append(portId);
        b.append("}");
        return b.toString();
    }
    
    
    // Static classes
    // -------------------------------------------------------------------------

    /**
     * Type-safe marker for the port implementation type.
     */
    static final class PortType
    {
        private PortType() { }
    }

}
