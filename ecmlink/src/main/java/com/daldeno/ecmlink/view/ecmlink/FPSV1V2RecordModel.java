/*
 * Exposes the fuel pump settings of record 14 (V1) or record 18 (V2) as tracked value models.
 * initAndTrackModels marks the model as V2 when record 18 is present and adds the timing field
 * only then. isCompatibleWith checks a new record map against that chosen version, while
 * canDisplay accepts either record.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkRecordAdapter;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

class FPSV1V2RecordModel extends RecordModel {
  ValueModel mdlEnable;
  ValueModel mdlNormal;
  ValueModelPlug mdlRPMLo;
  ValueModelPlug mdlRPMHi;
  ValueModelPlug mdlTPS;
  ValueModelPlug mdlKnck;
  ValueModelPlug mdlTiming; // V2 Only

  ValueModelPlug mdlSpd;
  boolean v2Ind;

  FPSV1V2RecordModel(RecordSet recordSet) {
    initialize(recordSet);
  }

  boolean isV2() {
    return v2Ind;
  }

  @SuppressWarnings("unchecked")
  protected void initAndTrackModels(Map map) {
    // Presence of record 18 marks the model as V2; this code only ever sets the flag to true.
    if(RecordSet.containsRecordId(18, map))
      v2Ind = true;

    BaseRecord rec = RecordSet.getRecord(ECMLinkRecordAdapter.FPS_V1V2RECORD_IDS, map);

    // Bits 0x80 and 0x40 of the same FPSCtl field back the enable and normal flags.
    mdlEnable = track(mdlEnable, rec.numberFieldAsBoolean("FPSCtl", 0x80));
    mdlNormal = track(mdlNormal, rec.numberFieldAsBoolean("FPSCtl", 0x40));
    mdlRPMLo = track(mdlRPMLo, rec.numberFieldAsIntegerString("FPSRPMLo", 50));
    mdlRPMHi = track(mdlRPMHi, rec.numberFieldAsIntegerString("FPSRPMHi", 50));
    mdlTPS = track(mdlTPS, rec.numberFieldAsString("FPSTPS"));
    // Unlike the other fields, the speed plug is reassigned directly, given the MPH units filter,
    // and only then tracked, with null as the previous model.
    mdlSpd = rec.numberFieldAsString("FPSSpeed");
    UnitsHelper.installFilter(mdlSpd, "typeSpeedFromMPH");
    track(null, mdlSpd);

    mdlKnck = track(mdlKnck, rec.numberFieldAsString("FPSKnock"));
    // FPSIgnAdj is read only for V2, so mdlTiming stays null on a V1 record.
    if(v2Ind)
      mdlTiming = track(mdlTiming, rec.numberFieldAsString("FPSIgnAdj"));
  }

  protected boolean isCompatibleWith(Map map) {
    boolean hasV1Record = RecordSet.containsRecordId(14, map);
    boolean hasV2Record = RecordSet.containsRecordId(18, map);

    // A map holding only record 14 passes for a V1 model but fails for a V2 model, which needs
    // record 18.
    return (isV2() ? hasV2Record : hasV1Record);
  }

  public static boolean canDisplay(Map<Integer, BaseRecord> map) {
    return RecordSet.containsRecordId(14, map) || RecordSet.containsRecordId(18, map);
  }
}
