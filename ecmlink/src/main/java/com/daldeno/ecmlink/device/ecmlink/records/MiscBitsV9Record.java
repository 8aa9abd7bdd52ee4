/*
 * Describes one 44-byte configuration record whose bytes hold four flag bytes, each paired with a
 * mask byte, plus lock values, input selectors, MAP scaling and limits. The constructor registers
 * every field by name and then binds feature keys to bits of the flag bytes, or to whole selector
 * fields. hasFeature is separate from those accessors: it tests the paired mask bytes, so a
 * feature can be reported as available whatever its current flag value is. The MAP scale and
 * offset code tables are shared with MiscBitsV7Record by delegation.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.SignedInt8Field;

public class MiscBitsV9Record extends ConfigRecord {
	/**
	 * Each flag field has a paired mask field; hasFeature reads the masks, while the feature
	 * accessors read the flag fields.
	 */
	public static final String MISCBITS1_FIELD_NAME = "MiscBits1";
	public static final String MISCBITS1_MASK_FIELD_NAME = "MiscBits1Mask";
	public static final String MISCBITS2_FIELD_NAME = "MiscBits2";
	public static final String MISCBITS2_MASK_FIELD_NAME = "MiscBits2Mask";
	public static final String MISCBITS3_FIELD_NAME = "MiscBits3";
	public static final String MISCBITS3_MASK_FIELD_NAME = "MiscBits3Mask";
	public static final String MISCBITS4_FIELD_NAME = "MiscBits4";
	public static final String MISCBITS4_MASK_FIELD_NAME = "MiscBits4Mask";
	
	/**
	 * Bit values inside MiscBits1 and MiscBits1Mask; the same constant tests either byte.
	 */
	public static final int MB1_CAS_INVERSION_ON = 0x80;
	public static final int MB1_SHIFT_RPM_CTL = 0x40;
	public static final int MB1_TIMING_CHECK_CTL = 0x20;
	public static final int MB1_DIAG_PIN_CTL = 0x10;
	public static final int MB1_LOCK_COMM = 0x04;
	/**
	 * This constant covers two bits, so a test with it is true when either bit is set.
	 */
	public static final int MB1_FAN_CONTROL_FANS_ON = 0x03;

	/**
	 * All eight bits of MiscBits2 and its mask are named here.
	 */
	public static final int MB2_FORCE_OPENLOOP = 0x80;
	public static final int MB2_INVERT_CLUTCH = 0x40;
	public static final int MB2_LOCK_IAT_BARO = 0x20;
	public static final int MB2_LOCK_MDP = 0x10;
	public static final int MB2_LOCK_REARO2 = 0x08;
	public static final int MB2_LOCK_FRONTO2 = 0x04;
	public static final int MB2_LOCK_EGRT = 0x02;
	public static final int MB2_LOCK_COOLANT = 0x01;

	/**
	 * Bits inside MiscBits3 and MiscBits3Mask.
	 */
	public static final int MB3_LOAD_LIMIT = 0x20;
	public static final int MB3_NO_SD_MAFCOMP = 0x10;
	public static final int MB3_NO_SD_SMOOTHING = 0x08;
	public static final int MB3_WB_SELECT_ENABLE = 0x04;
	public static final int MB3_MAP_SELECT_ENABLE = 0x02;
	public static final int MB3_HOT_START_FUEL = 0x01;
	
	public static final String LOCK_IATVAL_FIELD_NAME = "LockIATVal";	
	public static final String LOCK_BARO_FIELD_NAME = "LockBaroVal";
	public static final String LOCK_FRONTO2_FIELD_NAME = "LockFrontO2Val";
	public static final String LOCK_COOLANT_FIELD_NAME = "LockCoolantVal";
	public static final String LOCK_EGRT_FIELD_NAME = "LockEGRTVal";
	public static final String LOCK_MDP_FIELD_NAME = "LockMDPVal";
	public static final String LOCK_REARO2_FIELD_NAME = "LockRearO2Val";
	public static final String INTAKE_TEMP_INPUTX_FIELD_NAME = "IntakeTempInputX";
	public static final String MAP_INPUTX_FIELD_NAME = "MAPInputX";
	public static final String WB_INPUTX_FIELD_NAME = "WBInputX";
	/**
	 * Selector codes 0 to 11 stored in the InputX fields, whose fields are built with the range 0
	 * to INPUT_X_MAX_VALUE.
	 */
	public static final int INPUT_X_UNDEFINED = 0;
	public static final int INPUT_X_INTAKE_TEMP = 1;
	public static final int INPUT_X_BARO = 2;
	public static final int INPUT_X_FRONTO2 = 3;
	public static final int INPUT_X_COOLANT = 4;
	public static final int INPUT_X_REARO2 = 5;
	public static final int INPUT_X_MDP = 6;
	public static final int INPUT_X_EGR_TEMP = 7;
	public static final int INPUT_X_MUX0 = 8;
	public static final int INPUT_X_MUX1 = 9;
	public static final int INPUT_X_MUX2 = 10;
	public static final int INPUT_X_MUX3 = 11;
	public static final int INPUT_X_MAX_VALUE = 11;
	public static final String RESERVED3_FIELD_NAME = "reserved3";
	public static final String RESERVED4_FIELD_NAME = "reserved4";
	public static final String RESERVED5_FIELD_NAME = "reserved5";
	public static final String RESERVED6_FIELD_NAME = "reserved6";
	public static final String RESERVED7_FIELD_NAME = "reserved7";
	public static final String RESERVED8_FIELD_NAME = "reserved8";
	public static final String MAPSELECT_FIELD_NAME = "MAPSelect";
	public static final String MAPSCALE_FIELD_NAME = "MAPScale";
	public static final String MAPOFFSET_FIELD_NAME = "MAPOffset";
	public static final int MAPSELECT_NONE = 0;
	public static final String LOAD_LIMIT_FIELD_NAME = "LoadLimit";
	public static final String MAPADJ_LIMIT_FIELD_NAME = "MAPAdjLimit";
	
	/**
	 * Delegates to MiscBitsV7Record, so V7 and V9 records decode MAP scale codes identically.
	 */
	public static Float getMAPScaleValue(int code) {
		return MiscBitsV7Record.getMAPScaleValue(code);
	}

	/**
	 * Delegates to MiscBitsV7Record, so both record versions share one offset table.
	 */
	public static Float getMAPOffsetValue(int code) {
		return MiscBitsV7Record.getMAPOffsetValue(code);
	}

	/**
	 * hasFeature compares keys by reference, so callers must pass these constants, or identical
	 * literals, which Java interns to the same object.
	 */
	public static final String FEATURE_SHIFT_RPM_CTL = "shiftRPMCtl";
	public static final String FEATURE_TIMING_CHECK_CTL = "timingCheckCtl";
	public static final String FEATURE_DIAG_PIN_CTL = "diagPinCtl";
	public static final String FEATURE_FREEZE_CTL = "freezeCtl";
	public static final String FEATURE_CAS_INVERT = "casInvert";
	public static final String FEATURE_FAN_CTL = "fanCtl";
	public static final String FEATURE_LOCK_COMM = "lockComm";
	public static final String FEATURE_FORCE_OPENLOOP = "forceOpenloop";
	public static final String FEATURE_INVERT_CLUTCH = "invertClutch";
	public static final String FEATURE_LOCK_IAT_BARO = "lockIATBaro";
	public static final String FEATURE_LOCK_MDP = "lockMDP";
	public static final String FEATURE_LOCK_REARO2 = "lockRearO2";
	public static final String FEATURE_LOCK_FRONTO2 = "lockFrontO2";
	public static final String FEATURE_LOCK_COOLANT = "lockCoolant";
	public static final String FEATURE_LOCK_EGRT = "lockEGRT";
	public static final String FEATURE_NO_SD_MAFCOMP = "noSDMAFComp";
	public static final String FEATURE_NO_SD_SMOOTHING = "noSDSmoothing";
	public static final String FEATURE_HOT_START_FUEL = "hotStartFuel";
	public static final String FEATURE_MAP_INPUTX = "mapInputX";
	public static final String FEATURE_WB_INPUTX = "wbInputX";
	public static final String FEATURE_MAPSELECT = "mapSelectFeature";
	
	/**
	 * Overrides the inherited answer so that this record always reports false.
	 */
	@Override public boolean localCacheOK() { return false; }
	
	/**
	 * Returns false when the superclass rejects the key; otherwise it maps the key to one mask bit
	 * and reports whether that bit is set. Keys that match no branch return true.
	 */
	@Override public boolean hasFeature(String feature) {
		if (!super.hasFeature(feature))
			return false;
		
		// Only the first three mask bytes are read; no key here depends on MiscBits4Mask.
		int mb1Mask = getIntField(MISCBITS1_MASK_FIELD_NAME);
		int mb2Mask = getIntField(MISCBITS2_MASK_FIELD_NAME);
		int mb3Mask = getIntField(MISCBITS3_MASK_FIELD_NAME);
		
		// This uses ==, not equals, so a string that is equal but is a different object skips
		// every branch and reaches the final return of true.
		if (feature == FEATURE_SHIFT_RPM_CTL)
			return (mb1Mask & MB1_SHIFT_RPM_CTL) != 0;

		if (feature == FEATURE_TIMING_CHECK_CTL)
			return (mb1Mask & MB1_TIMING_CHECK_CTL) != 0;

		if (feature == FEATURE_DIAG_PIN_CTL)
			return (mb1Mask & MB1_DIAG_PIN_CTL) != 0;

		/*
		 * NOTE: freeze control has no mask bit to check here, so it
		 *       falls through to the default below.
		 */
		
		if (feature == FEATURE_CAS_INVERT)
			return (mb1Mask & MB1_CAS_INVERSION_ON) != 0;
		
		// Example: a mask of 0x02 gives 0x02 & 0x03 = 0x02, so fan control counts as available.
		if (feature == FEATURE_FAN_CTL)
			return (mb1Mask & MB1_FAN_CONTROL_FANS_ON) != 0;
		
		if (feature == FEATURE_LOCK_COMM)
			return (mb1Mask & MB1_LOCK_COMM) != 0;
		
		if (feature == FEATURE_FORCE_OPENLOOP)
			return (mb2Mask & MB2_FORCE_OPENLOOP) != 0;
		
		if (feature == FEATURE_INVERT_CLUTCH)
			return (mb2Mask & MB2_INVERT_CLUTCH) != 0;
		
		if (feature == FEATURE_LOCK_EGRT)
			return (mb2Mask & MB2_LOCK_EGRT) != 0;
		
		if (feature == FEATURE_LOCK_IAT_BARO)
			return (mb2Mask & MB2_LOCK_IAT_BARO) != 0;
		
		if (feature == FEATURE_LOCK_FRONTO2)
			return (mb2Mask & MB2_LOCK_FRONTO2) != 0;
		
		if (feature == FEATURE_LOCK_COOLANT)
			return (mb2Mask & MB2_LOCK_COOLANT) != 0;
		
		if (feature == FEATURE_LOCK_MDP)
			return (mb2Mask & MB2_LOCK_MDP) != 0;
		
		if (feature == FEATURE_LOCK_REARO2)
			return (mb2Mask & MB2_LOCK_REARO2) != 0;
		
		if (feature == FEATURE_NO_SD_MAFCOMP)
			return (mb3Mask & MB3_NO_SD_MAFCOMP) != 0;
		
		if (feature == FEATURE_NO_SD_SMOOTHING)
			return (mb3Mask & MB3_NO_SD_SMOOTHING) != 0;
		
		if (feature == FEATURE_HOT_START_FUEL)
			return (mb3Mask & MB3_HOT_START_FUEL) != 0;

		// This key and FEATURE_MAPSELECT test the same mask bit, so they are always available
		// together.
		if (feature == FEATURE_MAP_INPUTX)
			return (mb3Mask & MB3_MAP_SELECT_ENABLE) != 0;

		if (feature == FEATURE_WB_INPUTX)
			return (mb3Mask & MB3_WB_SELECT_ENABLE) != 0;
		
		if (feature == FEATURE_MAPSELECT)
			return (mb3Mask & MB3_MAP_SELECT_ENABLE) != 0;

		// Any key not matched above is reported as available, once the superclass has accepted it.
		return true;
	}

	/**
	 * The record length is 44. Fields and features are registered by name, and later code looks
	 * them up by those names.
	 */
	public MiscBitsV9Record(int id) {
		super(id,44);
		
		// Mask 0xff lets all eight bits of each flag and mask byte be used.
		addField(MISCBITS1_FIELD_NAME, new BitMaskField(0xff));
		addField(MISCBITS1_MASK_FIELD_NAME, new BitMaskField(0xff));
		addField(MISCBITS2_FIELD_NAME, new BitMaskField(0xff));
		addField(MISCBITS2_MASK_FIELD_NAME, new BitMaskField(0xff));
		addField(MISCBITS3_FIELD_NAME, new BitMaskField(0xff));
		addField(MISCBITS3_MASK_FIELD_NAME, new BitMaskField(0xff));
		addField(MISCBITS4_FIELD_NAME, new BitMaskField(0xff));
		addField(MISCBITS4_MASK_FIELD_NAME, new BitMaskField(0xff));
		// A factor of 1.0 over 0 to 255 gives whole-number lock values, one unit for each raw
		// count.
		addField(LOCK_IATVAL_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(LOCK_BARO_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(LOCK_FRONTO2_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(LOCK_COOLANT_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(LOCK_EGRT_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(LOCK_MDP_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(LOCK_REARO2_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		// Limited to 0 to 11, the same as the INPUT_X codes.
		addField(INTAKE_TEMP_INPUTX_FIELD_NAME, new SignedInt8Field(0,11));
		addField(MAP_INPUTX_FIELD_NAME, new SignedInt8Field(0,11));
		addField(WB_INPUTX_FIELD_NAME, new SignedInt8Field(0,11));
		// The MAP selector accepts 0 to 127, and 0 is MAPSELECT_NONE.
		addField(MAPSELECT_FIELD_NAME, new SignedInt8Field(0,127));
		addField(MAPSCALE_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(MAPOFFSET_FIELD_NAME, new SignedInt8Field());
		// Each raw count is 0.05, so 255 counts give 255 × 0.05 = 12.75, the maximum.
		addField(LOAD_LIMIT_FIELD_NAME, new Float8Field(0.05f, 0.0f, 12.75f, 0.0f));
		// Each raw count is 0.459375, so the 117.10 maximum lies just under 255 counts, which
		// would be about 117.14.
		addField(MAPADJ_LIMIT_FIELD_NAME, new Float8Field(0.459375f, 0.0f, 117.10f, 0.0f));
		// The reserved bytes get plain 0 to 255 fields.
		addField(RESERVED3_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(RESERVED4_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(RESERVED5_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(RESERVED6_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(RESERVED7_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		addField(RESERVED8_FIELD_NAME, new Float8Field(1.0f, 0.0f, 255.0f, 0.0f));
		 
		// These accessors read the flag fields, not the mask fields that hasFeature tests.
		addFeature(FEATURE_SHIFT_RPM_CTL, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_SHIFT_RPM_CTL));
		addFeature(FEATURE_TIMING_CHECK_CTL, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_TIMING_CHECK_CTL));
		addFeature(FEATURE_DIAG_PIN_CTL, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_DIAG_PIN_CTL));
		addFeature(FEATURE_CAS_INVERT, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_CAS_INVERSION_ON));
		addFeature(FEATURE_FAN_CTL, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_FAN_CONTROL_FANS_ON));
		addFeature(FEATURE_LOCK_COMM, booleanAccessor(MISCBITS1_FIELD_NAME, MB1_LOCK_COMM));
		addFeature(FEATURE_FORCE_OPENLOOP, booleanAccessor(MISCBITS2_FIELD_NAME, MB2_FORCE_OPENLOOP));
		addFeature(FEATURE_INVERT_CLUTCH, booleanAccessor(MISCBITS2_FIELD_NAME, MB2_INVERT_CLUTCH));
		addFeature(FEATURE_LOCK_EGRT, booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_EGRT));
		addFeature(FEATURE_LOCK_IAT_BARO, booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_IAT_BARO));
		addFeature(FEATURE_LOCK_FRONTO2, booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_FRONTO2));
		addFeature(FEATURE_LOCK_COOLANT, booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_COOLANT));
		addFeature(FEATURE_LOCK_MDP, booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_MDP));
		addFeature(FEATURE_LOCK_REARO2, booleanAccessor(MISCBITS2_FIELD_NAME, MB2_LOCK_REARO2));
		addFeature(FEATURE_NO_SD_MAFCOMP, booleanAccessor(MISCBITS3_FIELD_NAME, MB3_NO_SD_MAFCOMP));
		addFeature(FEATURE_HOT_START_FUEL, booleanAccessor(MISCBITS3_FIELD_NAME, MB3_HOT_START_FUEL));
		addFeature(FEATURE_NO_SD_SMOOTHING, booleanAccessor(MISCBITS3_FIELD_NAME, MB3_NO_SD_SMOOTHING));
		// These features expose a whole selector value, not a single bit.
		addFeature(FEATURE_MAP_INPUTX, integerAccesor(MAP_INPUTX_FIELD_NAME));
		addFeature(FEATURE_WB_INPUTX, integerAccesor(WB_INPUTX_FIELD_NAME));
		addFeature(FEATURE_MAPSELECT, integerAccesor(MAPSELECT_FIELD_NAME));
	}
	
	@Override public String getDescription() { return "Miscellaneous bits (V9)"; }
}
