/*
 * Backs the ECU inputs view by binding value models to features and fields of the misc-bits record
 * taken from a record-set map. The constructor first picks a device-specific table of input
 * choices, and records device id, serial number and alias support, but only when the record set is
 * an ECMLinkConfigRecordSet; only then does it call initialize. initAndTrackModels wraps feature
 * plugs in Integer2ComboFilter so stored integer codes line up with the combo tables, and binds
 * the sensor lock flags. It also remembers the misc-bits record id, which isCompatibleWith later
 * compares, so a map holding a different misc-bits record is rejected.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkRecordAdapter;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSet;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ComboMap;
import com.daldeno.ecmlink.util.model.Integer2ComboFilter;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.value.ValueModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class ECUIORecordModel extends RecordModel {
	
    /**
     * Label for code 0, the first entry of every table; each combo filter here is built with code
     * 0 and that first entry.
     */
    private static final String DISPLAY_NAME_UNDEFINED = "Undefined";
	/**
	 * Stay null unless the misc-bits record has the matching feature.
	 */
	ValueModelPlug mdlMAPInputX, mdlWBInputX;	// capture features
	/**
	 * Stays null unless the record set is an ECMLinkConfigRecordSet, so the input-X features can
	 * only be bound for such record sets.
	 */
	ComboMap[] inputXComboValues;

	ValueModelPlug mdlMAPSelect,mdlMAPScale,mdlMAPOffset;
	
	ValueModel mdlLockIATBaro,mdlLockFrontO2,mdlLockCoolant,mdlLockMDP,mdlLockRearO2;
	ValueModel mdlLockEGRT;
	
	/**
	 * Set only in the constructor, and only for an ECMLinkConfigRecordSet.
	 */
	boolean hasAliasAssignments = false;
	
	/**
	 * Both stay 0 when the record set is not an ECMLinkConfigRecordSet.
	 */
	int deviceId = 0;
	int serialNum = 0;
	
	ECMLinkConfigRecordSet rs=null;
    
	/**
	 * Stored by initAndTrackModels and compared by isCompatibleWith.
	 */
	Object bitsRecordId;
	
	/**
	 * Each table pairs a stored integer code with a label; the codes have gaps, for example this
	 * table has no 5 or 6, and inputX2GMap has no 7 and lists 5 before 4.
	 */
	ComboMap inputX1GMap[] = { 
    		new ComboMap(0, DISPLAY_NAME_UNDEFINED),
    		new ComboMap(1, "Intake temp"),
    		new ComboMap(2, "Baro"),
    		new ComboMap(3, "Front O2"),
    		new ComboMap(4, "Coolant temp"),
    		new ComboMap(7, "EGR Temp"),
	};
	
	ComboMap inputXE3Map[] = {
    		new ComboMap(0, DISPLAY_NAME_UNDEFINED),
    		new ComboMap(1, "Intake temp"),
    		new ComboMap(2, "Baro"),
    		new ComboMap(3, "Front O2"),
    		new ComboMap(4, "Coolant temp"),
    		new ComboMap(7, "Exh Temp"),
	};	
    
    ComboMap inputX2GMap[] = {
    		new ComboMap(0, DISPLAY_NAME_UNDEFINED),
    		new ComboMap(1, "Intake temp"),
    		new ComboMap(2, "Baro"),
    		new ComboMap(3, "Front O2"),
    		new ComboMap(5, "Rear O2"),
    		new ComboMap(4, "Coolant temp"),
    		new ComboMap(6, "MDP"),
    }; 
    
    /**
     * Code 127 is the "User defined" entry; the MAPScale and MAPOffset models are bound only when
     * the select feature exists.
     */
    ComboMap mapSelectMap[] = {
    		new ComboMap(0, DISPLAY_NAME_UNDEFINED),
    		new ComboMap(1, "GM 3 bar"),
    		new ComboMap(2, "GM 3.3 bar"),
    		new ComboMap(3, "AEM 3.5 bar"),
    		new ComboMap(4, "AEM 5 bar"),
    		new ComboMap(5, "Omni Power 3 bar"),
    		new ComboMap(6, "Omni Power 4 bar"),
		new ComboMap(127, "User defined"),
    };
	
	ECUIORecordModel(RecordSet rs) {
        if (rs instanceof ECMLinkConfigRecordSet) {
        	this.rs=(ECMLinkConfigRecordSet)rs;
        	deviceId=this.rs.getDeviceId();
        	serialNum=this.rs.getSerialNum();
        	hasAliasAssignments=true;
        	
        	// A 1G device gets inputX1GMap, otherwise an EVO3 device gets inputXE3Map, and every
        	// other device falls back to inputX2GMap.
        	inputXComboValues = ECMLinkDeviceMap.is1GDSMDevice(deviceId) ? inputX1GMap : 
        		(ECMLinkDeviceMap.isEVO3Device(deviceId) ? inputXE3Map : inputX2GMap);
        	
        }
			
		initialize(rs);
	}
	
	List getCurrentAliasAssignments() {
		if(rs==null) {
			// With no config record set there are no alias assignments, so an empty immutable list
			// is returned rather than null.
			return Collections.EMPTY_LIST;
		} else {
			return rs.getAliasAssignments();
		}
	}
	
	@Override
	protected void initAndTrackModels(Map rsMap) {
		// configure models for current device
        BaseRecord rec = RecordSet.getRecord( ECMLinkRecordAdapter.MISC_BITS_RECORD_IDS, rsMap);
        // The result of getRecord is used without a null check, so the map must contain one of the
        // misc-bits record ids.
        bitsRecordId = rec.getRecordID();
        if (rec.hasFeature("mapInputX")) {
            ValueModelPlug mdl = rec.getFeaturePlug("mapInputX");
            // The filter's default is code 0 with the "Undefined" entry, and its valid choices are
            // the device table picked in the constructor.
            Integer2ComboFilter combo = new Integer2ComboFilter(0, inputXComboValues[0]);
            combo.addValidCombos(inputXComboValues);
            mdl.addObjectFilter(combo);
            // Every field follows the same pattern: the previous model goes into track and the
            // returned model is stored back in the field.
            mdlMAPInputX = track(mdlMAPInputX, mdl);
        }
        if (rec.hasFeature("wbInputX")) {
            ValueModelPlug mdl = rec.getFeaturePlug("wbInputX");
            Integer2ComboFilter combo = new Integer2ComboFilter(0, inputXComboValues[0]);
            combo.addValidCombos(inputXComboValues);
            mdl.addObjectFilter(combo);
            mdlWBInputX = track(mdlWBInputX, mdl);
        }
        
        if (rec.hasFeature("mapSelectFeature")) {
        	ValueModelPlug mdl = rec.getFeaturePlug("mapSelectFeature");
        	Integer2ComboFilter combo = new Integer2ComboFilter(0,mapSelectMap[0]);
        	combo.addValidCombos(mapSelectMap);
        	mdl.addObjectFilter(combo);
        	mdlMAPSelect=track(mdlMAPSelect,mdl);
        	mdlMAPScale=track(mdlMAPScale,rec.numberFieldAsInteger("MAPScale"));
        	mdlMAPOffset=track(mdlMAPOffset,rec.numberFieldAsInteger("MAPOffset"));
        }

		// Records without a "lockIATBaro" feature fall back to the "freezeCtl" feature for the
		// same lock model.
		ValueModelPlug lockIATBaro=rec.getFeaturePlug("lockIATBaro");
		if(lockIATBaro==null) {
			lockIATBaro=rec.getFeaturePlug("freezeCtl");
		}
		mdlLockIATBaro=track(mdlLockIATBaro,lockIATBaro);
		
		// These plugs are passed to track even when the feature is absent, in which case
		// getFeaturePlug may hand back null.
		mdlLockMDP=track(mdlLockMDP,rec.getFeaturePlug("lockMDP"));
		mdlLockRearO2=track(mdlLockRearO2,rec.getFeaturePlug("lockRearO2"));
		mdlLockFrontO2=track(mdlLockFrontO2,rec.getFeaturePlug("lockFrontO2"));
		mdlLockEGRT=track(mdlLockEGRT,rec.getFeaturePlug("lockEGRT"));
        mdlLockCoolant=track(mdlLockCoolant,rec.getFeaturePlug("lockCoolant"));
	}

	@Override
	protected boolean isCompatibleWith(Map rsMap) {
        // make sure the record set contains the same misc bits record
		BaseRecord rec = RecordSet.getRecord( ECMLinkRecordAdapter.MISC_BITS_RECORD_IDS, rsMap);
		// Compatible only when a misc-bits record exists and its id equals the remembered one;
		// BindingUtils.equals also treats two nulls as equal.
		return rec != null && BindingUtils.equals(rec.getRecordID(), bitsRecordId);
	}

	public static boolean canDisplay(Map rsMap) {
		// True when the map holds any of the misc-bits record ids, the same record that
		// initAndTrackModels reads.
		return RecordSet.containsAnyRecordId(ECMLinkRecordAdapter.MISC_BITS_RECORD_IDS, rsMap);
	}
}
