/*
 * Plugs the MAF compensation screen into the settings tabs. The tab is offered when either
 * compatible record is present, builds a MAFV2RecordModel over the tab's record set, and wraps
 * that model in a MAFV2RecordView.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class MAFV2Tab extends SettingsSubTab
{
  public MAFV2Tab(RecordSet recordSet, SettingsTab parentTab) {
    super(recordSet, parentTab);
  }

  //STATICS
  public static boolean canDisplay(Map recordIdToRecordMap) {
    return MAFV2RecordModel.canDisplay(recordIdToRecordMap);
  }

  //****PROTECTED METHODS****

  protected RecordModel createLocalModel() {
    return new MAFV2RecordModel(getRecordSet());
  }

  protected AbstractView createView(RecordModel localModel) {
    MAFV2RecordModel recordModel = (MAFV2RecordModel) localModel;
    return new MAFV2RecordView(recordModel);
  }

  protected String getTabTitle(){
    return "MAF Comp";
  }

  protected String getTipText(){
    return "Shows active MAF compensation";
  }

  protected String getTabHelpId() {
    return "ecmlink.mafcomp.tab";
  }

  protected void resetTab(){
    super.resetTab();
    // The view may not be built yet, so the viewport reset runs only when one exists.
    if (getNullableView() != null) {
      ( (MAFV2RecordView) getNullableView()).resetViewport();
    }
  }

}
