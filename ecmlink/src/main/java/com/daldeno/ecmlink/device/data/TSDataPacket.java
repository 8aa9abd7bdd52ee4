/*
 * Holds one timestamped sample of float values, and writes or reads it as a double timestamp, an
 * int count and the floats, in that order.
 */
package com.daldeno.ecmlink.device.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class TSDataPacket {
    public final double timestampMicros;
    public final float[] data;

    /**
     * Copies the array, so later changes to the caller's buffer do not alter this packet.
     */
    public TSDataPacket(double timestampMicros, float[] data) {
        this.timestampMicros = timestampMicros;
        this.data = new float[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }


    /**
     * Shifts the timestamp by the delta but shares the source packet's data array instead of
     * copying it.
     */
    public TSDataPacket(TSDataPacket packet, double deltaTimeMicros) {
        timestampMicros = packet.timestampMicros + deltaTimeMicros;
        data = packet.data;
    }

    public final void write(DataOutputStream stream) throws IOException
    {
        // format:
        // - timestampMicros, double      (8)
        // - data count, int              (4)
        // - data, float * count          (count * 4)

        int n = data.length;
        stream.writeDouble(timestampMicros);
        stream.writeInt(n);
        for (int i = 0; i < n; i++)
            stream.writeFloat(data[i]);
    }

    public static TSDataPacket read(DataInputStream stream) throws IOException
    {
        double ts = stream.readDouble();
        int nData = stream.readInt();
        // A count over 128 is treated as a corrupt stream, and a negative count fails instead when
        // the array is allocated.
        if (nData> 128)
            throw new EOFException("Read bogus bad length of " + nData);
        float[] data = new float[nData];
        for (int i = 0; i < nData; i++) {
            data[i] = stream.readFloat();                
        }
        return new TSDataPacket(ts, data);
    }
}
