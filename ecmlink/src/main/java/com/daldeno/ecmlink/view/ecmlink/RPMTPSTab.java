/*
 * Plugs the RPM/TPS record model and view into the SettingsSubTab hooks and supplies the tab's
 * title, tooltip and help id. Whether the tab can be shown at all is decided by
 * RPMTPSRecordModel.canDisplay on the persisted record map.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class RPMTPSTab extends SettingsSubTab
{
	// ========================================================================
	public RPMTPSTab(RecordSet recordSet, SettingsTab notifier)
    {
		super(recordSet, notifier);
	}

	public static boolean canDisplay(Map persistedRecordMap)
    {
        return RPMTPSRecordModel.canDisplay(persistedRecordMap);
	}

	// ========================================================================
	protected RecordModel createLocalModel()
    {
		return new RPMTPSRecordModel(this.getRecordSet());
	}

	// ========================================================================
	protected AbstractView createView(RecordModel model)
    {
		// The cast requires an RPMTPSRecordModel, such as the one createLocalModel builds; any
		// other RecordModel raises ClassCastException.
		return new RPMTPSRecordView((RPMTPSRecordModel)model);
	}

	// ========================================================================
	protected String getTabTitle()
    {
		return "RPM/TPS";
	}

	// ========================================================================
	protected String getTipText()
    {
		return "Shows RPM control and throttle position adjustments";
	}

	// ========================================================================
	protected String getTabHelpId()
    {
		return "ecmlink.rpmtps.tab";
	}
}
