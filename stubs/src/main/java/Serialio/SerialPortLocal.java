/* Stands in for Serialio.SerialPortLocal of the Serial.io SerialPort library (not served by any registry), written
 * from its caller ecmlink device/DevicePort.java: one local serial port, opened and driven through gnu.io
 * (nrjavaserial). */
package Serialio;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SerialPortLocal {

    /** A read waits this long for data, then returns 0 bytes. */
    private static final int RECEIVE_TIMEOUT_MILLIS = 500;

    private SerialConfig config = new SerialConfig();
    private SerialPort port;

    public static String[] getPortList() throws IOException {
        List<String> names = new ArrayList<String>();
        for (Enumeration<?> e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements();) {
            CommPortIdentifier id = (CommPortIdentifier) e.nextElement();
            if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                names.add(id.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public void setConfig(SerialConfig config) throws IOException {
        this.config = config;
    }

    public void open() throws IOException {
        try {
            port = CommPortIdentifier.getPortIdentifier(config.getPortName()).open("Serialio", 1000);
        } catch (NoSuchPortException e) {
            throw new IOException("No such port: " + config.getPortName());
        } catch (PortInUseException e) {
            throw new IOException("Port " + config.getPortName() + " is in use by " + e.currentOwner);
        }
        try {
            configure();
            port.enableReceiveTimeout(RECEIVE_TIMEOUT_MILLIS);
        } catch (IOException e) {
            close();
            throw e;
        } catch (UnsupportedCommOperationException e) {
            close();
            throw new IOException("Port " + config.getPortName() + " has no receive timeout");
        }
    }

    public void close() throws IOException {
        if (port != null) {
            port.close();
            port = null;
        }
    }

    public boolean isOpen() {
        return port != null;
    }

    /** Applies the configuration (bit rate, data bits, parity, stop bits, flow control) to the open port. */
    public void configure() throws IOException {
        try {
            openPort().setSerialPortParams(config.getBitRate(), config.rxtxDataBits(), config.rxtxStopBits(),
                    config.rxtxParity());
            port.setFlowControlMode(config.rxtxFlowControl());
        } catch (UnsupportedCommOperationException e) {
            throw new IOException("Port " + config.getPortName() + " rejects its settings: " + e.getMessage());
        }
    }

    /** Sets the bit rate; configure() applies it to an open port. */
    public void setBitRate(int bitRate) throws IOException {
        config.setBitRate(bitRate);
    }

    public int getBitRate() {
        return config.getBitRate();
    }

    public void sendBreak(int millis) throws IOException {
        openPort().sendBreak(millis);
    }

    public void setRTS(boolean on) throws IOException {
        openPort().setRTS(on);
    }

    /** gnu.io drives RTS and takes any bit rate, not only the indexed standard ones. */
    public boolean isSupported(String feature) {
        return "setRTS".equals(feature) || "noIndexBitRate".equals(feature);
    }

    SerialPort openPort() throws IOException {
        if (port == null) {
            throw new IOException("Port " + config.getPortName() + " is not open");
        }
        return port;
    }
}
