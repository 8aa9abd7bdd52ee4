/*
 * Describes a 45-byte variant of the V2 record. It registers the same three fields and narrows the
 * diagnostic-code mask to five bits. It binds four scan-tool features and the four injector
 * features; FEATURE_EVAP_ON is not registered in this constructor.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;

public class MiscToolsV4Record extends MiscToolsV2Record {
	@Override public boolean localCacheOK() { return false; }

	public MiscToolsV4Record(int id) {
		// Uses the V2 protected constructor, which registers nothing, so all fields are added
		// below.
		super(id, 45);
		
		addField(SCANTOOL_CTL_FIELD_NAME, new ZeroFlagBitMaskField(0x2f));
		// Mask 0x1f allows only bits 0x01 to 0x10, which covers the first five V2 diagnostic-code
		// constants.
		addField(DTC_ENABLE_FIELD_NAME, new BitMaskField(0x1f));
		addField(INJ_DISABLE_FIELD_NAME, new ZeroFlagBitMaskField(0x0f));
		
		// The scan-tool bindings start at the fuel pump bit; no evap binding is made here.
		addFeature(FEATURE_FUEL_PUMP_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_FUEL_PUMP_MASK));
		addFeature(FEATURE_FPS_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_FPS_MASK));
		addFeature(FEATURE_EGR_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_EGR_MASK));
		addFeature(FEATURE_BCS_ON, booleanAccessor(SCANTOOL_CTL_FIELD_NAME, SCANTOOL_BCS_MASK));
		
		addFeature(FEATURE_INJ1_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_1_MASK, true));
		addFeature(FEATURE_INJ2_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_2_MASK, true));
		addFeature(FEATURE_INJ3_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_3_MASK, true));
		addFeature(FEATURE_INJ4_OFF, booleanAccessor(INJ_DISABLE_FIELD_NAME, INJ_CYL_4_MASK, true));
	}
	
	@Override public String getDescription() { return "Miscellaneous tools (V4)"; }
}
