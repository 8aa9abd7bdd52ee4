/*
 * Settings sub-tab for MAF compensation: it builds an MAFV3RecordModel from the record set and
 * shows it in an MAFV3RecordView. Before saving, it may ask the user to confirm a switch to
 * selector value 6, which the view's combo lists label Speed Density, and it resets the chart
 * viewport whenever the tab is reset.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.OptionalMessageDialog;
import com.jgoodies.uif.AbstractView;

import java.io.IOException;
import java.util.Map;

public class MAFV3Tab extends SettingsSubTab
{
	public MAFV3Tab(RecordSet recordSet, SettingsTab parentSettings)
	{
		super(recordSet, parentSettings);
	}

	/**
	 * Delegates to the model, so the tab appears exactly when the model can handle the record map.
	 */
	public static boolean canDisplay(Map recordMap)
	{
		return MAFV3RecordModel.canDisplay(recordMap);
	}

	protected RecordModel createLocalModel()
	{
		return new MAFV3RecordModel(getRecordSet());
	}

	protected AbstractView createView(RecordModel recordModel)
	{
		MAFV3RecordModel model = (MAFV3RecordModel) recordModel;
		return new MAFV3RecordView(model);
	}

	protected String getTabTitle()
	{
		return "MAF Comp";
	}

	protected String getTipText()
	{
		return "Shows active MAF compensation";
	}

	protected String getTabHelpId()
	{
		return "ecmlink.mafcomp.tab";
	}

	void saveTabToECU() throws IOException, DeviceException
	{
		MAFV3RecordModel model = (MAFV3RecordModel) getRecordModel();

		//only want to show warning if its enabled and wasnt enabled before
		final int persistedVal = ((Number) model.persistedMdlMafSelector.getValue()).intValue();
		final int currentVal = ((Number) model.mdlMafSelector.getValue()).intValue();
		// The warning appears only when the selector is 6, differs from the value already in the
		// ECU's persisted record, and the user has not turned this message off.
		if (currentVal == 6
				&& currentVal != persistedVal
				&& OptionalMessageDialog.isShowingMsg("mafcomp.sdwarning.msg"))
		{
			// show warning for speed density stuff
			OptionalMessageDialog dialog = new OptionalMessageDialog(MainModel.getDefaultParentFrame(),
					"mafcomp.sdwarning.msg", ECMLinkResources.getResourceBundle());
			dialog.setDoCancel(true);
			dialog.setOkText("Continue");
			DialogUtil.safeDispatchThreadCall(dialog, "open");
			// A cancel returns without calling super.saveTabToECU, so nothing is written to the
			// ECU.
			if (dialog.hasBeenCanceled())
				return;
		}

		super.saveTabToECU();
	}

	protected void resetTab()
	{
		super.resetTab();
		// The view may not exist yet if the tab was never built; resetViewport needs it, so the
		// call is skipped.
		if (getNullableView() != null)
			((MAFV3RecordView) getNullableView()).resetViewport();
	}
}
