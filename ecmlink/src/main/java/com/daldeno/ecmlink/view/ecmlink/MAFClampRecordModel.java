/*
 * Binds the MAF clamp settings to whichever of the records 9, 27 or 39 is in the record set. It
 * exposes the VE table, the clamp point with its useMDP and clampEnable properties, an optional
 * MAP offset and an optional mapInputX flag from the misc-bits record. Record 9 uses the 0–8000
 * RPM range, and the other two use the shifted range.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkRecordAdapter;
import com.daldeno.ecmlink.device.records.BaseField;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.UnpluggablePropertyAdapter;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

class MAFClampRecordModel extends RecordModel {
  ListModelPlug mdlVETbl;
  ValueModelPlug mdlClampPoint;
  ValueModelPlug mdlMAPOffset;
  ValueModel mdlUseMDP;
  ValueModel mdlClampEnable;
  ValueModel mdlMAPInputX;

  Object mafClampRecordId;
  boolean isRPMShifted;

  private final static int[] MAF_CLAMP_RECORD_IDS = new int[] {
    9,
    27,
    39
  };

  MAFClampRecordModel(RecordSet recordSet) {
    initialize(recordSet);
  }

  /**
   * Each track call takes the previous model and rebinds it to the new record. mdlMAPOffset is
   * left as it was when the record lacks the feature.
   */
  protected void initAndTrackModels(Map newPrecs) {
    final BaseRecord rec = RecordSet.getRecord(MAF_CLAMP_RECORD_IDS, newPrecs);
    mafClampRecordId = rec.getRecordID();
    // Only record 9 is unshifted; for example, record 27 gives true.
    isRPMShifted = !new Integer(9).equals(mafClampRecordId);
    mdlVETbl = track(mdlVETbl, rec.numberListField("VETbl"));
    mdlClampPoint = track(mdlClampPoint, rec.numberFieldAsString("MAFClampPnt"));
    if (rec.hasFeature("mapOffsetFeature")) {
      mdlMAPOffset = track(mdlMAPOffset, rec.getFeaturePlug("mapOffsetFeature"));
    }

    BaseField clampField = rec.getField("MAFClampPnt");
    mdlUseMDP = track(mdlUseMDP, new UnpluggablePropertyAdapter(clampField, "useMDP"));
    mdlClampEnable = track(mdlClampEnable, new UnpluggablePropertyAdapter(clampField, "clampEnable"));

    BaseRecord rec2 = RecordSet.getRecord(ECMLinkRecordAdapter.MISC_BITS_RECORD_IDS, newPrecs);
    if (rec2 != null) {
      if (rec2.hasFeature("mapInputX")) {
        ValueModelPlug mdlTmp = rec2.getFeaturePlug("mapInputX");
        // The plug is always tracked, but it is exposed as mdlMAPInputX only during a persisted
        // create.
        track(null, mdlTmp, false);
        if (doingPersistedCreate) {
          mdlMAPInputX = mdlTmp;
        }
      }
    }
  }

  /**
   * Compatible only when the same MAF clamp record id is found again, so a change between record
   * variants counts as incompatible.
   */
  protected boolean isCompatibleWith(Map precs) {
    final BaseRecord rec = RecordSet.getRecord(MAF_CLAMP_RECORD_IDS, precs);
    return rec != null && rec.getRecordID().equals(mafClampRecordId);
  }

  public static boolean canDisplay(Map precs) {
    return RecordSet.containsAnyRecordId(MAF_CLAMP_RECORD_IDS, precs);
  }
}
