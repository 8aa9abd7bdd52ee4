/*
 * Provides timing adjustments as a settings sub-tab titled "Timing". The superclass hooks create a
 * TimingRecordModel and a TimingRecordView over it, and canDisplay is answered by the model.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class TimingTab extends SettingsSubTab {

	public TimingTab(RecordSet recordSet, SettingsTab enclosingTab){
		super(recordSet, enclosingTab);
	}
	
	public static boolean canDisplay(Map recordMap) {
		return TimingRecordModel.canDisplay(recordMap);
	}
		
	@Override
	protected RecordModel createLocalModel() {
		return new TimingRecordModel(getRecordSet());
	}

	@Override
	protected AbstractView createView(RecordModel localModel) {
		TimingRecordModel myModel = (TimingRecordModel)localModel;
		return new TimingRecordView(myModel);
	}

	@Override
	protected String getTabTitle() {
		return "Timing";
	}

	@Override
	protected String getTipText() {
		return "Shows timing adjustments";
	}

	@Override
	protected String getTabHelpId() {
		return "ecmlink.timing.tab";
	}

	@Override
	protected void resetTab() {
		super.resetTab();
		// The view may not exist yet, so its viewport is reset only when it does.
		if (getNullableView()!=null)
			((TimingRecordView)getNullableView()).resetViewport();
	}

}
