/*
 * Exposes the WGS settings of record 50 as value models for the UI. These are four flags taken
 * from bits of WGSCtl, the zero and full points as air-pressure-filtered strings, and the target
 * and base lists. The constructor also reads persisted copies of the lists and points, plus two
 * map feature plugs from record 44, out of the record set's persistent map, so volatile and
 * persisted values can be compared. Plugs created during construction are recorded for resetPlugs,
 * and deregisterModel also unplugs the two feature plugs.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.converter.ConverterPrefs;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.AirPressureFilter;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WGSRecordModel extends RecordModel {
 
	/**
	 * True only while the constructor runs initialize; initAndTrackModels reads it to decide
	 * whether to record the point plugs it creates.
	 */
	boolean doingConstruction = false;
	/** we keep track of plugs on the ZeroPnt and FullPnt fields, because we need to reset them
	 * after construction.
	 */
	ArrayList plugsToReset = new ArrayList();
	
	/** local model listening to record data field values */
	ValueModel mdlEnable;
	ValueModel mdlLockInFirst;
	ValueModel mdlDisableErrCorr;
	ValueModel mdlUseSpeed;
	ValueModelPlug mdlZeroPntPsia;
	ValueModelPlug mdlFullPntPsia;
	ListModelPlug mdlTargetPsia;
	ListModelPlug mdlBaseDC;
	public List volatileTargetPsiaList;
	public List volatileBaseDCList;
	public List persistedTargetPsiaList;
	public List persistedBaseDCList;
	public ValueModel persistedZeroPntPsia;
	public ValueModel persistedFullPntPsia;
	public ValueModel mdlPersistedMAPInputX;
	public ValueModel mdlPersistedMAPSelect;

	/**
	 * Each model gets its own instance, set to the altitude from the converter preferences and
	 * installed on both point plugs.
	 */
	final AirPressureFilter airPressureValueFilter;

	WGSRecordModel(RecordSet recordSet) {
		super();
		this.airPressureValueFilter = 
			((AirPressureFilter) UnitsHelper.getConversionValueFilter("typeAirPressureFromPSIA")).createNewInstance();
		airPressureValueFilter.setAltitudeFt(
				ConverterPrefs.getAltitudeFeet(DataPreferences.getConverterPreferences()));
		// The finally clears the flag even if initialize throws, so later rebuilds never add plugs
		// to the reset list.
		doingConstruction = true;
		try {
			initialize(recordSet);
		} finally {
			doingConstruction = false;
		}

		Map recordMap = recordSet.getPersistentRecordMap();
		BaseRecord rec;

		// create ValueModels for map features
		rec = RecordSet.getRecord(44, recordMap);
		mdlPersistedMAPInputX = rec.getFeaturePlug("mapInputX");
		mdlPersistedMAPSelect = rec.getFeaturePlug("mapSelectFeature");
		 
		// separate persisted and volatile copies of the WGS tables, plus the persisted points
		rec = RecordSet.getRecord(50, recordMap);
		persistedTargetPsiaList = (ArrayList)rec.numberListField("WGSTarget").getValue();
		// The volatile lists come from plugs that initialize set up, so these lines must follow
		// it.
		volatileTargetPsiaList = mdlTargetPsia.getLocalArrayListValue();
		persistedBaseDCList = (ArrayList)rec.numberListField("WGSBase").getValue();
		volatileBaseDCList = mdlBaseDC.getLocalArrayListValue();
		persistedZeroPntPsia = rec.getField("WGSZeroPnt");
		persistedFullPntPsia = rec.getField("WGSFullPnt");
	}
	
	public void deregisterModel() {
		super.deregisterModel();
		((ValueModelPlug) mdlPersistedMAPInputX).unplug();
		((ValueModelPlug) mdlPersistedMAPSelect).unplug();
	}

	/** must be called explicitly after models are created and registered */
	void resetPlugs() {
		// Only plugs recorded during construction are reset. The list is never cleared, so
		// repeated calls reset the same plugs.
		for (Iterator i=plugsToReset.iterator(); i.hasNext(); ) {
			ValueModelPlug vplug = (ValueModelPlug) i.next();
			vplug.resetLocalValue();
		}
	}

	@SuppressWarnings(value = { "unchecked" })
	protected void initAndTrackModels(Map recordMap) {
		BaseRecord rec = RecordSet.getRecord(50, recordMap);
		// Each flag is one bit of WGSCtl: 128 for enable, 64 for lock in first, 32 for use speed
		// and 16 for disable error correction.
		mdlEnable = track(mdlEnable, 
				rec.numberFieldAsBoolean("WGSCtl", 128));
		mdlLockInFirst = track(mdlLockInFirst, 
				rec.numberFieldAsBoolean("WGSCtl", 64));
		mdlDisableErrCorr = track(mdlDisableErrCorr, 
				rec.numberFieldAsBoolean("WGSCtl", 16));
		mdlUseSpeed = track(mdlUseSpeed, 
				rec.numberFieldAsBoolean("WGSCtl", 32));

		ValueModelPlug vplug = rec.numberFieldAsString("WGSZeroPnt", 2);
		// The filter is installed before tracking, so the tracked plug already applies the air
		// pressure filter.
		UnitsHelper.installFilter(vplug,this.airPressureValueFilter,"typeAirPressureFromPSIA");
		mdlZeroPntPsia = track(mdlZeroPntPsia, vplug);
		if (doingConstruction) plugsToReset.add(vplug);

		vplug = rec.numberFieldAsString("WGSFullPnt", 2);
		UnitsHelper.installFilter(vplug,this.airPressureValueFilter,"typeAirPressureFromPSIA");
		mdlFullPntPsia = track(mdlFullPntPsia, vplug);
		if (doingConstruction) plugsToReset.add(vplug);

		mdlTargetPsia = track(mdlTargetPsia,(rec.numberListField("WGSTarget")));
		mdlBaseDC = track(mdlBaseDC,(rec.numberListField("WGSBase")));
	 }

	@SuppressWarnings(value = { "unchecked" })
	public static boolean canDisplay(Map recordMap) {
		return RecordSet.containsRecordId(50, recordMap);
	}

	/** compatible with any map holding the WGS record */
	@SuppressWarnings(value = { "unchecked" })
	protected boolean isCompatibleWith(Map recordMap) {
		// There is no per-instance check here: any map holding record 50 is compatible.
		return canDisplay(recordMap);
	}

}
