package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.value.ValueModel;

import java.util.List;
import java.util.Map;

/**
 * Presentation model that gets info from a dash settings record.
 */
class DashRecordModel extends RecordModel
{
 // data models: backed by the record's fields
 ValueModel mdlGauge;
 ValueModelPlug mdlKnock, mdlTemp, mdlTempOff;
 // value models not directly related to the data in the record
 Object dashRecordId;

 // value model choices
 List gaugeChoices;

 /* the ids for the dash records */
 static final int[] DASH_RECORD_IDS = new int[] {10, 19, 43};

 /**
  * Constructor - calls initialize() which does the real work of creating
  * the data models.
  *
  * @param recordSet - RecordSet we're associated with
  */
 DashRecordModel(RecordSet recordSet)
 {
  initialize(recordSet);
 }

 /**
  * Creates and tracks the data models.
  * @param setInfo
  */
 protected void initAndTrackModels(Map setInfo)
 {
  // Uses the first dash record found among the known ids; the calls below assume one is present.
  BaseRecord record = RecordSet.getRecord(DASH_RECORD_IDS, setInfo);

  // remember which record we're associated with
  if (doingPersistedCreate) dashRecordId = record.getRecordID();

  // init the data models, but using the ones in our record's fields
  mdlKnock = track(mdlKnock, record.numberFieldAsString("knockMILX"));
  // The temperature models are replaced directly rather than passed through track's previous
  // value, because each gets a new unit filter.
  mdlTemp = record.numberFieldAsString("TempMILX");
  UnitsHelper.installFilter(mdlTemp, "typeTemperatureFromF");
  // Tracked with no previous model, so the filtered holder stays tracked.
  track(null, mdlTemp);  // permanently track the temp filter value holder
  mdlTempOff = record.numberFieldAsString("CoolTempOffset");
  UnitsHelper.installFilter(mdlTempOff, "typeOffsetTemperatureFromF");
  track(null, mdlTempOff);  // permanently track the tempOff filter value holder
  // Only 2G and 1G devices get a gauge model; for any other device mdlGauge and gaugeChoices stay
  // unset and the view omits the combo box.
  boolean is2G = ECMLinkDeviceMap.is2GDSMDevice(record.getDeviceId()),
          is1G = ECMLinkDeviceMap.is1GDSMDevice(record.getDeviceId());
  AbstractGaugeModel m = null;
  if (is2G)
   m = new Gauge2GModel(record);
  else if (is1G)
   m = new Gauge1GModel(record);
  if (m != null) {
   mdlGauge = track(mdlGauge, m);
   gaugeChoices = m.getComboListValues();
  }

 }

 /**
  * Static method for detecting if the dash tab should be displayed for a particular recordset.
  * @param setInfo  Info representing a running capture, a recordset, or an opened file 
  * @return true if any dash record is present
  */
 public static boolean canDisplay(Map setInfo)
 {
  return RecordSet.containsAnyRecordId(DASH_RECORD_IDS, setInfo);
 }

 /**
  * We are compatible with a record set whose dash record has the same ID as the one we remember.
  */
 protected boolean isCompatibleWith(Map setInfo)
 {
  boolean compat = false;

  // get dash record.  They must have the same ID (or both be null)
  BaseRecord lin = RecordSet.getRecord(DASH_RECORD_IDS, setInfo);

  // compare id with the remembered dash record id
  compat = lin != null && BindingUtils.equals(lin.getRecordID(), dashRecordId);

  return compat;
 }

}
