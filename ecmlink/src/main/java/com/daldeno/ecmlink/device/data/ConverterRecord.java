package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.device.data.converter.Converter;
import com.daldeno.ecmlink.device.data.converter.PassThroughConverter;
import com.daldeno.ecmlink.util.BasicStrings;

/**
 * Declared converter: key, typed inputs, output type, converter instance, and an optional display
 * override.
 */
public class ConverterRecord {
	private final String key;
	private final String[] inputTypes;
	private final String outputType;
	private final Converter converter;
	private final DisplayRecord displayOverride;
	
	/** Key prefix for converters, used when wrapping raw location data
	 * as a pass-through converter.
	 */
	private static final String CONV_KEY_PREFIX = DataManager.getKeyPrefixForType(DataManager.TYPE_CONVERTER);
	
	/** Normal constructor
	 * Builds the record from a parsed data object and validates it.
	 */
	ConverterRecord(DataObject dataObj) {
		// Initialization of final fields
		key = dataObj.getNodeKey();
		//validate root id isn't _raw_ - it is a valid ending title though
		String[] components = BasicStrings.dotSplit(key);
		// Requires a key with at least three dot-separated parts; the third part may not start
		// with _raw_, a name reserved for wrapped locations.
		if (components[2].startsWith("_raw_")) {
			throw new IllegalArgumentException("Can't start converter name with _raw_");
		}
		// Parse/construct other complex params
		String inputDecl = dataObj.getString("input");
		if (inputDecl == null) {
			throw new IllegalArgumentException("Missing input type declaration");
		}
		// Input types are split on commas, trimmed and lower-cased, e.g. " Data.A, data.B" becomes
		// data.a and data.b.
		inputTypes = BasicStrings.lowerCaseAll(BasicStrings.trimAll(inputDecl.split(",")));
		// A missing output declaration fails here with NullPointerException, before
		// validateConstruct runs.
		outputType = dataObj.getString("output").toLowerCase();
		converter = Converter.constructConverter(dataObj);
		// Validate the correct number of inputs
	    int numBins = converter.getNumInputBins();
		// The converter's bin count must equal the number of declared inputs.
		if (numBins != inputTypes.length) {
			throw new IllegalArgumentException("Incorrect number of input paramaters, " + numBins + " needed, " 
					+ inputTypes.length + " provided.");
		}
	    // Process displayRecord overrides if there are any
	    String namePrefix = DataManager.getStringNameForType(DataManager.TYPE_DISPLAY) + ".";
        DisplayRecord dispOverride = new DisplayRecord(dataObj, namePrefix);
        // An empty display override is stored as null so hasDisplayRecordOverride reports false.
        if (!dispOverride.isEmpty()) {
        	displayOverride = dispOverride;
        } else {
        	displayOverride = null;
        }
        
        // self-validate in case we've been passed an invalid dataObject
        validateConstruct();
	}
	
	private void validateConstruct() {
		if (outputType == null) {
			throw new IllegalArgumentException("Missing output type");
		}
		if (inputTypes == null) {
			throw new IllegalArgumentException("Missing input type");
		}
		String typePrefix = DataManager.getStringNameForType(DataManager.TYPE_DATATYPE) + ".";
		if (!outputType.startsWith(typePrefix)) {
			throw new IllegalArgumentException("Invalid output type " + outputType);
		}
		int numInputs = inputTypes.length;
		// At most four inputs are accepted, and every input and the output must carry the datatype
		// prefix.
		if (numInputs > 4) {
			throw new IllegalArgumentException("Too many input types.  Max is 4");
		}
		for (int i = 0; i < numInputs; i++) {
			if (!inputTypes[i].startsWith(typePrefix)) {
				throw new IllegalArgumentException("Invalid input type " + inputTypes[i] + ". Must start with " + typePrefix);
			}
		}
	}
	
	/** Special constructor
	 * This is used to wrap up a record for the convenience of discovered Locations,
	 * so we can handle them as Converters of a sort, for cleaner display handling
	 * later on. 
	 * 
	 * @param dataType the dataType value of the data we're wrapping
	 */
	public ConverterRecord(String dataType) {
		// For data.dev.rpm this builds the key prefix plus dev._raw_rpm and output type
		// data.dev._raw_rpm.
		String[] keyParts = BasicStrings.dotSplit(dataType);
		String rawName = keyParts[1] + "." + "_raw_" + keyParts[2];
		key = CONV_KEY_PREFIX + rawName;
		inputTypes = new String[]{dataType};
		outputType = keyParts[0] + "." + rawName;
		// Converter that does nothing but pass the data through
		converter = PassThroughConverter.getInstance();
		displayOverride = null;
	}
	
	/************************/
	/********Accessors********/
	/************************/
	public String getKey() {
		return key;
	}
	
	/**
	 * @return the types
	 */
	public String[] getInputDataTypes() {
		return inputTypes;
	}
	
	/**
	 * @return the outputDataType
	 */
	public String getOutputDataType() {
		return outputType;
	}
	
	/**
	 * @return the converter
	 */
	public Converter getConverter() {
		return converter;
	}

	public boolean hasDisplayRecordOverride() {
		return displayOverride != null;
	}
	
	public DisplayRecord getDisplayRecordOverride() {
		return displayOverride;
	}
}
