/* Stands in for Serialio.SerialConfig of the Serial.io SerialPort library (not served by any registry), written
 * from its caller ecmlink device/DevicePort.java: the settings of one serial port, in the library's codes. */
package Serialio;

import gnu.io.SerialPort;

public class SerialConfig {

    private int bitRate = 9600;
    private String portName;
    private boolean hardFlow;
    private int handshake;
    private int dataBits = 3;
    private int parity;
    private int stopBits;

    public void setBitRate(int bitRate) { this.bitRate = bitRate; }
    public void setPortName(String portName) { this.portName = portName; }
    public void setHardFlow(boolean hardFlow) { this.hardFlow = hardFlow; }
    /** Handshake code: 0 = none, any other = RTS/CTS. */
    public void setHandshake(int handshake) { this.handshake = handshake; }
    /** Data bits code: 0..3 = 5..8 bits. */
    public void setDataBits(int dataBits) { this.dataBits = dataBits; }
    /** Parity code: 0 none, 1 odd, 2 even, 3 mark, 4 space (the same numbers as gnu.io). */
    public void setParity(int parity) { this.parity = parity; }
    /** Stop bits code: 0 = 1, 1 = 2, 2 = 1.5 stop bits. */
    public void setStopBits(int stopBits) { this.stopBits = stopBits; }

    int getBitRate() { return bitRate; }
    String getPortName() { return portName; }

    int rxtxDataBits() { return SerialPort.DATABITS_5 + dataBits; }
    int rxtxParity() { return parity; }
    int rxtxStopBits() { return SerialPort.STOPBITS_1 + stopBits; }

    int rxtxFlowControl() {
        return (hardFlow || handshake != 0)
                ? SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT
                : SerialPort.FLOWCONTROL_NONE;
    }
}
