/*
 * Binds the fuel settings models to records in a record set. initAndTrackModels takes the first
 * fuel table record found among ids 1, 56, 25, 46 and 55 and tracks plugs for its table, injector
 * scale, dead times and minimum pulse width. It adds load and MAP adjustment limit plugs from
 * record 44 only when bit 0x20 of its MiscBits3Mask field is set. isCompatibleWith accepts a new
 * record map only if it yields the same fuel table record id and the same state of that bit.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

class FuelRecordModel extends RecordModel
{

    ListModelPlug mdlFuelTbl;
    ValueModelPlug mdlInjScale;
    ValueModelPlug mdlInjAllDeadtime;
    ValueModelPlug mdlMinIPW;
    ValueModelPlug mdlInj1Deadtime;
    ValueModelPlug mdlInj2Deadtime;
    ValueModelPlug mdlInj3Deadtime;
    ValueModelPlug mdlInj4Deadtime;

    ValueModelPlug mdlLoadLimit;
    ValueModelPlug mdlMAPAdjLimit;

    /**
     * Both persisted plugs stay null when record 44 is missing from the persistent record map.
     */
    public ValueModel mdlPersistedMAPInputX;
    public ValueModel mdlPersistedMAPSelect;



    final int originalDeviceID;

    Object fuelTblRecordId;

    /**
     * True for fuel table records 25, 46 and 55; false for 1 and 56.
     */
    boolean isRPMShifted;



    FuelRecordModel(RecordSet rs)
    {
        // Read from the persistent record map rather than from the map passed to
        // initAndTrackModels.
        final BaseRecord miscRecord = RecordSet.getRecord(44, rs.getPersistentRecordMap());

        initialize(rs);

        if (miscRecord != null)
        {
            mdlPersistedMAPInputX = miscRecord.getFeaturePlug("mapInputX");
            mdlPersistedMAPSelect = miscRecord.getFeaturePlug("mapSelectFeature");
        }

        originalDeviceID = rs.getDeviceId();
    }


    /**
     * Lookups by this array return the first record found from this list.
     */
    private static final int[] FUEL_TABLE_RECORD_IDS = {1, 56, 25, 46, 55};

    protected void initAndTrackModels(Map rsMap)
    {
        // Picks the fuel table record from the known fuel table record ids
        final BaseRecord bassFuelRecord = RecordSet.getRecord(FUEL_TABLE_RECORD_IDS, rsMap);
        // Assumes at least one listed id is present, as canDisplay checks; otherwise getRecordID
        // throws a NullPointerException.
        fuelTblRecordId = bassFuelRecord.getRecordID();
        isRPMShifted =
            (!new Integer(1).equals(fuelTblRecordId)) &&
            (!new Integer(56).equals(fuelTblRecordId));
        mdlFuelTbl = track(
				mdlFuelTbl,
				bassFuelRecord.numberListField("FuelTable"));
        mdlInjScale = track(
						 mdlInjScale,
						 bassFuelRecord.numberFieldAsString("InjScale", 1));

        mdlInjAllDeadtime = track(
        			mdlInjAllDeadtime,
    				bassFuelRecord.getFeaturePlug("allInjDeadTimeFeature"));
        mdlMinIPW = track(
    				mdlMinIPW,
    			    bassFuelRecord.getFeaturePlug("minIPW"));

        mdlInj1Deadtime = track(
			mdlInj1Deadtime,
		    	bassFuelRecord.getFeaturePlug("injDeadtimeCyl1Feature"));

        mdlInj2Deadtime = track(
			mdlInj2Deadtime,
		    	bassFuelRecord.getFeaturePlug("injDeadtimeCyl2Feature"));

        mdlInj3Deadtime = track(
			mdlInj3Deadtime,
		    	bassFuelRecord.getFeaturePlug("injDeadtimeCyl3Feature"));

        mdlInj4Deadtime = track(
			mdlInj4Deadtime,
		    	bassFuelRecord.getFeaturePlug("injDeadtimeCyl4Feature"));

        final BaseRecord miscBitsRecord = RecordSet.getRecord(44, rsMap);
        // Record 44 may be absent, and then the limit plugs are not created; the mask value must
        // be a Number or the cast fails.
        if ((miscBitsRecord != null) && (((Number) miscBitsRecord.getField("MiscBits3Mask").getValue()).intValue() & 0x20) != 0)
        {
            mdlLoadLimit = track(mdlLoadLimit, miscBitsRecord.numberFieldAsString("LoadLimit", 2));

            mdlMAPAdjLimit = miscBitsRecord.numberFieldAsString("MAPAdjLimit");


            // The unit filter is installed before the plug is tracked, so tracking sees the
            // filtered plug.
            UnitsHelper.installFilter(mdlMAPAdjLimit, "typeAirPressureFromPSIA");
            track(null, mdlMAPAdjLimit);
        }
    }


    protected boolean isCompatibleWith(Map aRecordSetMap)
    {
        final BaseRecord oneGRecord = RecordSet.getRecord(FUEL_TABLE_RECORD_IDS, aRecordSetMap);

        final boolean propRecordIdExists = (oneGRecord != null && oneGRecord.getRecordID().equals(fuelTblRecordId));

        final boolean loadLimitExists = (mdlLoadLimit != null);

        final BaseRecord miscBitsRecord = RecordSet.getRecord(44, aRecordSetMap);

        boolean mapAdjLimitExists;

        if (miscBitsRecord != null)
        {
            mapAdjLimitExists = (((Number) miscBitsRecord.getField("MiscBits3Mask").getValue()).intValue() & 0x20) != 0;
        }
        else
        {
            mapAdjLimitExists = false;
        }

        // For example, a model built while bit 0x20 was set has mdlLoadLimit assigned, so a map
        // whose record 44 has that bit cleared, or no record 44 at all, is rejected.
        return
            propRecordIdExists &&
            (loadLimitExists == mapAdjLimitExists);
    }

    public static boolean canDisplay(Map rsMap)
    {
        return RecordSet.containsAnyRecordId(FUEL_TABLE_RECORD_IDS, rsMap);
    }

}
