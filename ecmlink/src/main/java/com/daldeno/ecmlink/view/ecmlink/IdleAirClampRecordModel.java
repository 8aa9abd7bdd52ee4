/*
 * Binds idle air clamp models to record 23. The AC and non-AC clamp tables are formatted with zero
 * decimals. The coolant adjustment table uses one decimal and reversed subject access. The
 * airClampEnable feature plug is also bound. A record map is compatible, and can be displayed,
 * exactly when it contains record 23.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

class IdleAirClampRecordModel extends RecordModel
{
	ListModelPlug mdlClampAcTbl;
	ListModelPlug mdlClampNoAcTbl;
	ListModelPlug mdlCoolAdjTbl;
	ValueModel mdlEnableClamp;

	IdleAirClampRecordModel(RecordSet rs)
	{
		initialize(rs);
	}

	protected void initAndTrackModels(Map rsMap)
	{
		// Assumes record 23 exists, as canDisplay and isCompatibleWith check; otherwise the field
		// lookups below throw a NullPointerException.
		final BaseRecord idleAirClampRecord = RecordSet.getRecord(23, rsMap);
		mdlClampAcTbl = track(
				mdlClampAcTbl,
				idleAirClampRecord.numberListFieldAsString("ClampACTbl", 0));

		mdlClampNoAcTbl = track(
				mdlClampNoAcTbl,
				idleAirClampRecord.numberListFieldAsString("ClampNonACTbl", 0));

		ListModelPlug coolAdjPlug = idleAirClampRecord.numberListFieldAsString("ClampCoolAdjTbl", 1);
		// Set before tracking so the tracked plug already uses reversed access.
		coolAdjPlug.setReverseSubjectAccess(true);
		mdlCoolAdjTbl = track(mdlCoolAdjTbl, coolAdjPlug);

		mdlEnableClamp = track(
				mdlEnableClamp,
				idleAirClampRecord.getFeaturePlug("airClampEnable"));
	}

	protected boolean isCompatibleWith(Map rsMap)
	{
		return RecordSet.containsRecordId(23, rsMap);
	}

	public static boolean canDisplay(Map rsMap)
	{
		return RecordSet.containsRecordId(23, rsMap);
	}

}
