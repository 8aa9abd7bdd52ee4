/* Stands in for Serialio.SerOutputStream of the Serial.io SerialPort library (not served by any registry), written
 * from its caller ecmlink device/DevicePort.java: writes to an open SerialPortLocal; a write that takes longer
 * than the write timeout ends with an IOException. */
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

public class SerOutputStream extends OutputStream {

    private final OutputStream out;
    private int writeTimeoutMillis;

    public SerOutputStream(SerialPortLocal port) throws IOException {
        out = port.openPort().getOutputStream();
    }

    /** Milliseconds a write may take; 0 = no limit. */
    public void setWriteTimeout(int millis) {
        writeTimeoutMillis = millis;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        long start = System.currentTimeMillis();
        out.write(b, off, len);
        out.flush();
        long took = System.currentTimeMillis() - start;
        if (writeTimeoutMillis > 0 && took > writeTimeoutMillis) {
            throw new IOException("Write timed out after " + took + " ms (limit " + writeTimeoutMillis + " ms)");
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
