package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The RecordModel for the SD VE table and displacement fields.
 */
public class SDRecordModel extends RecordModel {

    /**
     * The list model of the VE table.
     */
    ListModelPlug mdlVETable;
    public List volatileVETableList;
    public List persistedVETableList;

    /**
     * The value models
     */
    public ValueModel mdlPersistedMAPInputX;
    public ValueModel mdlPersistedMAPSelect;
    public ValueModel persistedDisplacement;
    ValueModelPlug mdlDisplacement;

    ValueModel mdlPersistedBaseMaf;
    ValueModel mdlSDEnable;

    public boolean isV1SD;
    public boolean isV2SD;
    public boolean isV3SD;

    static int[] supportedV1MiscBitsRecordIds = new int[]{
        40,
        41,
        44
    };

    static int[] mafCompRecordIdsWithBaseMAF = new int[]{
        38,
        49,
    };

    static int[] supportedSDRecordIds = new int[]{
        42,
        47,
        48
    };
    

    /**
     * Create an instance of this class, catching the MAP and select POJOs from the persisted record map.
     * Create list and value models from the volatile and persisted record maps as appropriate.
     * @param rs the RecordSet that holds all records of interest.
     */
    SDRecordModel(RecordSet rs) {
        Map persRecMap = rs.getPersistentRecordMap();

        // The SD version is taken from which record id is present; if more than one is present, 42
        // wins over 47 and 47 over 48 in getSDRecordId.
        isV1SD = RecordSet.containsRecordId(42, persRecMap);
        isV2SD = RecordSet.containsRecordId(47, persRecMap);
        isV3SD = RecordSet.containsRecordId(48, persRecMap);

        // Must run after the version flags are set, because initAndTrackModels reads them through
        // getSDRecordId.
        initialize(rs);

        BaseRecord rec2;

        if (isV1SD) {            
            rec2 = RecordSet.getRecord(supportedV1MiscBitsRecordIds, persRecMap);

            // get the MAPInput and select from the persisted record map
            mdlPersistedMAPInputX = rec2.getFeaturePlug("mapInputX");
            mdlPersistedMAPSelect = rec2.getFeaturePlug("mapSelectFeature");
        } else if (isV2SD || isV3SD) {
            rec2 = RecordSet.getRecord(44, persRecMap);

            // get the MAPInput and select from the persisted record map
            mdlPersistedMAPInputX = rec2.getFeaturePlug("mapInputX");
            mdlPersistedMAPSelect = rec2.getFeaturePlug("mapSelectFeature");
        }

        // This record is optional; when it is absent the base MAF model stays null and
        // deregisterModel skips it.
        rec2 = RecordSet.getRecord(mafCompRecordIdsWithBaseMAF, persRecMap);

        if (rec2 != null) {
            mdlPersistedBaseMaf = rec2.numberFieldAsInteger("BaseMAFSelect");
        }

        final BaseRecord rec = RecordSet.getRecord(getSDRecordId(), persRecMap);        

        // get the list and display it and initialize the VE list
        List tmpPList = (List) rec.numberListField("SDVETable").getValue();
        // The persistent list is expected to be an ArrayList; any other List type fails the cast
        // here.
        persistedVETableList = (ArrayList)tmpPList;
        volatileVETableList = mdlVETable.getLocalArrayListValue();
        
        persistedDisplacement = rec.getField("DisplacementAdj");
    }

    public void deregisterModel() {
        super.deregisterModel();

        if (mdlPersistedBaseMaf != null) {
            ((ValueModelPlug) mdlPersistedBaseMaf).unplug();
        }

        ((ValueModelPlug) mdlPersistedMAPInputX).unplug();
        ((ValueModelPlug) mdlPersistedMAPSelect).unplug();
    }

    protected void initAndTrackModels(Map volatileRecordMap) {
        BaseRecord rec = RecordSet.getRecord(getSDRecordId(), volatileRecordMap);

        // track the n/v fields
        mdlDisplacement = (ValueModelPlug) track(mdlDisplacement, rec.numberFieldAsString("DisplacementAdj", 1));

        // track the VE table list
        mdlVETable = (ListModelPlug) track(mdlVETable, rec.numberListField("SDVETable"));

        // The SD enable flag, bit 0x80 of SDCtl, is tracked only for the record 47 layout.
        if (isV2SD) {
            mdlSDEnable = track(mdlSDEnable, rec.numberFieldAsBoolean("SDCtl", 0x80));
        }
    }

    /**
     * Return true if this record model can display this record set.  Different generation PCMs will not have
     * the same feature set.
     * @param persRecMap the map to check for compatibility
     * @return true if this record model can display this record set.
     */
    public static boolean canDisplay(Map persRecMap) {           
        // Each SD record version needs its own supporting records: 42 needs one misc-bits record
        // plus 38, 47 needs 44, and 48 needs 44 and 49.
        if(RecordSet.containsRecordId(42, persRecMap))
        {
            return RecordSet.containsAnyRecordId(supportedV1MiscBitsRecordIds, persRecMap) &&
                        RecordSet.containsRecordId(38, persRecMap);
        }
        else if(RecordSet.containsRecordId(47, persRecMap))
        {
            return RecordSet.containsRecordId(44, persRecMap);
        }
        else if(RecordSet.containsRecordId(48, persRecMap))
        {
            return RecordSet.containsRecordId(44, persRecMap) &&
                RecordSet.containsRecordId(49, persRecMap);
        }
        else {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if this model is compatible with the
     * specified record map.
     *
     * @return <code>true</code> if this model is compatible with the
     *         specified record map
     */
    protected boolean isCompatibleWith(Map persRecMap) {
        return RecordSet.containsRecordId(getSDRecordId(), persRecMap);
    }

    private int getSDRecordId()
    {
        // With no flag set this falls through to 48.
        return isV1SD ? 42 : isV2SD ? 47 : 48;
    }
}
