/*
 * Keeps a fixed-length list of scaled values in a StrictArrayListModel, using the inherited
 * single-value conversion for every element and one raw byte per element. The field registers
 * itself as the model's primary listener: edits made directly to the list come back through
 * contentsChanged, which snaps each changed element to a representable value and then notifies
 * both the field's value listeners and the list's own listeners. Inserting or removing elements is
 * rejected, so the byte length stays equal to the list size given at construction.
 */
package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.model.StrictArrayListModel;
import com.jgoodies.binding.list.ObservableList;

import java.util.Arrays;
import java.util.Iterator;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A Field Description used to represent a list of unsigned or positive floating point values
 */
public class Float8ListField extends Float8Field implements ListDataListener {
    protected StrictArrayListModel storedValues;
    private static final Class parmTypesListDataEvent[] = {ListDataEvent.class};

    public Float8ListField (int nUsed) { this(1.0f, 0.0f, 255.0f, 0.0f, nUsed); }
    public Float8ListField(float sf, float minValue, float maxValue, float offsetValue, int nUsed) {
        super(sf, minValue, maxValue, offsetValue);

        // Starts with nUsed copies of minValue; this list size fixes getByteLength.
        storedValues = new StrictArrayListModel(nUsed, new Float(minValue), this);
    }

    public Object getValue() {
        return storedValues;
    }

    public Float get(int index) {
        return (Float)storedValues.get(index);
    }

    public void put(int index, Float value) {
        storedValues.set(index, value);
    }
    
    /**
     * Takes any ObservableList of Float whose length should not exceed the stored list's. A change
     * is fired when the stored contents changed or when any input element had to be adjusted, with
     * a null old value.
     */
    public void setValue(Object oldObject) {
        float[] rawValues = convertToFloatArray((ObservableList)oldObject);
        float[] oldValues = convertToFloatArray(storedValues);
        float[] checkedValues = checkValues(rawValues);
        setStoredValues(checkedValues);
        if (!Arrays.equals(oldValues, checkedValues)  || !Arrays.equals(rawValues, checkedValues))
            fireValueChange(null, storedValues);
    }

    public float[] checkValues(float[]value) { return convertFromRawValues(convertToRawValues(value)); }

    public void contentsChanged(ListDataEvent evt) {
        int index0 = evt.getIndex0();
        int index1 = evt.getIndex1();

        
        // Detaching the field as primary listener while rewriting elements keeps its own set calls
        // from being routed back here; finally restores it even if a conversion throws.
        storedValues.setPrimaryListener(null);
        try {
            for (int n=index0; n<=index1; n++) {
                // Round each changed value through its raw form to keep it within the field's range.
                float tv = checkValue(((Float)storedValues.get(n)).floatValue());
                
                storedValues.set(n, new Float(tv));
            }
        }finally {
            storedValues.setPrimaryListener(this);
        }
        
        fireValueChange(null, storedValues);
        
        // Listeners of the list are told about the changed range only after the values have been
        // corrected.
        storedValues._fireContentsChanged(index0, index1); 
    }

    /**
     * Size changes are refused because the raw layout depends on a fixed element count.
     */
    public void intervalAdded(ListDataEvent evt) {
        throw new IllegalStateException("Illegal change to ArrayListModel in a Float8ListField");
    }

    public void intervalRemoved(ListDataEvent evt) {
        throw new IllegalStateException("Illegal change to ArrayListModel in a Float8ListField");
    }

    protected int[] convertToRawValues(float[] floatValues) {
        int numValues = floatValues.length;
        int[] rawValues = new int[numValues];
        for (int n=0; n < numValues; n++)
            rawValues[n] = convertToRawValue(floatValues[n]);
        return rawValues;
    }

    protected float[] convertFromRawValues(int[] rawValues) {
        int numValues = rawValues.length;
        float[] floatValues = new float[numValues];
        for (int n=0; n < numValues; n++)
            floatValues[n] = convertFromRawValue(rawValues[n]);
        return floatValues;
    }

    /**
     * Only elements that differ are replaced, so equal entries are left untouched.
     */
    protected final void setStoredValues(float[] rawValues) {
        for (int n=0; n < rawValues.length; n++) {
            if (((Float)storedValues.get(n)).floatValue() != rawValues[n])
                storedValues.set(n, new Float(rawValues[n]));
        }
    }

    protected static final float[] convertToFloatArray(ObservableList values) {
        float[] fa = new float[values.getSize()];
        int nn = 0;
        for (Iterator it = values.iterator(); it.hasNext(); ) {
            fa[nn++] = ((Float) it.next()).floatValue();
        }
        return fa;
    }

    /**
     * Reads exactly as many bytes from offset as the list has elements, one raw byte each.
     */
    public void setFromBytes(int[] buf, int offset) {
        int []rawValues = new int[storedValues.getSize()];
        System.arraycopy(buf, offset, rawValues, 0, rawValues.length);
        setStoredValues(convertFromRawValues(rawValues));
    }

    public void putToBytes(int[] buf, int offset) {
        int []rawValues = convertToRawValues(convertToFloatArray(storedValues));
        System.arraycopy(rawValues, 0, buf, offset, rawValues.length);
    }

    public int getByteLength() {
        return storedValues.getSize();
    }

    public Object clone() {
        Float8ListField f8l = (Float8ListField) super.clone();
        f8l.dropChangeSupport();

        // The copy gets a new model built from this field's values with the copy as primary
        // listener, rather than sharing the original's model.
        f8l.storedValues = new StrictArrayListModel(this.storedValues, f8l);
        return f8l;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        int sz = storedValues.getSize();
        for (int n=0; n < sz; n++) {
            sb.append(storedValues.get(n).toString());
            if (n!=sz-1)
                sb.append(", ");
        }
        sb.append("}");
        return sb.toString();
    }

    public boolean equals(Object aField) {
        if (aField == this)
            return true;
        if ( !(aField instanceof Float8ListField) )
            return false;
        Float8ListField field = (Float8ListField) aField;
        return super.equals(aField) && field.storedValues.equals(this.storedValues);
    }
    
    /**
     * Hashes only the list, consistent with equals requiring equal lists.
     */
    public int hashCode() {
        return storedValues.hashCode();
    }
}
