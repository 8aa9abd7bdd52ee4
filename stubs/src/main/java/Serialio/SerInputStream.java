/* Stands in for Serialio.SerInputStream of the Serial.io SerialPort library (not served by any registry), written
 * from its caller ecmlink device/DevicePort.java: reads from an open SerialPortLocal; a read returns 0 bytes
 * when no data arrived within the port's receive timeout. */
package Serialio;

import java.io.IOException;
import java.io.InputStream;

public class SerInputStream extends InputStream {

    private final InputStream in;

    public SerInputStream(SerialPortLocal port) throws IOException {
        in = port.openPort().getInputStream();
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public int available() throws IOException {
        return in.available();
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    public void close() throws IOException {
        in.close();
    }
}
