package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.util.ListUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/** This is the superclass for objects which contain a map of Record objects.
 * The purpose of this class is to provide default behavior for entities
 * which contain some number of records which may need to be exchanged back and forth
 * with devices and may need to be persisted.  The subclasses are expected to provide
 * the map that contains ID->Record mappings. */

public abstract class RecordSet {
    /** @associates <{java.lang.Integer}>, <{com.daldeno.ecmlink.device.records.BaseRecord}> */
    protected Map persistedRecordMap = new HashMap();
    /**
     * Working copy of the records, edited in memory; setPersistedMap replaces it with a deep clone
     * of the persisted map, so edits here never touch the persisted records until copied back.
     */
    protected Map volatileRecordMap = new HashMap();

    protected final int originalDeviceId;

    protected RecordSet(int _originalDeviceId) {
        originalDeviceId = _originalDeviceId;
    }

    public int getDeviceId() {
        return originalDeviceId;
    }


    /**
     *  Creates a RecordSet holding only the records with the given IDs.
     *
     *  @param   goodIDs  The record IDs to keep.
     */
    public abstract RecordSet createSubset(Object[] goodIDs);

    /** This writes the contents of a RecordSet to an output stream.
     *
     *  @param  _output   A DataOutputStream to write this record and all child data to.
     */
    public abstract void write(DataOutputStream _output) throws IOException;

    public boolean isEmpty() {
        return persistedRecordMap.isEmpty();
    }

    /** This is a hook for setting all the record fields. */
    public void setPersistedMap(Map map) {
        persistedRecordMap = map;
        // Clone rather than share, so the two maps never hold the same record objects.
        volatileRecordMap = cloneRecordMap(persistedRecordMap);
    }

    /** This deep-clones the map of Records! */
    public static Map cloneRecordMap(Map _inputMap) {
        return cloneRecordMap(_inputMap, null);
    }


    /**
     * A null ID array copies every record; otherwise only records whose ID is in the array are
     * cloned. Keys in the result are the records' own IDs, not the input map's keys.
     */
    protected static Map cloneRecordMap(Map _inputMap,  Object[] _copyRecordIDs) {
        HashMap cloneMap = new HashMap();

        for (Iterator i = _inputMap.values().iterator(); i.hasNext(); ) {
            BaseRecord r = (BaseRecord) i.next();
            if (_copyRecordIDs != null && !ListUtil.contains(_copyRecordIDs, r.getRecordID())) continue;

            BaseRecord clone = (BaseRecord)r.clone();
            cloneMap.put(r.getRecordID(), clone);

        }

        return cloneMap;
    }


    /**
     * Records whose ID is not already in the persisted map are skipped with a warning; the
     * persisted map never gains new IDs this way.
     */
    public void copyVolatileToPersistent() {
        Iterator iter = volatileRecordMap.values().iterator();
        while (iter.hasNext()) {
            updatePersistedRecord(((BaseRecord) iter.next()));
        }
    }

    public Map getVolatileRecordMap() {
        return volatileRecordMap;
    }

    public Map getPersistentRecordMap() {
        return persistedRecordMap;
    }

    /** This clones the record map, so manipulation of the returned map will not be reflected in the underlying data. */
    public Map getPersistentRecordMapCopy() {
        return cloneRecordMap(persistedRecordMap);
    }

    public static boolean containsRecordId(int _id, Map _recordMap) {
        return containsRecordId(new Integer(_id), _recordMap);
    }

    public static boolean containsRecordId(Integer _id, Map _recordMap) {
        return _recordMap.containsKey(_id);
    }

    public static boolean containsAnyRecordId(int[] _ids, Map _recordMap) {
        for (int x = 0; x < _ids.length; x++) {
            if (containsRecordId(_ids[x], _recordMap)) return true;
        }

        return false;
    }

    public static BaseRecord getRecord(int _id, Map _recordMap) {
        return getRecord(new Integer(_id), _recordMap);
    }

    public static BaseRecord getRecord(Object _id, Map _recordMap) {
        return (BaseRecord) _recordMap.get(_id);
    }

    /**
     * Returns the first ID in array order that is present, or null if none is, including for an
     * empty array.
     */
    public static BaseRecord getRecord(int[] _orIds, Map _recordMap) {
        for (int x = 0; x < _orIds.length; x++) {
            BaseRecord result = getRecord(_orIds[x], _recordMap);
            if (result != null) return result;
        }

        return null;
    }


    /**
     * Format is a record count followed by each record in the map's iteration order; readRecordMap
     * expects the same count-first layout.
     */
    protected static void writeRecordMap(DataOutputStream _output, Map _map) throws IOException {
        _output.writeInt(_map.size());
        for (Iterator i = _map.values().iterator(); i.hasNext();) {
            BaseRecord r = (BaseRecord) i.next();
            r.write(_output);
        }
    }

    /**
     *  RecordReader
     *
     *  This interface allows us to read a list of records from the input stream without having to handle
     *  how each new record is created.
     *
     */
    protected interface RecordReader {
        public BaseRecord read(DataInputStream _input) throws IOException;
    }

    /**
     * A TreeMap keeps the result sorted by record ID. A null from the reader still consumes one
     * count slot, so the map may hold fewer entries than the stored count, and a repeated ID keeps
     * the last record read.
     */
    protected static Map readRecordMap(DataInputStream _input, RecordReader _recordFactory) throws IOException {
        Map result = null;

        result =  new TreeMap();
        int recordCount = _input.readInt();

        for (int x = 0; x < recordCount; x++) {
            BaseRecord r = _recordFactory.read(_input);
            if (r == null) continue;

            result.put(r.getRecordID(), r);
        }

        return result;
    }


    public synchronized BaseRecord getVolatileRecord(int _id) {
        return getRecord(_id,  volatileRecordMap);
    }

    public synchronized BaseRecord getVolatileRecord(Object _id) {
        return getRecord(_id,  volatileRecordMap);
    }

    public synchronized BaseRecord getPersistedRecord(Object _id) {
            return getRecord(_id, persistedRecordMap);
    }

    public synchronized BaseRecord getPersistedRecord(int _id) {
        return getPersistedRecord(new Integer(_id));
    }

    public synchronized BaseRecord getVolatileRecord(int[] _orIds) {
        return getRecord(_orIds, volatileRecordMap);
    }

    public synchronized BaseRecord getVolatileRecord(Object[] _orIds) {
        for (int x = 0; x < _orIds.length; x++) {
            BaseRecord result = getRecord(_orIds[x], volatileRecordMap);
            if (result != null) return result;
        }

        return null;
    }

    /**
     * Copies raw data into the existing record object rather than replacing it, so references to
     * that record held elsewhere see the new values.
     */
    public synchronized void updatePersistedRecord(BaseRecord newRecord) {
        BaseRecord target = (BaseRecord)persistedRecordMap.get(newRecord.getRecordID());
        if (target == null) {
            logger.warning("updatePersistedRecord called for unsupported record ID "+newRecord.getRecordID());
            return;
        }
        target.copyRawDataFrom(newRecord);
    }

    public synchronized void updateVolatileRecord(BaseRecord newRecord) {
        BaseRecord target = (BaseRecord)volatileRecordMap.get(newRecord.getRecordID());
        if (target == null) {
            logger.warning("updateVolatileRecord called for unsupported record ID "+newRecord.getRecordID());
            return;
        }
        target.copyRawDataFrom(newRecord);
    }



    private static final Logger logger = Logger.getLogger(RecordSet.class.getName());

}



// end of class
