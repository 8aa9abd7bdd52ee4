/*
 * Turns an integer record ID into a new configuration record object, and into that record's
 * description. The constants give each record kind and version its own ID, with negative IDs for
 * the DTC tables. The arrays group the versions of one kind. _createRecord chooses the class by
 * recordId alone and passes deviceId only to the constructor. _getRecordDescription builds a
 * record just to read its description, and falls back to a logged message when no class matches.
 * The two interface methods simply delegate to these static helpers.
 */
package com.daldeno.ecmlink.device.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.records.ALSV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.AuxV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.AuxV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.DTC1GDSMRecord;
import com.daldeno.ecmlink.device.ecmlink.records.DTC2GDSMRecord;
import com.daldeno.ecmlink.device.ecmlink.records.DTCE3Record;
import com.daldeno.ecmlink.device.ecmlink.records.DashV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.DashV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.DashV3Record;
import com.daldeno.ecmlink.device.ecmlink.records.EGRV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.EGRV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.ExtendedSetupRecord;
import com.daldeno.ecmlink.device.ecmlink.records.ExtendedSetupV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.FPSV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.FPSV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.FPSV3Record;
import com.daldeno.ecmlink.device.ecmlink.records.FPSV4Record;
import com.daldeno.ecmlink.device.ecmlink.records.FanV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.FuelV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.FuelV1_2_Record;
import com.daldeno.ecmlink.device.ecmlink.records.FuelV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.FuelV3Record;
import com.daldeno.ecmlink.device.ecmlink.records.FuelV4Record;
import com.daldeno.ecmlink.device.ecmlink.records.IdleAirClampV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.IgnV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.IgnV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.KnockV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.MAFClampV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.MAFClampV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.MAFClampV3Record;
import com.daldeno.ecmlink.device.ecmlink.records.MAFV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.MAFV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.MAFV3Record;
import com.daldeno.ecmlink.device.ecmlink.records.MAFV4Record;
import com.daldeno.ecmlink.device.ecmlink.records.MAFV5Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV3Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV4Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV5Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV6Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV7Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV8Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV9Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscToolsV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscToolsV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscToolsV3Record;
import com.daldeno.ecmlink.device.ecmlink.records.MiscToolsV4Record;
import com.daldeno.ecmlink.device.ecmlink.records.NBO2SimV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.RPMV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.RPMV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.SignatureRecord;
import com.daldeno.ecmlink.device.ecmlink.records.SpeedDensityV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.SpeedDensityV2Record;
import com.daldeno.ecmlink.device.ecmlink.records.SpeedDensityV3Record;
import com.daldeno.ecmlink.device.ecmlink.records.TPSV1Record;
import com.daldeno.ecmlink.device.ecmlink.records.WGSV1Record;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.ConfigRecordAdapterInterface;

import java.util.logging.Logger;

/**
 * A factory for ConfigRecords and descriptions based on
 * device and record IDs
 */
public class ECMLinkRecordAdapter implements ConfigRecordAdapterInterface {
	/**
	 * The DTC tables take negative IDs, which keeps them apart from the positive configuration
	 * record numbers below. Every one of these int constants is also a case label in
	 * _createRecord, so two constants with the same value would not compile there.
	 */
	public static final  int DTC_TABLE_EVO3_RECORD_ID                   = -3;
	/**
	 * The Integer twins are separate objects, because new Integer allocates a fresh instance.
	 * Compare them with equals rather than ==.
	 */
	public static final  Integer DTC_TABLE_EVO3_OBJECT_RECORD_ID        = new Integer(DTC_TABLE_EVO3_RECORD_ID);
	public static final  int DTC_TABLE_2GDSM_RECORD_ID                  = -2;
	public static final Integer DTC_TABLE_2GDSM_OBJECT_RECORD_ID        = new Integer(DTC_TABLE_2GDSM_RECORD_ID);
	public static final int DTC_TABLE_1GDSM_RECORD_ID                   = -1;
	public static final Integer DTC_TABLE_1GDSM_OBJECT_RECORD_ID        = new Integer(DTC_TABLE_1GDSM_RECORD_ID);
	/**
	 * The positive IDs are not ordered by version within a kind. For example, fuel V1 is 1, V2 is
	 * 25, V3 is 46, V4 is 55 and V1_2 is 56, so the size of an ID says nothing about which version
	 * it is.
	 */
	public static final int FUEL_TABLE_V1_RECORD_ID                     = 1;
	public static final int IGN_TABLE_V1_RECORD_ID                      = 2;
	public static final int FAN_CONTROL_V1_RECORD_ID                    = 3;
	public static final int RPM_CONTROL_V1_RECORD_ID                    = 4;
	public static final int MISC_TOOLS_V1_RECORD_ID                     = 5;
	public static final int MAF_COMP_V1_RECORD_ID                       = 6;
	public static final int ALS_V1_RECORD_ID                            = 7;
	public static final int RPM_CONTROL_V2_RECORD_ID                    = 8;
	public static final int MAF_CLAMP_V1_RECORD_ID                      = 9;
	public static final int DASH_V1_RECORD_ID                           = 10;
	public static final int TPS_V1_RECORD_ID                            = 11;
	public static final int MISC_BITS_V1_RECORD_ID                      = 12;
	public static final int KNOCK_V1_RECORD_ID                          = 13;
	public static final int FPS_V1_RECORD_ID                            = 14;
	public static final int MAF_COMP_V2_RECORD_ID                       = 15;
	public static final int MISC_BITS_V2_RECORD_ID                      = 16;
	public static final int MISC_TOOLS_V2_RECORD_ID                     = 17;
	public static final int FPS_V2_RECORD_ID                            = 18;
	public static final int DASH_V2_RECORD_ID                           = 19;
	public static final int MISC_TOOLS_V3_RECORD_ID                     = 20;
	public static final int MISC_BITS_V3_RECORD_ID                      = 21;
	public static final int MISC_BITS_V4_RECORD_ID                      = 22;
	public static final int IDLE_AIR_CLAMP_V1_RECORD_ID                 = 23;
	public static final int NBO2SIM_V1_RECORD_ID                        = 24;
	public static final int FUEL_TABLE_V2_RECORD_ID                     = 25;
	public static final int IGN_TABLE_V2_RECORD_ID                      = 26;
	public static final int MAF_CLAMP_V2_RECORD_ID                      = 27;
	/**
	 * The numbering jumps from 27 to 30, and no constant or case covers 28 or 29. _createRecord
	 * returns null for those IDs.
	 */
	public static final int MAF_COMP_V3_RECORD_ID                       = 30;
	public static final int SIGNATURE_RECORD_ID                         = 31;
	public static final int MISC_BITS_V5_RECORD_ID                      = 32;
	public static final int MISC_BITS_V6_RECORD_ID                      = 33;
	public static final int EXTENDED_SETUP_RECORD_ID                    = 34;
	public static final int EGR_V1_RECORD_ID                            = 35;
	public static final int FPS_V3_RECORD_ID                            = 36;
	public static final int AUX_V1_RECORD_ID                            = 37;
	public static final int MAF_COMP_V4_RECORD_ID                       = 38;
	public static final int MAF_CLAMP_V3_RECORD_ID                      = 39;
	public static final int MISC_BITS_V7_RECORD_ID                      = 40;
	public static final int MISC_BITS_V8_RECORD_ID                      = 41;
	public static final int SPEED_DENSITY_V1_RECORD_ID                  = 42;
	public static final int DASH_V3_RECORD_ID                           = 43;
	public static final int MISC_BITS_V9_RECORD_ID                      = 44;
	public static final int MISC_TOOLS_V4_RECORD_ID                     = 45;
	public static final int FUEL_TABLE_V3_RECORD_ID                     = 46;
	public static final int SPEED_DENSITY_V2_RECORD_ID                  = 47;
	public static final int SPEED_DENSITY_V3_RECORD_ID                  = 48;
	public static final int MAF_COMP_V5_RECORD_ID                       = 49;
	public static final int WGS_V1_RECORD_ID                            = 50;
	public static final int EXTENDED_SETUP_V2_RECORD_ID                 = 51;
	public static final int FPS_V4_RECORD_ID                            = 52;
	public static final int EGR_V2_RECORD_ID                            = 53;
	public static final int AUX_V2_RECORD_ID                            = 54;
	public static final int FUEL_TABLE_V4_RECORD_ID                     = 55;
	/**
	 * This is the highest ID handled; any larger recordId falls through the switch to null.
	 */
	public static final int FUEL_TABLE_V1_2_RECORD_ID                   = 56;
	
	
	//////////////////////////////////////////////////////////////////////////
	// The publics below represent 'parent' or collective ID's.  They
	//  group the record versions of the same kind so that logical
	//  relationships between records can be defined without
	//  associating to records individually.
	//////////////////////////////////////////////////////////////////////////
	public static final int[] RPM_CONTROL_RECORD_IDS  = new int[] {RPM_CONTROL_V1_RECORD_ID, RPM_CONTROL_V2_RECORD_ID};
	/**
	 * Each group array lists its member IDs in ascending version order. FPS_RECORD_IDS, just
	 * below, is the union of this pair and the V3/V4 pair.
	 */
	public static final int[] FPS_V1V2RECORD_IDS      = new int[] {FPS_V1_RECORD_ID,FPS_V2_RECORD_ID};
	public static final int[] FPS_V3V4RECORD_IDS      = new int[] {FPS_V3_RECORD_ID,FPS_V4_RECORD_ID};
	public static final int[] AUX_V1V2RECORD_IDS      = new int[] {AUX_V1_RECORD_ID,AUX_V2_RECORD_ID};
	public static final int[] FPS_RECORD_IDS          = new int[] {FPS_V1_RECORD_ID,FPS_V2_RECORD_ID,FPS_V3_RECORD_ID,FPS_V4_RECORD_ID};
	public static final int[] EGR_V1V2RECORD_IDS      = new int[] {EGR_V1_RECORD_ID,EGR_V2_RECORD_ID};
	/**
	 * This array holds all nine misc-bits versions, V1 through V9.
	 */
	public static final int[] MISC_BITS_RECORD_IDS    = new int[] {
		MISC_BITS_V1_RECORD_ID,MISC_BITS_V2_RECORD_ID,MISC_BITS_V3_RECORD_ID,
		MISC_BITS_V4_RECORD_ID,MISC_BITS_V5_RECORD_ID,MISC_BITS_V6_RECORD_ID,
		MISC_BITS_V7_RECORD_ID,MISC_BITS_V8_RECORD_ID,MISC_BITS_V9_RECORD_ID};
	/**
	 * This array holds all four misc-tools versions, V1 through V4.
	 */
	public static final int[] MISC_TOOLS_RECORD_IDS   = new int[] {
		MISC_TOOLS_V1_RECORD_ID,MISC_TOOLS_V2_RECORD_ID,MISC_TOOLS_V3_RECORD_ID,MISC_TOOLS_V4_RECORD_ID
	};
	
	
	/**
	 * Within this class the logger is written only by the unknown-record fallback in
	 * _getRecordDescription.
	 */
	private static final Logger logger = Logger.getLogger(ECMLinkRecordAdapter.class.getName());
	
	/**
	 * A new, separate record is built on every call, so callers never share an instance. Only
	 * recordId selects the class. For example, recordId 56 yields a FuelV1_2_Record and recordId
	 * -2 a DTC2GDSMRecord, whatever the deviceId is.
	 */
	public static ConfigRecord _createRecord(int deviceId, int recordId) {
		// If no case matches, cr keeps this null and the method returns it. Callers must handle
		// null, as _getRecordDescription does.
		ConfigRecord cr = null;
		switch(recordId){ 
			case DTC_TABLE_1GDSM_RECORD_ID: 
				cr = new DTC1GDSMRecord(deviceId);
				break;
			case DTC_TABLE_2GDSM_RECORD_ID: 
				cr = new DTC2GDSMRecord(deviceId);
				break;
			case DTC_TABLE_EVO3_RECORD_ID: 
				cr = new DTCE3Record(deviceId);
				break;
			case FUEL_TABLE_V1_RECORD_ID:	
				cr = new FuelV1Record(deviceId);
				break;
			// The case order in the switch is free, because each label is a distinct constant.
			// V1_2 sits beside V1 here even though its ID is the largest.
			case FUEL_TABLE_V1_2_RECORD_ID:	
				cr = new FuelV1_2_Record(deviceId);
				break;
			case FUEL_TABLE_V2_RECORD_ID:	
				cr = new FuelV2Record(deviceId);
				break;
			case FUEL_TABLE_V3_RECORD_ID:	
				cr = new FuelV3Record(deviceId);
				break;
			case FUEL_TABLE_V4_RECORD_ID:	
				cr = new FuelV4Record(deviceId);
				break;
			case IGN_TABLE_V1_RECORD_ID:	
				cr = new IgnV1Record(deviceId);
				break;
			case IGN_TABLE_V2_RECORD_ID:	
				cr = new IgnV2Record(deviceId);
				break;
			case FAN_CONTROL_V1_RECORD_ID:	
				cr = new FanV1Record(deviceId);
				break;
			case SPEED_DENSITY_V1_RECORD_ID:	
				cr = new SpeedDensityV1Record(deviceId);
				break;
			case SPEED_DENSITY_V2_RECORD_ID:	
				cr = new SpeedDensityV2Record(deviceId);
				break;
			case SPEED_DENSITY_V3_RECORD_ID:	
				cr = new SpeedDensityV3Record(deviceId);
				break;
			case RPM_CONTROL_V1_RECORD_ID:	
				cr = new RPMV1Record(deviceId);
				break;
			case FPS_V1_RECORD_ID: 	
				cr = new FPSV1Record(deviceId);
				break;
			case MISC_BITS_V1_RECORD_ID: 		
				cr = new MiscBitsV1Record(deviceId);
				break;
			case MISC_BITS_V2_RECORD_ID: 		
				cr = new MiscBitsV2Record(deviceId);
				break;
			case MISC_BITS_V3_RECORD_ID: 		
				cr = new MiscBitsV3Record(deviceId);
				break;
			case MISC_BITS_V4_RECORD_ID: 		
				cr = new MiscBitsV4Record(deviceId);
				break;
			case MISC_BITS_V5_RECORD_ID: 		
				cr = new MiscBitsV5Record(deviceId);
				break;
			case MISC_BITS_V6_RECORD_ID: 		
				cr = new MiscBitsV6Record(deviceId);
				break;
			case MISC_BITS_V7_RECORD_ID: 		
				cr = new MiscBitsV7Record(deviceId);
				break;
			case MISC_BITS_V8_RECORD_ID: 		
				cr = new MiscBitsV8Record(deviceId);
				break;
			case MISC_BITS_V9_RECORD_ID: 		
				cr = new MiscBitsV9Record(deviceId);
				break;
			case MISC_TOOLS_V1_RECORD_ID:	
				cr = new MiscToolsV1Record(deviceId);
				break;
			case MISC_TOOLS_V2_RECORD_ID:	
				cr = new MiscToolsV2Record(deviceId);
				break;
			case MISC_TOOLS_V3_RECORD_ID:	
				cr = new MiscToolsV3Record(deviceId);
				break;
			case MISC_TOOLS_V4_RECORD_ID:	
				cr = new MiscToolsV4Record(deviceId);
				break;
			case MAF_COMP_V1_RECORD_ID: 		
				cr = new MAFV1Record(deviceId);
				break;
			case MAF_COMP_V2_RECORD_ID: 		
				cr = new MAFV2Record(deviceId);
				break;
			case MAF_COMP_V3_RECORD_ID: 		
				cr = new MAFV3Record(deviceId);
				break;
			case MAF_COMP_V4_RECORD_ID: 		
				cr = new MAFV4Record(deviceId);
				break;
			case MAF_COMP_V5_RECORD_ID: 		
				cr = new MAFV5Record(deviceId);
				break;
			case MAF_CLAMP_V1_RECORD_ID:	
				cr = new MAFClampV1Record(deviceId);
				break;
			case MAF_CLAMP_V2_RECORD_ID:	
				cr = new MAFClampV2Record(deviceId);
				break;
			case MAF_CLAMP_V3_RECORD_ID:	
				cr = new MAFClampV3Record(deviceId);
				break;
			case IDLE_AIR_CLAMP_V1_RECORD_ID:	
				cr = new IdleAirClampV1Record(deviceId);
				break;
			case ALS_V1_RECORD_ID: 	
				cr = new ALSV1Record(deviceId);
				break;
			case RPM_CONTROL_V2_RECORD_ID: 	
				cr = new RPMV2Record(deviceId);
				break;
			case DASH_V1_RECORD_ID:	
				cr = new DashV1Record(deviceId);
				break;
			case DASH_V2_RECORD_ID:	
				cr = new DashV2Record(deviceId);
				break;
			case DASH_V3_RECORD_ID:	
				cr = new DashV3Record(deviceId);
				break;
			case TPS_V1_RECORD_ID: 	
				cr = new TPSV1Record(deviceId);
				break;
			case KNOCK_V1_RECORD_ID: 
				cr = new KnockV1Record(deviceId);
				break;
			case FPS_V2_RECORD_ID: 	
				cr = new FPSV2Record(deviceId);
				break;
			case FPS_V3_RECORD_ID: 	
				cr = new FPSV3Record(deviceId);
				break;
			case FPS_V4_RECORD_ID: 	
				cr = new FPSV4Record(deviceId);
				break;
			case EGR_V1_RECORD_ID: 	
				cr = new EGRV1Record(deviceId);
				break;
			case EGR_V2_RECORD_ID: 	
				cr = new EGRV2Record(deviceId);
				break;
			case AUX_V1_RECORD_ID: 	
				cr = new AuxV1Record(deviceId);
				break;
			case AUX_V2_RECORD_ID: 	
				cr = new AuxV2Record(deviceId);
				break;
			case WGS_V1_RECORD_ID: 	
				cr = new WGSV1Record(deviceId);
				break;
			case NBO2SIM_V1_RECORD_ID: 	
				cr = new NBO2SimV1Record(deviceId);
				break;
			// The signature record is made through the same path as the table records, so it also
			// comes back as a fresh instance bound to deviceId.
			case SIGNATURE_RECORD_ID: 	
				cr = new SignatureRecord(deviceId);
				break;
			case EXTENDED_SETUP_RECORD_ID: 	
				cr = new ExtendedSetupRecord(deviceId);
				break;
			case EXTENDED_SETUP_V2_RECORD_ID: 	
				cr = new ExtendedSetupV2Record(deviceId);
				// The switch has no default branch, so any unmatched ID, negative or positive,
				// leaves cr null.
				break;				
		}
		return cr;
	}

	
	/**
	 * This helper builds a whole record only to ask for its description, so each call pays for one
	 * object construction. When no class matches, it returns a text message instead of null.
	 */
	static String _getRecordDescription(int deviceId, int recordId) {
		String desc;
		ConfigRecord cr = _createRecord(deviceId, recordId);
		if(cr!=null){
			// The text comes from the record class itself, so two versions of one kind can
			// describe themselves differently.
			desc = cr.getDescription();
		}
		else{
			// Both IDs go into the message, although only recordId decided the match. For example,
			// deviceId 7 with recordId 28 gives "Unknown device, record id: 7,28".
			desc = "Unknown device, record id: "+deviceId+","+recordId;
			// The message is logged at INFO each time an unknown ID is described, so repeated
			// lookups of one unknown ID log repeatedly.
			logger.info(desc);
		}
		return desc;
	}
	
	
	/**
	 * Creates a single ECM Link record for the given device and record IDs
	 */
	@Override
	public ConfigRecord createRecord(int deviceId, int recordId){
		// Callers that hold only the interface get exactly the static factory's result, including
		// null for an ID no case handles.
		return _createRecord(deviceId, recordId);
	}


	@Override
	public String getRecordDescription(int deviceId, int recordId) {
		// The result is the same description or fallback text as the static helper, so interface
		// users also get the logged unknown-ID message rather than null.
		return _getRecordDescription(deviceId, recordId);
	}


}
