/*
 * A settings sub-tab for fuel adjustments. It can be shown when FuelRecordModel.canDisplay accepts
 * the record map. It builds a FuelRecordModel from its record set and a FuelRecordView for that
 * model and the parent settings tab. Resetting the tab also resets the view's viewport.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class FuelTab extends SettingsSubTab
{
	public FuelTab(RecordSet rs, SettingsTab parentTab)
	{
		super(rs, parentTab);
	}

	public static boolean canDisplay(Map rsMap)
	{
		return FuelRecordModel.canDisplay(rsMap);
	}

	protected RecordModel createLocalModel()
	{
		return new FuelRecordModel(getRecordSet());
	}

	protected AbstractView createView(RecordModel localModel)
	{
		final FuelRecordModel frm = (FuelRecordModel) localModel;
		return new FuelRecordView(frm, (SettingsTab) getParentTab());
	}

	protected String getTabTitle()
	{
		return "Fuel";
	}

	protected String getTipText()
	{
		return "Shows fuel adjustments";
	}


	protected String getTabHelpId()
	{
		return "ecmlink.fuel.tab";
	}


    protected void resetTab()
	{
		super.resetTab();
		// The view may not have been created yet, so the viewport is reset only when it exists.
		if (getNullableView()!=null)
		{
			((FuelRecordView)getNullableView()).resetViewport();
		}
	}

}
