package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.device.data.converter.Converter;

import java.util.List;

/**
 * A chain node that feeds one or more input entries through a converter; each instance gets its
 * own converter copy so per-chain state is not shared.
 */
class ConverterChainEntry extends DisplayChainEntry {
	private final ConverterRecord converterRecord;
	private final Converter converter;
	private final DisplayChainEntry[] inputEntries;
	
	ConverterChainEntry(ConverterRecord convRecord, DisplayChainEntry[] inputs, boolean origInstance) {
		super("typeConverter");
		converterRecord = convRecord;
		converter = converterRecord.getConverter().createCopy();
		// Only the original instance deep-copies its inputs, re-parenting each copy to this entry
		// at its input slot; otherwise the given array is used as is.
		if (origInstance) {
			// Do a deep copy of all input entries.
			DisplayChainEntry[] newInputs = new DisplayChainEntry[inputs.length];
			for (int i = 0; i < newInputs.length; i++) {
				newInputs[i] = inputs[i].createCopy(this, i);
			}
			inputEntries = newInputs;
		} else {
			inputEntries = inputs;
		}
	}
	
	/** CopyConstructor
	 * This should only be called via createCopy()
	 * 
	 * @param source
	 */
	private ConverterChainEntry(ConverterChainEntry source, ConverterChainEntry entry, int bin) {
		super("typeConverter", entry, bin);
		converterRecord = source.converterRecord;
		// The converter is copied again rather than shared with the source entry, so copies keep
		// separate state.
		converter = converterRecord.getConverter().createCopy();
		int numInputs = source.inputEntries.length;
		inputEntries = new DisplayChainEntry[numInputs];
		for (int i = 0; i < numInputs; i++) {
			// Each copied input is bound to this new entry and to slot i, matching its position in
			// the array.
			inputEntries[i] = source.inputEntries[i].createCopy(this, i);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.daldeno.ecmlink.device.data.DisplayChainEntry#getDescriptor()
	 */
	@Override
	String getDescriptor() {
		return getDescriptor(false);
	}
	
	/**
	 * @see com.daldeno.ecmlink.device.data.DisplayChainEntry#getKeyDescriptor()
	 */
	@Override
	String getKeyDescriptor() {
		return getDescriptor(true);
	}
	
	/**
	 * @see com.daldeno.ecmlink.device.data.DisplayChainEntry#getLocalKey()
	 */
	@Override
	String getLocalKey() {
		return converterRecord.getKey();
	}

	/**
	 * @see com.daldeno.ecmlink.device.data.DisplayChainEntry#applyOverrides(com.daldeno.ecmlink.device.data.DisplayChainDesc)
	 */
	@Override
	void applyOverrides(DisplayChainDesc desc) {
		// Apply the display changes for this particular converter.
		desc.applyOverrides(converterRecord.getDisplayRecordOverride());

		// With a single input, that input's overrides also apply to this converter.
		if (inputEntries.length == 1) {
			inputEntries[0].applyOverrides(desc);
		}
		converter.applyOverrides(desc);
	}

	/**
	 * @see com.daldeno.ecmlink.device.data.DisplayChainEntry#addEditPrefsSections(java.util.List, com.daldeno.ecmlink.device.data.DataPreferences)
	 */
	@Override
	void addEditPrefsSections(List sections, DataPreferences prefs) {
		for (int i = 0; i < inputEntries.length; i++) {
			inputEntries[i].addEditPrefsSections(sections, prefs);
		}
		converter.addEditPrefsSections(sections, prefs);
	}
	
	private String getDescriptor(boolean asKey) {
    	// Produces e.g. key(a,b) for two inputs, and key() when there are no inputs.
    	StringBuffer buf = new StringBuffer(converterRecord.getKey());
    	buf.append('(');
    	int numInputs = inputEntries.length;
    	for (int i=0; i < numInputs; i++) {
    		buf.append(asKey ? inputEntries[i].getKeyDescriptor() 
    				         : inputEntries[i].getDescriptor());
    		if (i < numInputs-1) {buf.append(',');}
    	}
    	buf.append(')');
    	return buf.toString();
	}
	
	@Override
	String getOutputDataType() {
		return converterRecord.getOutputDataType();
	}

	/* (non-Javadoc)
	 * @see com.daldeno.ecmlink.device.data.DisplayChainEntry#createCopy(com.daldeno.ecmlink.device.data.ConverterChainEntry, int)
	 */
	@Override
	DisplayChainEntry createCopy(ConverterChainEntry entry, int bin) {
		return new ConverterChainEntry(this, entry, bin);	
	}
	
	/** Runtime validation routine.
	 * Verifies that the inputs match the declared input types, recursing into
	 * nested converter entries.
	 * @return true if this chain was properly constructed
	 */
    boolean hasValidInputs() {
        String[] inputTypes = converterRecord.getInputDataTypes();
        int numInputs = inputEntries.length;
        // The input count must equal the declared input types, then each input's output type must
        // match its slot's type.
        if (numInputs != inputTypes.length) {
            return false;
        }
        for (int i=0; i < numInputs; i++) {
            if (!inputEntries[i].getOutputDataType().equals(inputTypes[i])) {
                return false;
            }
            if (inputEntries[i] instanceof ConverterChainEntry) {
                ConverterChainEntry cEntry = (ConverterChainEntry) inputEntries[i];
                if (!cEntry.hasValidInputs()) {
                    return false;
                }
            }
        }
        return true;
    }
    
	/**
	 * Feeds the data to the converter and passes the result on to the next entry,
	 * unless the converter returned Float.MIN_VALUE to halt the chain.
	 */
	final float processData(double data, float lastValue, int bin) {
		float retValue = converter.receiveInput(data, lastValue, bin);
		// Float.MIN_VALUE is a halt signal: the value is returned without reaching the next entry.
		if (nextEntry != null && retValue != Float.MIN_VALUE) {
			return nextEntry.processData(data, retValue, nextEntryBin);
		} else {
			return retValue;
		}
	}
	
	/**
	 * @return true if this entry or any nested converter entry uses the given record
	 */
	boolean contains(ConverterRecord rec) {
		if (converterRecord == rec) {
			return true;
		} else {
			int numInputs = inputEntries.length;
			for (int i = 0; i < numInputs; i++) {
				DisplayChainEntry entry = inputEntries[i];
				// Type tags are compared by reference, which relies on the literal constants being
				// passed through unchanged.
				if (entry.getType() == "typeConverter") {
					ConverterChainEntry cEntry = (ConverterChainEntry) entry;
					if (cEntry.contains(rec)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * addEntries()
	 * Add entries from both my own input array, and nested entry arrays
	 * 
	 * @param allEntries List of entries, may be empty
	 * @param locEntries List of location entries, may be empty
	 */
	void addEntries(List allEntries, List locEntries) {
		for (int i = 0; i < inputEntries.length; i++) {
			DisplayChainEntry entry = inputEntries[i];
			allEntries.add(entry);
			if (entry.getType() == "typeLocation") {
				locEntries.add(entry);
			} else {
				// Every input that is not a location is cast as a converter entry, so another
				// entry type here would throw ClassCastException.
				ConverterChainEntry cEntry = (ConverterChainEntry) entry;
				cEntry.addEntries(allEntries, locEntries);
			}
		}		
	}

	/**
	 * @see com.daldeno.ecmlink.device.data.DisplayChainEntry#loopReset(com.daldeno.ecmlink.device.data.DataPreferences)
	 */
	@Override
	void loopReset(DataPreferences prefs) {
		// The converter is reset before its inputs.
		converter.loopReset(prefs);
		for (int i = 0; i < inputEntries.length; i++) {
			inputEntries[i].loopReset(prefs);
		}
	}
}
