/*
 * Settings sub-tab for ECU analog inputs that builds an ECUIORecordModel and wraps it in a single
 * ECUIORecordView. The first time the tab goes live on an ECMLinkConfigRecordSet, it subscribes to
 * alias-assignment changes so the view reloads its model. deregisterTab removes that subscription
 * before the base class tears the tab down.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.data.AliasAssignmentInterface;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSet;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.List;
import java.util.Map;

public class ECUIOTab extends SettingsSubTab {
	ECUIORecordView view;
	/**
	 * Non-null only between the first live switch on a config record set and deregisterTab, which
	 * clears it so a later live switch subscribes again.
	 */
	AliasAssignmentInterface assignmentListener;
	
	public ECUIOTab( RecordSet rs, SettingsTab parentTab) {
		super( rs, parentTab);
	}

	public static boolean canDisplay( Map rsMap) {
		return ECUIORecordModel.canDisplay(rsMap);
	}

	@Override
	void setLiveView(boolean bLive) {
		super.setLiveView(bLive);
		// A listener is added the first time the tab goes live. When aliases change, the view
		// reloads its local model from prefs.
		if( bLive && assignmentListener == null && getRecordSet() instanceof ECMLinkConfigRecordSet) {
			ECMLinkConfigRecordSet rs = (ECMLinkConfigRecordSet) getRecordSet();
			// The listener ignores the list it receives and reloads the view's model from prefs;
			// it checks view for null because it can fire before createView has run.
			assignmentListener = new AliasAssignmentInterface() {
				@Override
				public void newAliasAssignments(List aliasAssignments) {
					if(ECUIOTab.this.view != null) {
						ECUIOTab.this.view.loadLocalModelFromPrefs();
					}
				}
			};
			rs.addAliasAssignmentListener(assignmentListener);
		}
		if( view != null)
			view.setLiveView(bLive);
	}
	
	@Override
	void deregisterTab() {
		if( assignmentListener != null) {
			ECMLinkConfigRecordSet rs = ((ECMLinkConfigRecordSet) getRecordSet());
			// The cast holds because assignmentListener is only set when the record set is an
			// ECMLinkConfigRecordSet.
			rs.removeAliasAssignmentListener(assignmentListener);
			assignmentListener = null;
		}
		super.deregisterTab();
	}

	@Override
	protected RecordModel createLocalModel() {
		return new ECUIORecordModel(getRecordSet());
	}

    @Override
    protected synchronized AbstractView createView(RecordModel model) {
    	// The view is built once and reused; a model passed to a later call is not given to the
    	// existing view.
    	if( view == null) {
    		view = new ECUIORecordView((ECUIORecordModel) model);
    	}
		// The view's live state is taken from the parent tab each time it is returned.
		view.setLiveView( getParentTab().isLiveView());
		return view;
    }

	@Override
	protected String getTabTitle() {
		return "ECU Inputs";
	}

	@Override
	protected String getTipText() {
		return "Configures details about analog inputs to the ECU";
	}

	@Override
	protected String getTabHelpId() {
		return ECMLinkResources.ECMLINK_ECUIO_TAB_HELP_ID;
	}
}
