/*
 * Builds the value models behind the antilag and knock settings from two records of a record set,
 * looked up by ids 7 and 13, so a view can bind its controls to them. initAndTrackModels reads bit
 * flags as booleans and numeric fields as strings, and passes each through track. The two speed
 * fields also get a speed unit filter before they are tracked. canDisplay requires both records to
 * be present, and isCompatibleWith applies the same check.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

/**
 * The presentation model for an ALSKnockRecord
 */
class ALSKnockRecordModel extends RecordModel {

  ValueModel mdlEnable;
  ValueModel mdlClutchEnable;
  ValueModelPlug mdlALSRPM;
  ValueModelPlug mdlALSDisableSpeed;
  ValueModelPlug mdlALSEnableSpeed;
  ValueModelPlug mdlALSTPS;
  ValueModelPlug mdlTiming;
  ValueModelPlug mdlFuel;
  ValueModelPlug mdlKnockRPM;
  ValueModelPlug mdlKnockTPS;

  /**
   * The constructor only hands the record set to initialize; the model fields are assigned in
   * initAndTrackModels.
   */
  ALSKnockRecordModel(RecordSet recordSet) {
    initialize(recordSet);
  }

  protected void initAndTrackModels(Map recordByIdMap) {
    BaseRecord alsRecord = RecordSet.getRecord(7, recordByIdMap);
    // The enable flag and the clutch flag (further down) read bits 1 and 2 of the same ALSBits
    // field.
    mdlEnable = track(mdlEnable, alsRecord.numberFieldAsBoolean("ALSBits", 1));
    mdlALSRPM = track(mdlALSRPM, alsRecord.numberFieldAsIntegerString("ALSRPMs32", 50));
    mdlTiming = track(mdlTiming, alsRecord.numberFieldAsString("ALSIgnDelay", 1));
    mdlFuel = track(mdlFuel, alsRecord.numberFieldAsString("ALSFT"));
    mdlClutchEnable = track(mdlClutchEnable, alsRecord.numberFieldAsBoolean("ALSBits", 2));
    // The speed models are built in three steps: create the model, install the MPH-based speed
    // filter, then track it. Track gets null as its first argument and its result is dropped, so
    // the field keeps the model created here.
    mdlALSDisableSpeed = alsRecord.numberFieldAsString("ALSLoSpd");
    UnitsHelper.installFilter(mdlALSDisableSpeed, "typeSpeedFromMPH");
    track(null, mdlALSDisableSpeed);
    mdlALSEnableSpeed = alsRecord.numberFieldAsString("ALSHiSpd");
    UnitsHelper.installFilter(mdlALSEnableSpeed, "typeSpeedFromMPH");
    track(null, mdlALSEnableSpeed);
    mdlALSTPS = track(mdlALSTPS, alsRecord.numberFieldAsString("ALSTPS"));

    BaseRecord knkRecord = RecordSet.getRecord(13, recordByIdMap);
    mdlKnockRPM = track(mdlKnockRPM, knkRecord.numberFieldAsIntegerString("KnckRPMThresh", 50));
    mdlKnockTPS = track(mdlKnockTPS, knkRecord.numberFieldAsString("KnckTPSThresh"));
  }

  /**
   * This is static so a tab can check for both records before it builds a model; it returns false
   * if either id is absent.
   */
  public static boolean canDisplay(Map recordById) {
    return RecordSet.containsRecordId(7, recordById) &&
           RecordSet.containsRecordId(13, recordById);
  }

  protected boolean isCompatibleWith(Map recordById) {
    return canDisplay(recordById);
  }

}
