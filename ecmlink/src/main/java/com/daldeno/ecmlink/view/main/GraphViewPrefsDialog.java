/*
 * Dialog that edits graph view settings on two tabs. The local tab edits one view's cached
 * settings and offers a "Save as defaults" checkbox. The global tab edits the shared persisted
 * settings. Both tabs' editors are given this dialog's trigger channel, and the checkbox state is
 * exposed through useAsDefaultSelected.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.device.data.prefsedit.EditPref;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.ToggleButtonAdapter;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractDialog;
import com.jgoodies.uif.util.Resizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class GraphViewPrefsDialog extends AbstractDialog {
	private final GraphViewPrefs prefs;
	/**
	 * Backs the "Save as defaults" checkbox; it starts false and can be preset with
	 * setUseAsDefault.
	 */
	private final ValueHolder saveAsDefaultModel = new ValueHolder(false);
	
	JComponent contentPanel;
	
	public GraphViewPrefsDialog(Frame parent, GraphViewPrefs prefs) {
		super(parent);
		this.prefs = prefs;
		setTitle(MainResources.getString("graphprefs.title"));
	}

	protected void setResizable() {
		setResizable(true);
	}

	protected void resizeHook(JComponent dialogContent) {
		// Sizes the dialog content to a 4:3 aspect ratio.
		Resizer.FOUR2THREE.resizeDialogContent(dialogContent);
	}
	
	public void setUseAsDefault(boolean useAsDefault) {
		saveAsDefaultModel.setValue(useAsDefault);
	}
	
	public boolean useAsDefaultSelected() {
		return saveAsDefaultModel.booleanValue();
	}

	/**
	 * Built only once and kept in contentPanel, so later calls return the same component.
	 */
	protected JComponent buildContent() {
		if (contentPanel == null) {
			JPanel basicPanel = new JPanel(new BorderLayout());
			JTabbedPane tabbedPane = buildTabbedPane();
			basicPanel.add(tabbedPane, BorderLayout.CENTER);
			
			basicPanel.add(buildButtonBarWithOKCancelApply(), BorderLayout.SOUTH);
			contentPanel = basicPanel;
		}
		return contentPanel;
	}
	
	private JTabbedPane buildTabbedPane() {
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Local view settings", buildLocalTab());
		tabbedPane.addTab("Global settings", buildGeneralTab());
		return tabbedPane;
	}
	
	private Component buildLocalTab() {
		PanelBuilder builder = EditPref.createPanelBuilder();
		builder.setDefaultDialogBorder();
		// These editors come from getCachedViewEditPrefs, so they change only this view's cache.
		EditPref.addPrefsSection("Local preferences", prefs.getCachedViewEditPrefs(this), builder, getTriggerChannel());
		JCheckBox saveBox = new JCheckBox("Save as defaults");
		saveBox.setModel(new ToggleButtonAdapter(saveAsDefaultModel));
		saveBox.setToolTipText("Use these settings as defaults for new datalog tabs");
		// Adds a gap row of at least 20dlu, then a content row for the checkbox, then a related
		// gap. The checkbox spans six columns and is right-aligned.
		builder.appendRow(new RowSpec("max(20dlu;d)"));
		builder.nextRow();
		builder.appendRow(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
		builder.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
		builder.add(saveBox, new CellConstraints(1, builder.getRow(), 6, 1, CellConstraints.RIGHT, CellConstraints.DEFAULT));
		builder.nextLine(2);
		return builder.getPanel();
	}
	
	private Component buildGeneralTab() {
		PanelBuilder builder = EditPref.createPanelBuilder();
		builder.setDefaultDialogBorder();
		EditPref.addPrefsSection("General preferences", prefs.getPersistedViewEditPrefs(), builder, getTriggerChannel());
		return builder.getPanel();
	}
}
