/*
 * Holds value models for miscellaneous feature bits and diagnostic tool switches. They are bound
 * to fields of a bits record and a tools record chosen from the record map, and the persisted FPS,
 * EGR and WGS control flags are bound as well. During the persisted create pass it remembers the
 * record ids (and, for record 44, four mask fields), and isCompatibleWith later compares a new
 * record map against those values. deregisterModel unplugs the persisted-flag plugs created in the
 * constructor.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkRecordAdapter;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

class MiscRecordModel extends RecordModel
{
	/**
	 * Each model is bound to one named feature plug from the bits or tools record in
	 * initAndTrackModels.
	 */
	ValueModel mdlTiming;
	ValueModel mdlDiag;
	ValueModel mdlEvap;
	ValueModel mdlEGR;
	ValueModel mdlFPS;
	ValueModel mdlBCS;
	ValueModel mdlFans;
	ValueModel mdlCAS;
	ValueModel mdlClutch;
	ValueModel mdlOpenLoop;
	ValueModel mdlFuelPump;
	ValueModel mdlInj1;
	ValueModel mdlInj2;
	ValueModel mdlInj3;
	ValueModel mdlInj4;
	ValueModel mdlLockComm;
	ValueModel mdlNoSDSmoothing;
	ValueModel mdlHotStartFuel;
	ValueModel mdlPersistedFPSCntrlEnable;
	ValueModel mdlPersistedFPSNormal;
	ValueModel mdlPersistedEGRCntrlEnable;
	ValueModel mdlPersistedEGRNormal;
	ValueModel mdlPersistedWGSCntrlEnable;

	//used for ensuring compatible devices
	Object bitsRecordId;
	/**
	 * Set only during the persisted create pass; isCompatibleWith compares new maps against these
	 * ids and masks.
	 */
	Object toolsRecordId;
	/**
	 * Read only when the bits record is record 44; otherwise they stay 0 and are never compared.
	 */
	int mb9Mask1;
	int mb9Mask2;
	int mb9Mask3;
	int mb9Mask4;

	/**
	 * initialize runs first, then the persisted FPS, EGR and WGS records are looked up separately
	 * from the persistent record map.
	 */
	MiscRecordModel(RecordSet recordSet)
	{
		initialize(recordSet);

		//add options from persisted records
		final Map persistedRecordMap = recordSet.getPersistentRecordMap();
		final BaseRecord persistedFPSRecord =
				RecordSet.getRecord(ECMLinkRecordAdapter.FPS_RECORD_IDS, persistedRecordMap);
		final BaseRecord persistedEGRRecord =
				RecordSet.getRecord(35, persistedRecordMap);
		final BaseRecord persistedWGSRecord =
				RecordSet.getRecord(50, persistedRecordMap);
		//FPS
		if (persistedFPSRecord != null)
		{
			// The enable and normal models read the 128 and 64 flags of the same FPSCtl field; EGR
			// does the same with EGRCtl, and WGS only reads 128.
			mdlPersistedFPSCntrlEnable = persistedFPSRecord.numberFieldAsBoolean("FPSCtl", 128);
			mdlPersistedFPSNormal = persistedFPSRecord.numberFieldAsBoolean("FPSCtl", 64);
		}
		//EGR
		if (persistedEGRRecord != null)
		{
			mdlPersistedEGRCntrlEnable = persistedEGRRecord.numberFieldAsBoolean("EGRCtl", 128);
			mdlPersistedEGRNormal = persistedEGRRecord.numberFieldAsBoolean("EGRCtl", 64);
		}
		//WGS
		if (persistedWGSRecord != null)
		{
			mdlPersistedWGSCntrlEnable = persistedWGSRecord.numberFieldAsBoolean("WGSCtl", 128);
		}
	}

	public void deregisterModel()
	{
		super.deregisterModel();
		// Each group is unplugged only when its enable model was created; in the constructor the
		// FPS and EGR normal models are created together with their enable models, so they are
		// non-null whenever these blocks run.
		if (mdlPersistedFPSCntrlEnable != null)
		{
			ValueModelPlug valuePlug = (ValueModelPlug) mdlPersistedFPSCntrlEnable;
			valuePlug.unplug();
			valuePlug = (ValueModelPlug) mdlPersistedFPSNormal;
			valuePlug.unplug();
		}
		if (mdlPersistedEGRCntrlEnable != null)
		{
			ValueModelPlug valuePlug = (ValueModelPlug) mdlPersistedEGRCntrlEnable;
			valuePlug.unplug();
			valuePlug = (ValueModelPlug) mdlPersistedEGRNormal;
			valuePlug.unplug();
		}
		if (mdlPersistedWGSCntrlEnable != null)
		{
			ValueModelPlug valuePlug = (ValueModelPlug) mdlPersistedWGSCntrlEnable;
			valuePlug.unplug();
		}
	}

	/**
	 * Reads both records without a null check, so the map must hold a bits and a tools record.
	 * Each model field is passed to track with the plug from the current record and replaced by
	 * its result.
	 */
	protected void initAndTrackModels(Map recordMap)
	{
		//feature control record
		BaseRecord bitsRecord = RecordSet.getRecord(ECMLinkRecordAdapter.MISC_BITS_RECORD_IDS, recordMap);
		// Record ids and the record 44 masks are captured only during the persisted create pass,
		// so later calls keep the values isCompatibleWith checks against.
		if (doingPersistedCreate)
		{
			bitsRecordId = bitsRecord.getRecordID();
			if (bitsRecord.isRecordID(44))
			{
				mb9Mask1 = ((Number) bitsRecord.getField("MiscBits1Mask").getValue()).intValue();
				mb9Mask2 = ((Number) bitsRecord.getField("MiscBits2Mask").getValue()).intValue();
				mb9Mask3 = ((Number) bitsRecord.getField("MiscBits3Mask").getValue()).intValue();
				mb9Mask4 = ((Number) bitsRecord.getField("MiscBits4Mask").getValue()).intValue();
			}
		}

		//bits
		mdlTiming = track(mdlTiming, bitsRecord.getFeaturePlug("timingCheckCtl"));
		mdlDiag = track(mdlDiag, bitsRecord.getFeaturePlug("diagPinCtl"));
		mdlFans = track(mdlFans, bitsRecord.getFeaturePlug("fanCtl"));
		mdlCAS = track(mdlCAS, bitsRecord.getFeaturePlug("casInvert"));
		mdlClutch = track(mdlClutch, bitsRecord.getFeaturePlug("invertClutch"));
		mdlOpenLoop = track(mdlOpenLoop, bitsRecord.getFeaturePlug("forceOpenloop"));
		mdlLockComm = track(mdlLockComm, bitsRecord.getFeaturePlug("lockComm"));
		mdlNoSDSmoothing = track(mdlNoSDSmoothing, bitsRecord.getFeaturePlug("noSDSmoothing"));
		mdlHotStartFuel = track(mdlHotStartFuel, bitsRecord.getFeaturePlug("hotStartFuel"));

		/*-----------------------------------------------------------------------------------------------------
					DIAGNOSTICS ( Tools )
		-----------------------------------------------------------------------------------------------------*/
		BaseRecord toolsRecord = RecordSet.getRecord(ECMLinkRecordAdapter.MISC_TOOLS_RECORD_IDS, recordMap);
		// Captured the same way as bitsRecordId, only during the persisted create pass.
		if (doingPersistedCreate)
			toolsRecordId = toolsRecord.getRecordID();
		mdlEvap = track(mdlEvap, toolsRecord.getFeaturePlug("evapOn"));
		mdlEGR = track(mdlEGR, toolsRecord.getFeaturePlug("egrOn"));
		mdlFPS = track(mdlFPS, toolsRecord.getFeaturePlug("fpsOn"));
		mdlBCS = track(mdlBCS, toolsRecord.getFeaturePlug("bcsOn"));
		mdlFuelPump = track(mdlFuelPump, toolsRecord.getFeaturePlug("fuelPumpOn"));
		mdlInj1 = track(mdlInj1, toolsRecord.getFeaturePlug("inj1Off"));
		mdlInj2 = track(mdlInj2, toolsRecord.getFeaturePlug("inj2Off"));
		mdlInj3 = track(mdlInj3, toolsRecord.getFeaturePlug("inj3Off"));
		mdlInj4 = track(mdlInj4, toolsRecord.getFeaturePlug("inj4Off"));
	}

	/**
	 * Returns false when either record is missing or its id differs from the stored one. For
	 * record 44 all four masks must also match: if the stored mask 1 is 3 and the new map has 7,
	 * the result is false.
	 */
	protected boolean isCompatibleWith(Map recordMap)
	{
		//check record ids
		BaseRecord bitsRecord = RecordSet.getRecord(ECMLinkRecordAdapter.MISC_BITS_RECORD_IDS, recordMap);
		BaseRecord toolsRecord = RecordSet.getRecord(ECMLinkRecordAdapter.MISC_TOOLS_RECORD_IDS, recordMap);
		if (bitsRecord == null || toolsRecord == null)
			return false;
		else if (!BindingUtils.equals(bitsRecord.getRecordID(), bitsRecordId)
				|| !BindingUtils.equals(toolsRecord.getRecordID(), toolsRecordId))
			return false;
		else if (bitsRecord.isRecordID(44))
		{
			int m1 = ((Number) bitsRecord.getField("MiscBits1Mask").getValue()).intValue();
			int m2 = ((Number) bitsRecord.getField("MiscBits2Mask").getValue()).intValue();
			int m3 = ((Number) bitsRecord.getField("MiscBits3Mask").getValue()).intValue();
			int m4 = ((Number) bitsRecord.getField("MiscBits4Mask").getValue()).intValue();
			return m1 == mb9Mask1 && m2 == mb9Mask2 && m3 == mb9Mask3 && m4 == mb9Mask4;
		}
		else
			return true;
	}

	public static boolean canDisplay(Map recordMap)
	{
		// Each bits record id must come with a matching tools id: {16, 17} or {12, 5} gives true,
		// while {12, 17} or {44} alone gives false.
		boolean has12 = RecordSet.containsRecordId(12, recordMap);
		boolean has16 = RecordSet.containsRecordId(16, recordMap);
		boolean has21 = RecordSet.containsRecordId(21, recordMap);
		boolean has22 = RecordSet.containsRecordId(22, recordMap);
		boolean has32 = RecordSet.containsRecordId(32, recordMap);
		boolean has33 = RecordSet.containsRecordId(33, recordMap);
		boolean has40 = RecordSet.containsRecordId(40, recordMap);
		boolean has41 = RecordSet.containsRecordId(41, recordMap);
		boolean has44 = RecordSet.containsRecordId(44, recordMap);
		boolean has5 = RecordSet.containsRecordId(5, recordMap);
		boolean has17 = RecordSet.containsRecordId(17, recordMap);
		boolean has20 = RecordSet.containsRecordId(20, recordMap);
		boolean has45 = RecordSet.containsRecordId(45, recordMap);

		//needs a matching combination of bits and tools records
		return ((has16 || has22 || has33 || has41) && has17)
				| (has12 && has5)
				| ((has21 || has32 || has40) && has20)
				| (has44 && (has17 || has20 || has45));
	}
}
