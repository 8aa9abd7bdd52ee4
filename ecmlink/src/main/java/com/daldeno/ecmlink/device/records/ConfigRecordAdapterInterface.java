package com.daldeno.ecmlink.device.records;

/**
 * ConfigRecord Adapter.
 *
 * This interface is implemented by config record classes which
 * are capable of interpreting, describing, and creating instances of config records specific to a device or device set.
 */
public interface ConfigRecordAdapterInterface {
    /**
     * Get the record description for a given record ID.
     *
     * @param deviceID device id that record belongs to
     * @param recordID record id of the record
     *
     * @return null if this interface does not handle this record id, record description otherwise.
     */
    String getRecordDescription(int deviceID, int recordID);

    /**
     * Factory method to create a configuration record based on known information.
     *
     * @param deviceID device id that record belongs to
     * @param recordID record id of the record
     *
     * @return null if this interface does not handle this record id, ConfigRecord objects otherwise.
     */
    ConfigRecord createRecord(int deviceID, int recordID);
}
