package com.daldeno.ecmlink.device.records;

/**
 * Raw byte access for fields within records.
 */
public interface RawValueInterface extends Cloneable {
    /**
     * Set the data value given a 'setRecordData' block from the device.
     *
     * @param rec record from which the value is parsed.
     * @param offset offset into the byte array at which the info for this field starts.
     */
    public abstract void setFromBytes(int[] rec, int offset);

    /**
     * Put record values to a 'setRecordData' block to send to the device.
     *
     * @param rec record into which the value is inserted.
     * @param offset offset into the byte array at which the info for this field starts.
     */
    public abstract void putToBytes(int[] rec, int offset);

    /**
     * Get the number of bytes this field uses in a data block.
     *
     * @return number of bytes used.
     */
    public abstract int getByteLength();
}
