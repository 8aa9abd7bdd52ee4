/*
 * Describes a 24-byte narrowband simulation configuration with three voltage fields, a startup
 * time field and a control byte. One feature key reads the single enable bit of the control byte.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;

public class NBO2SimV1Record extends ConfigRecord {

	public static final String SWITCH_POINT_VOLTS_FIELD_NAME = "SwitchPointVolts";
	public static final String STARTUP_SECONDS_FIELD_NAME = "StartupSeconds";
	public static final String STARTUP_VOLTS_FIELD_NAME = "StartupVolts";
	public static final String STARTUP_WINDOW_VOLTS_FIELD_NAME = "StartupWindowVolts";
	public static final String NBO2SIM_CONTROL_FIELD_NAME = "NBO2SimCtl";
	
	public static final int NBO2SIM_ENABLE_MASK = 0x80;

	public static final String FEATURE_NBO2SIM_ENABLE = "nbo2Sim";
	
	public NBO2SimV1Record(int id) {
		super(id,24);
		
		// Each raw count is 1/51 V, so 255 counts give exactly 5.0 V, the maximum.
		addField(SWITCH_POINT_VOLTS_FIELD_NAME, new Float8Field(1 / 51f, 0.0f, 5.0f, 0.0f));
		// Each count is half a second, so 255 counts give 127.5 s.
		addField(STARTUP_SECONDS_FIELD_NAME, new Float8Field(0.5f, 0.0f, 127.5f, 0.0f));
		addField(STARTUP_VOLTS_FIELD_NAME, new Float8Field(1 / 51f, 0.0f, 5.0f, 0.0f));
		addField(STARTUP_WINDOW_VOLTS_FIELD_NAME, new Float8Field(1 / 51f, 0.0f, 5.0f, 0.0f));
		// Only bit 0x80 is allowed, which is the same bit the enable feature reads.
		addField(NBO2SIM_CONTROL_FIELD_NAME, new BitMaskField(0x80));
		
		addFeature(FEATURE_NBO2SIM_ENABLE, booleanAccessor(NBO2SIM_CONTROL_FIELD_NAME, NBO2SIM_ENABLE_MASK));
	}
	
	@Override public String getDescription() { return "Narrowband Sim (V1)"; }
}
