/*
 * Registers the MAF clamp settings as a sub-tab. It decides from the record fields whether the tab
 * can be shown, builds a MAFClampRecordModel from the tab's record set, and hands that model, with
 * the parent SettingsTab, to a MAFClampRecordView.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class MAFClampTab extends SettingsSubTab {

    public MAFClampTab(RecordSet records, SettingsTab parentTab) {
        super(records, parentTab);
    }

    /**
     * Delegates the field check to the model so the tab and the model agree on which field sets
     * are supported.
     */
    public static boolean canDisplay(Map Fields) {
        return MAFClampRecordModel.canDisplay(Fields);
    }

    @Override
    protected RecordModel createLocalModel() {
        return new MAFClampRecordModel(getRecordSet());
    }

    @Override
    protected AbstractView createView(RecordModel model) {
        // The cast relies on the model coming from createLocalModel above.
        MAFClampRecordModel mdMAFClamp = (MAFClampRecordModel)model;
        return new MAFClampRecordView(mdMAFClamp, (SettingsTab)getParentTab());
    }

    @Override
    protected String getTabTitle() {
        return "MAF Clamp";
    }

    @Override
    protected String getTipText() {
        return "Shows MAF clamp settings";
    }

    @Override
    protected String getTabHelpId() {
        return "ecmlink.mafclamp.tab";
    }

    @Override
    protected void resetTab() {
        super.resetTab();
        // The view may not exist yet, so the viewport is reset only after one has been built.
        if (getNullableView() != null) {
            ((MAFClampRecordView)getNullableView()).resetViewport();
        }
    }

}
