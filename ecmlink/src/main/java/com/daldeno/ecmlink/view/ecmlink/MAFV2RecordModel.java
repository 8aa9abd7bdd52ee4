/*
 * Binds the MAF compensation fields of a record set holding record 6 or record 15, and records
 * whether record 15 is present. Initialisation takes the compensation list from the record
 * RecordSet.getRecord returns for those ids, keeps the persisted pass's list as a baseline, and
 * tracks the MAF selector only when record 15 is present.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.ValueModelPlug;

import java.util.Map;

class MAFV2RecordModel extends RecordModel
{

  ListModelPlug mdlCompTbl; //no setter method
  //Float8Field instances
  ListModelPlug persistedMdlCompTbl;
  ValueModelPlug mdlMafSelector;

  boolean v2Ind; //dynamically resolved by record set passed to constructor
  static final int[] compatibleRecordIds = new int[] {6, 15};

  MAFV2RecordModel(RecordSet recordSet) {
    initialize(recordSet);
  }

  boolean isV2() {
    return v2Ind;
  }

  protected void initAndTrackModels(Map map) {
    if (RecordSet.containsRecordId(15, map)) {
      // v2Ind is only set here and never cleared, so once record 15 is seen the model stays in v2
      // mode.
      v2Ind = true;
    }
    BaseRecord record = RecordSet.getRecord(compatibleRecordIds, map);

    ListModelPlug tempMdlCompTbl = (ListModelPlug) record.
        numberListField("MafComp");
    // Only the persisted pass stores its list, giving the adapter a fixed baseline to read from.
    if (doingPersistedCreate) {
      persistedMdlCompTbl = tempMdlCompTbl;
    }
    mdlCompTbl = (ListModelPlug) track(mdlCompTbl, tempMdlCompTbl);
    if (v2Ind) {
      mdlMafSelector = (ValueModelPlug) track(mdlMafSelector,
                                              record.numberFieldAsInteger(
          "MAFSelect"));
    }
  }

  protected boolean isCompatibleWith(Map recordIdToRecordMap) {
    boolean v1Compatible = RecordSet.containsRecordId(6, recordIdToRecordMap);
    boolean v2Compatible = RecordSet.containsRecordId(15, recordIdToRecordMap);

    // A v2 model requires record 15 and a v1 model requires record 6; the other id does not count.
    return isV2() ? v2Compatible : v1Compatible;
  }

  //STATICS

  public static boolean canDisplay(Map recordIdToRecordMap) {
    return RecordSet.containsAnyRecordId(compatibleRecordIds,
                                         recordIdToRecordMap);
  }
}
