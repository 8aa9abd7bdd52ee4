package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ListModelPlug;

import java.util.Map;

class TimingRecordModel extends RecordModel {
	 
	ListModelPlug mdlTimingTbl;
	java.lang.Object ignTblRecordId;
	boolean isRPMShifted;

		// answers the set of record numbers associated with this view, any or all of which can be displayed
	private final static int [] IGN_TABLE_RECORD_IDS = new int [] {2,26};
	
	TimingRecordModel(RecordSet recordSet) {
		super();
		initialize(recordSet);
	}

	
	@SuppressWarnings(value = { "unchecked" })
	protected void initAndTrackModels(Map recordMap) {
		// Takes whichever of the listed ignition records the map holds; the axis shift and
		// compatibility check depend on its id.
		BaseRecord rec = RecordSet.getRecord(IGN_TABLE_RECORD_IDS, recordMap);
		this.ignTblRecordId = rec.getRecordID();
		// every ignition table record other than id 2 uses the shifted RPM axis
		this.isRPMShifted = !new Integer(2).equals(ignTblRecordId);
	
		// track rebinds the existing model to the new field so views holding mdlTimingTbl keep
		// working.
		this.mdlTimingTbl = track(mdlTimingTbl, 
				(rec.numberListField("IgnTable")));
	}

	/** Compatible only when the map holds the same ignition table record as before
	 */
	@SuppressWarnings(value = { "unchecked" })
	protected boolean isCompatibleWith(Map recordMap) {
		BaseRecord rec = RecordSet.getRecord(IGN_TABLE_RECORD_IDS, recordMap);
		// A different ignition record id needs a new model, since the RPM axis shift would differ.
		return rec!=null && rec.getRecordID().equals(ignTblRecordId);
	}

	@SuppressWarnings(value = { "unchecked" })
	public static boolean canDisplay(Map recordMap) {
		return RecordSet.containsAnyRecordId(IGN_TABLE_RECORD_IDS, recordMap);
	}
}
