/*
 * Describes a 20-byte variant of the V2 record with the same fields, masks and feature bindings.
 * It reaches ConfigRecord through the protected constructors, which register nothing, so this
 * constructor registers everything again.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;

public class MiscToolsV3Record extends MiscToolsV2Record {
	@Override public boolean localCacheOK() { return false; }
	
	public MiscToolsV3Record(int id) {
		// The V2 protected constructor only sets the id and the 20-byte length, so every field
		// below is registered here.
		super(id, 20);
		
		// The field types and masks match V2: 0x2f for scan-tool bits, 0x7f for diagnostic codes,
		// 0x0f for injectors.
		addField(SCANTOOL_CTL_FIELD_NAME, new ZeroFlagBitMaskField(0x2f));
		addField(DTC_ENABLE_FIELD_NAME, new BitMaskField(0x7f));
		addField(INJ_DISABLE_FIELD_NAME, new ZeroFlagBitMaskField(0x0f));
		
		addFeature(FEATURE_EVAP_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_EVAP_MASK));
		addFeature(FEATURE_FUEL_PUMP_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_FUEL_PUMP_MASK));
		addFeature(FEATURE_FPS_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_FPS_MASK));
		addFeature(FEATURE_EGR_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_EGR_MASK));
		addFeature(FEATURE_BCS_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_BCS_MASK));
		
		// The injector features bind the same bits as V2, including the out-of-order cylinder 2
		// and 3 masks.
		addFeature(FEATURE_INJ1_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_1_MASK, true));
		addFeature(FEATURE_INJ2_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_2_MASK, true));
		addFeature(FEATURE_INJ3_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_3_MASK, true));
		addFeature(FEATURE_INJ4_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_4_MASK, true));
	}
	
	@Override public String getDescription() { return "Miscellaneous tools (V3)"; }
}
