/*
 * Hooks the misc controls into the settings sub-tab framework. canDisplay defers to
 * MiscRecordModel, createLocalModel builds that model from the tab's record set, and createView
 * wraps it in a MiscRecordView.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

/**
 * Provides a tab to show  miscellaneous controls.
 */
public class MiscTab extends SettingsSubTab {

    public MiscTab(RecordSet recordSet, SettingsTab parent) {
        super(recordSet, parent);
    }

    public static boolean canDisplay(Map persistMap) {
        return MiscRecordModel.canDisplay(persistMap);
    }

    protected RecordModel createLocalModel() {
        return new MiscRecordModel(getRecordSet());
    }

    protected AbstractView createView(RecordModel rmodel) {
        // The cast relies on createLocalModel always producing a MiscRecordModel.
        MiscRecordModel model = (MiscRecordModel) rmodel;
        return new MiscRecordView(model);
    }

    protected String getTabTitle() {
        return "Misc";
    }

    protected String getTipText() {
        return "Shows a miscellaneous collection of controls";
    }

    protected String getTabHelpId() {
        return "ecmlink.misc.tab";
    }
}
