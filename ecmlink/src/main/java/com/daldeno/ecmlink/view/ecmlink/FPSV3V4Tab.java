/*
 * Connects the fuel pressure solenoid settings to the settings tabs. createLocalModel wraps the
 * record set in an FPSV3V4RecordModel, and createView turns that model into an FPSV3V4RecordView.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class FPSV3V4Tab extends SettingsSubTab {

  public FPSV3V4Tab(RecordSet records, SettingsTab parent) {
    super(records, parent);
  }

  /**
   * Lets callers test the record map before creating the tab, by delegating to
   * FPSV3V4RecordModel.canDisplay.
   */
  public static boolean canDisplay(Map records) {
    return FPSV3V4RecordModel.canDisplay(records);
  }

  protected RecordModel createLocalModel() {
    return new FPSV3V4RecordModel(getRecordSet());
  }

  protected AbstractView createView(RecordModel model) {
    // The cast holds as long as the model comes from createLocalModel above.
    FPSV3V4RecordModel fpsModel = (FPSV3V4RecordModel) model;
    return new FPSV3V4RecordView(fpsModel);
  }

  protected String getTabTitle() {
    return "FPS";
  }

  protected String getTipText() {
    return "Shows fuel pressure solenoid activation controls";
  }

  protected String getTabHelpId() {
    return "ecmlink.fps.tab";
  }
}
