/*
 * Settings sub-tab titled AuxMaps that pairs AuxV1RecordModel with AuxV1RecordView: canDisplay
 * delegates to the model's check, createLocalModel builds the model from the tab's record set, and
 * createView wraps the model it is handed.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class AuxV1Tab extends SettingsSubTab {

    public AuxV1Tab(final RecordSet recordSet, final SettingsTab parentTab) {
        super(recordSet, parentTab);
    }

    public static boolean canDisplay(final Map recordMap) {
        return AuxV1RecordModel.canDisplay(recordMap);
    }

    @Override
    protected RecordModel createLocalModel() {
        return new AuxV1RecordModel(getRecordSet());
    }

    @Override
    protected AbstractView createView(final RecordModel recordModel) {
        // Unchecked cast: the model passed in has to be an AuxV1RecordModel, such as the one
        // createLocalModel builds, or a ClassCastException is raised.
        AuxV1RecordModel rModel = (AuxV1RecordModel)recordModel;
        return new AuxV1RecordView(rModel);
    }

    @Override
    protected String getTabTitle() { return "AuxMaps"; }
    @Override
    protected String getTipText() { return "Shows secondary map and fuel controls";}
    @Override
    protected String getTabHelpId() { return "ecmlink.auxmaps.tab"; }
}
