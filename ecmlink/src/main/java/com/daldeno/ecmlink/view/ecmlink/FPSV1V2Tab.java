package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

/**
 * @summary Fuel pressure solenoid settings
 */
public class FPSV1V2Tab extends SettingsSubTab {

    /**
     * Title, tip, help id and the view are supplied to the base sub-tab through the overrides
     * below.
     */
    public FPSV1V2Tab(RecordSet rs, SettingsTab parent) {
        super(rs, parent);
    }

    /**
     * Determines whether we should be displayed.
     *
     * @param recMap Map of records
     * @return True if we should be shown in UI
     */
    public static boolean canDisplay(Map recMap) {
        // Visibility follows the record model's own check, so the tab and its model accept the
        // same record maps.
        return (FPSV1V2RecordModel.canDisplay(recMap));
    }

    protected RecordModel createLocalModel() {
        return new FPSV1V2RecordModel(getRecordSet());
    }

    protected AbstractView createView(RecordModel mdl) {
        // The cast holds because createLocalModel always returns this model type.
        FPSV1V2RecordModel localMdl = (FPSV1V2RecordModel)mdl;
        return new FPSV1V2RecordView(localMdl);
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
