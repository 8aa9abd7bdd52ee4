/*
 * Base class for main-window tab panels. Each instance takes the MainModel singleton and its
 * MainActions when constructed, so subclasses can already use both in their own constructors.
 */
package com.daldeno.ecmlink.view.main.tabs;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.TrackedTabPanel;

public abstract class MainTabPanel extends TrackedTabPanel {
    public static final int MAX_TAB_NAME_LENGTH = 25;

    protected final MainModel mainModel;
    protected final MainActions mainActions;

    public MainTabPanel() {
        super();
        mainModel = MainModel.getInstance();
        mainActions = mainModel.getMainActions();
    }
}
