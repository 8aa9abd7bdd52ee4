package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.Number2BooleanFilter;
import com.daldeno.ecmlink.util.model.Number2IntegerFilter;
import com.daldeno.ecmlink.util.model.Number2StringFilter;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.list.ObservableList;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * The BaseRecord class is the base class for representing a record of data
 * from an OBD data protocol interface.  A record in this definition relates
 * roughly to the <b>physical</b> layout of some number of bytes of raw data. 
 * There are some optional fields that can have a hardcoded name instead of
 * the typical index based addressing found in many OBD protocols.
 */
public abstract class BaseRecord implements RawValueInterface, Serializable {
	
	/**
	 * fieldNames and fields are parallel lists: index i of each describes the same field, in byte
	 * order.
	 */
	protected ArrayList fieldNames;
	protected ArrayList fields;
	protected Hashtable featureAccessors;
	
	protected final int deviceId;  // not temporal (can't change between instances of this class), so is final
    Object recordId;
	/**
	 * Sum of getByteLength over fields, updated only in addField; putToBytes and setFromBytes lay
	 * fields out in that same order.
	 */
	protected int byteCount;  // total byte length of all fields
    private static final Logger logger = Logger.getLogger(BaseRecord.class.getName());
	
	// Constructor
	protected BaseRecord(int deviceId, Object recordId) {
        super();
		this.featureAccessors = new Hashtable();
		this.deviceId = deviceId;
		this.recordId = recordId;
		fieldNames = new ArrayList();
		fields = new ArrayList();
	}
	
	// Initializer called by derived classes to set up the fields in this 
	// record.  This can be overridden by derived classes to add features
	protected void addField(String fieldName, BaseField field) {
		fieldNames.add(fieldName);
		fields.add(field);
		byteCount += field.getByteLength();
	}

	protected void addFeature(String key, FeatureAccessor fa) {
        featureAccessors.put(key, fa);
    }
	
	public boolean hasFeature(String name) {
		return featureAccessors.containsKey(name);
	}
	
	public final ValueModelPlug getFeaturePlug(String name) {
		if (! hasFeature(name)) return null;
		return _getFeaturePlug(name);
	}

	// Keep in mind that this would return a newly constructed object
	// each time it's called, so the plug should be stored in a temporary
	// variable for performance (especially with filters).
	public final ValueModelPlug _getFeaturePlug(String name) {
		Object val = featureAccessors.get(name);
		if (val == null || !(val instanceof FeatureAccessor)) return null;
		return ((FeatureAccessor) val).getFeaturePlug(this);
	}
	
	/**
	 * Write this record to an output stream.
	 * 
	 * @param stream The stream to write to.
	 * @exception IOException If an error occurs in the stream
	 */
	public abstract void write(DataOutputStream stream) throws IOException;
	
	/**
	 * Retrieves a named field value from this record.
	 * 
	 * @param fieldName The field to retrieve.
	 * @return The requested field.  Null if the field was not found.
	 */
	public BaseField getField(String fieldName) {
		int index = fieldNames.indexOf(fieldName);
		BaseField baseField = null;
		if (index != -1) {
			baseField = (BaseField) fields.get(index);
		}	
		return baseField;
	}

	public List getFieldNames() {
        return Collections.unmodifiableList(fieldNames);
    }
    
    public Object getRecordID() {
        return recordId;
    }
    
    /**
     * Compares by equals, so a String record id never matches an int id, and an Integer record id
     * never matches a String.
     */
    public boolean isRecordID(int id) {
        return recordId.equals(new Integer(id));
    }

    public boolean isRecordID(String id) {
        return recordId.equals(id);
    }

    public int getByteLength() {
        return byteCount;
    }

    /**
     * Each field writes at the running offset and then advances it by its own length, for example
     * fields of 1 and 2 bytes start at 0 and 1.
     */
    public void putToBytes(int[] byteHolder, int startingIndex) {
        Iterator it = fields.iterator();
        while (it.hasNext()) {
            RawValueInterface field = (RawValueInterface) it.next();
            field.putToBytes(byteHolder, startingIndex);
            startingIndex += field.getByteLength();
        }
    }

    public void setFromBytes(int[] byteHolder, int startingIndex) {
        Iterator it = fields.iterator();
        while (it.hasNext()) {
            RawValueInterface field = (RawValueInterface) it.next();
            field.setFromBytes(byteHolder, startingIndex);
            startingIndex += field.getByteLength();
        }
    }

    /**
     * Goes through the raw byte form, so the two records only need the same total length, not the
     * same field types.
     */
    public void copyRawDataFrom(BaseRecord otherRec) {
        // Copies the current values from otherRec to this
        // BaseRecord object.  This is generally used when
        // doing a read of a BaseRecord from a device.
        if (otherRec.getByteLength() != this.getByteLength()) {
            logger.warning("Internal error: copyRawDataFrom called for invalid " +
                           "record");
            return;
        }
        int[] rawData = new int[this.getByteLength()];
        otherRec.putToBytes(rawData, 0);
        this.setFromBytes(rawData, 0);
    }

    /**
     * Field objects are cloned one by one so the copy does not share values with this record;
     * featureAccessors stays shared.
     */
    public Object clone() {
    	BaseRecord copy = null;
    	try {
			copy = (BaseRecord) super.clone();
			copy.fieldNames = new ArrayList(fieldNames);
	    	copy.cloneFieldsFrom(fields);
		} catch (CloneNotSupportedException e) {
		}
		return copy;
	}

    /**
     * Equality takes in the record id, field names and field values but leaves out deviceId and
     * the accessors.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (! (o instanceof BaseRecord)) return false;

        BaseRecord other = (BaseRecord) o;

        if (other.getByteLength() != this.getByteLength()) return false;
        if (! other.getRecordID().equals(this.getRecordID())) return false;
        if (! other.fieldNames.equals(this.fieldNames)) return false;
        if (! other.fields.equals(this.fields)) return false;

        return true;
    }

    /**
     * Uses only the parts equals compares, so equal records hash alike.
     */
    public int hashCode() {
        int result = 0;
        result += getByteLength();  // since equals checks this above
        result += 31 * getRecordID().hashCode();
        result += 31 * fieldNames.hashCode();
        result += 31 * fields.hashCode();
        return result;
    }

    private void cloneFieldsFrom(ArrayList other) {
    	fields = new ArrayList(other.size());
    	Iterator it = other.iterator();
    	while (it.hasNext()) {
    		BaseField otherField = (BaseField) it.next();
    		fields.add(otherField.clone());
    	}
    }
    
    public String getDescription() {
    	return "record id " + recordId.toString();
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(this.getClass().getName());
        result.append("{recordId=");
        result.append(recordId.toString());
        result.append(",length=");
        result.append(Integer.toString(getByteLength()));
        result.append("} fields={");
        String fieldName;
        Object field;

        // Pairs each name with the field at the same index, which relies on the two lists staying
        // parallel.
        for (int i = 0, z = fieldNames.size(); i < z; i++) {
            fieldName = (String) fieldNames.get(i);
            field = fields.get(i);
            result.append(fieldName);
            result.append("=");
            result.append(field.toString());
            if (i != z - 1) result.append(", ");
        }
        result.append("}");

        return result.toString();
    }

    /**
     * Retrieves a named field whose value is a list model.
     * 
     * @param fieldName The field name to look up.
     * @return The field, or null if it was not found or its value is not an
     *         ObservableList.
     */
    public BaseField getListField(String fieldName) {
        int index = fieldNames.indexOf(fieldName);
        BaseField field = null;
        if (index != -1) {
            field = (BaseField) fields.get(index);
            if (! (field.getValue() instanceof ObservableList)) {
                field = null;
            }
        }

        return field;
    }
    
    public ListModelPlug numberListField(String fieldName) {
    	return new ListModelPlug(getListField(fieldName), null);
    }

    /**
     * Uses getField, unlike numberListField, so the value is not checked to be a list model.
     */
    public ListModelPlug numberListFieldAsString(String fieldName, int digitsPrecision) {
    	ArrayList list = new ArrayList();
    	list.add(new Number2StringFilter(digitsPrecision));
    	return new ListModelPlug(getField(fieldName), list);
    }

	/* Value Model methods */
    public ValueModelPlug numberFieldAsInteger(String fieldName) {
    	return numberFieldAsInteger(fieldName, 1);
    }

    public ValueModelPlug numberFieldAsInteger(String fieldName, int integerDivisor) {
    	ArrayList list = new ArrayList();
    	list.add(new Number2IntegerFilter(integerDivisor));
    	return new ValueModelPlug(getField(fieldName), list);
    }
    
    /**
     * Divides to an integer first, then formats with zero digits, for example 1234 with divisor 10
     * shows as "123".
     */
    public ValueModelPlug numberFieldAsIntegerString(String fieldName, int integerDivisor) {
    	ArrayList list = new ArrayList();
    	list.add(new Number2IntegerFilter(integerDivisor));
    	list.add(new Number2StringFilter(0));
    	return new ValueModelPlug(getField(fieldName), list);
    }

    public ValueModelPlug numberFieldAsString(String fieldName, int digits) {
    	ArrayList list = new ArrayList();
    	list.add(new Number2StringFilter(digits));
    	return new ValueModelPlug(getField(fieldName), list);
    }
    
    public ValueModelPlug numberFieldAsString(String fieldName) {
    	return numberFieldAsString(fieldName, 0);
    }

    public ValueModelPlug numberFieldAsBoolean(String fieldName, int andBitMask, boolean isNot) {
    	ArrayList list = new ArrayList();
    	list.add(new Number2BooleanFilter(andBitMask, isNot));
    	return new ValueModelPlug(getField(fieldName), list);
    }
    
    public ValueModelPlug numberFieldAsBoolean(String fieldName, int andBitMask) {
    	return numberFieldAsBoolean(fieldName, andBitMask, false);
    }
    
	protected FeatureAccessor booleanAccessor(String field, int mask) {
		return booleanAccessor(field, mask, false);
	}

	protected FeatureAccessor booleanAccessor(String field, final int mask, final boolean not) {
		return new BooleanAccessor(field, mask, not);
	}

	protected FeatureAccessor integerAccesor(String field) {
		return new IntegerAccessor(field);
	}

	protected FeatureAccessor integerAccesor(String field, int divisor) {
		return new IntegerAccessor(field, divisor);
	}

	protected FeatureAccessor stringAccesor(String field) {
		return new StringAccessor(field);
	}
	
	protected FeatureAccessor stringAccesor(String field, int precision) {
		return new StringAccessor(field, precision);
	}
	
	/**
	 * Each accessor keeps only the field name and formatting and builds a new plug against the
	 * record it is given.
	 */
	static final class StringAccessor implements FeatureAccessor {
		final String fieldName;
		final int precision;
		public StringAccessor(String field) {
			this(field, 0);
		}
		public StringAccessor(String field, int prec) {
			fieldName = field;
			precision = prec;
		}
		public ValueModelPlug getFeaturePlug(BaseRecord rec) {
			return rec.numberFieldAsString(fieldName, precision);
		}		
	}

	static final class IntegerAccessor implements FeatureAccessor {
		final String fieldName;
		final int divisibleBy;
		public IntegerAccessor(String field) {
			this(field, 1);
		}

		public IntegerAccessor(String field, int divisor) {
			fieldName = field;
			divisibleBy = divisor;
		}

		public ValueModelPlug getFeaturePlug(BaseRecord rec) {
			return rec.numberFieldAsInteger(fieldName, divisibleBy);
		}
	}

	static final class BooleanAccessor implements FeatureAccessor {
		final String fieldName;
		final int bitmask;
		final boolean invert;
		public BooleanAccessor(String field, int mask, boolean not) {
			fieldName = field;
			bitmask = mask;
			invert = not;
		}
		public ValueModelPlug getFeaturePlug(BaseRecord rec) {
			return rec.numberFieldAsBoolean(fieldName, bitmask, invert);
		}
	}
}
