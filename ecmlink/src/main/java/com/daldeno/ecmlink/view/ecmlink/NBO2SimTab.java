/*
 * Settings sub-tab that fills SettingsSubTab's hooks with NBO2SimRecordModel and
 * NBO2SimRecordView. canDisplay defers to the model's check, createLocalModel builds a model over
 * the tab's record set, and createView casts it back and passes the parent tab on.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class NBO2SimTab extends SettingsSubTab {
    public NBO2SimTab(RecordSet recordSet, SettingsTab parentTab) {
        super(recordSet, parentTab);
    }

    public static boolean canDisplay(Map map) {
        return NBO2SimRecordModel.canDisplay(map);
    }
    
    @Override
    protected RecordModel createLocalModel() {
        return new NBO2SimRecordModel(getRecordSet());
    }

    @Override
    protected AbstractView createView(RecordModel model) {
        NBO2SimRecordModel m = (NBO2SimRecordModel)model;
        // The parent must be a SettingsTab, because the view asks it for the action that opens
        // ECUIOTab.
        return new NBO2SimRecordView(m, (SettingsTab)getParentTab());
    }

    @Override
    protected String getTabTitle() {
        return "NBO2 sim";
    }

    @Override
    protected String getTipText() {
        return "Enables/configures narrowband simulation options";
    }

    @Override
    protected String getTabHelpId() {
        return "ecmlink.nbo2sim.tab";
    }
}
