/*
 * Describes a 5-byte configuration record with two bitmask fields: one holds scan-tool control
 * bits and one holds diagnostic-code enable bits. The public constructor registers both fields and
 * binds five feature keys to single scan-tool bits. The protected constructor only sets the id and
 * length, so subclasses register their own fields.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;

public class MiscToolsV1Record extends ConfigRecord {
	public static final String SCANTOOL_CTL_FIELD_NAME = "ScanToolCtlMod";
	public static final String DTC_ENABLE_FIELD_NAME = "DTCEnableBits";
	
	/**
	 * These five bits OR together to 0x2f, the mask given to the scan-tool field.
	 */
	public static final int SCANTOOL_EVAP_MASK = 0x01;
	public static final int SCANTOOL_FUEL_PUMP_MASK = 0x02;
	public static final int SCANTOOL_FPS_MASK = 0x04;
	public static final int SCANTOOL_EGR_MASK = 0x08;
	public static final int SCANTOOL_BCS_MASK = 0x20;
	
	public static final String FEATURE_EVAP_ON = "evapOn";
	public static final String FEATURE_FUEL_PUMP_ON = "fuelPumpOn";
	public static final String FEATURE_FPS_ON = "fpsOn";
	public static final String FEATURE_EGR_ON = "egrOn";
	public static final String FEATURE_BCS_ON = "bcsOn";
	
	/**
	 * The seven diagnostic-code bits OR together to 0x7f, matching the enable field's mask; no
	 * feature is bound to them here.
	 */
	public static final int DTC_EVAP_EGR_MDP_MASK = 0x01;
	public static final int DTC_CAT_O2_MASK = 0x02;
	public static final int DTC_MISFIRE_MASK = 0x04;
	public static final int DTC_FUEL_TRIM_MASK = 0x08;
	public static final int DTC_AT_TRANS_MASK = 0x10;
	public static final int DTC_CLOSED_LOOP_MASK = 0x20;
	public static final int DTC_IDLE_CONTROL_MASK = 0x40;
		
	public MiscToolsV1Record(int id) {
		super(id,5);
		
		// Mask 0x2f allows bits 0x01, 0x02, 0x04, 0x08 and 0x20 and excludes 0x10.
		addField(SCANTOOL_CTL_FIELD_NAME, new BitMaskField(0x2f));
		addField(DTC_ENABLE_FIELD_NAME, new BitMaskField(0x7f));
		
		addFeature(FEATURE_EVAP_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_EVAP_MASK));
		addFeature(FEATURE_FUEL_PUMP_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_FUEL_PUMP_MASK));
		addFeature(FEATURE_FPS_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_FPS_MASK));
		addFeature(FEATURE_EGR_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_EGR_MASK));
		addFeature(FEATURE_BCS_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_BCS_MASK));
	}
	
	/**
	 * Adds no fields or features, so any subclass that calls it must register all of them itself.
	 */
	protected MiscToolsV1Record(int id, int length) { super (id, length); }

	@Override public String getDescription() { return "Miscellaneous tools (V1)"; }	
}
