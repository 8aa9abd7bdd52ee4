/*
 * Extends the scan-tool record to 17 bytes and adds an injector-disable field with one bit per
 * cylinder. The scan-tool field and the injector field use ZeroFlagBitMaskField, while the
 * diagnostic-code field stays a plain BitMaskField. It calls the parent's protected constructor,
 * which registers nothing, so this constructor adds all three fields and all nine features itself.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;

public class MiscToolsV2Record extends MiscToolsV1Record {

	public static final String INJ_DISABLE_FIELD_NAME = "InjMaskMod";
	
	/**
	 * Diagnostic-code bit values for this version; they reuse bits 0x01 to 0x20, which V1 assigns
	 * to other codes.
	 */
	public static final int DTC_EGR__MASK = 0x01;
	public static final int DTC_O2_MASK = 0x02;
	public static final int DTC_TPS_MASK = 0x04;
	public static final int DTC_VSS_MASK = 0x08;
	public static final int DTC_KNOCK_MASK = 0x10;
	public static final int DTC_FUEL_PUMP_MASK = 0x20;
	
	/**
	 * The bits are not in cylinder order: cylinder 2 is 0x08 and cylinder 3 is 0x02. Together they
	 * fill the 0x0f field mask.
	 */
	public static final int INJ_CYL_1_MASK = 0x01;
	public static final int INJ_CYL_2_MASK = 0x08;
	public static final int INJ_CYL_3_MASK = 0x02;
	public static final int INJ_CYL_4_MASK = 0x04;

	public static final String FEATURE_INJ1_OFF = "inj1Off";
	public static final String FEATURE_INJ2_OFF = "inj2Off";
	public static final String FEATURE_INJ3_OFF = "inj3Off";
	public static final String FEATURE_INJ4_OFF = "inj4Off";
	
	/**
	 * Overrides the inherited answer so that this record always reports false.
	 */
	@Override public boolean localCacheOK() { return false; }
	
	/**
	 * Passes the length through and registers nothing, for subclasses with longer layouts.
	 */
	protected MiscToolsV2Record(int id, int length) { super (id, length); }
	
	public MiscToolsV2Record(int id) {
		// Calls the V1 protected constructor, so nothing from the V1 public constructor is
		// registered.
		super(id, 17);
		
		addField(SCANTOOL_CTL_FIELD_NAME, new ZeroFlagBitMaskField(0x2f));
		addField(DTC_ENABLE_FIELD_NAME, new BitMaskField(0x7f));
		addField(INJ_DISABLE_FIELD_NAME, new ZeroFlagBitMaskField(0x0f));
		
		addFeature(FEATURE_EVAP_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_EVAP_MASK));
		addFeature(FEATURE_FUEL_PUMP_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_FUEL_PUMP_MASK));
		addFeature(FEATURE_FPS_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_FPS_MASK));
		addFeature(FEATURE_EGR_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_EGR_MASK));
		addFeature(FEATURE_BCS_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_BCS_MASK));

		// Unlike the scan-tool features, these accessors pass a third argument of true.
		addFeature(FEATURE_INJ1_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_1_MASK, true));
		addFeature(FEATURE_INJ2_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_2_MASK, true));
		addFeature(FEATURE_INJ3_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_3_MASK, true));
		addFeature(FEATURE_INJ4_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_4_MASK, true));
	}
	
	@Override public String getDescription() { return "Miscellaneous tools (V2)"; }
}
