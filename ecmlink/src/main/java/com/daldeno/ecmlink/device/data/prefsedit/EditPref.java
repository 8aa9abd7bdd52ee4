/*
 * Base for one preference row in a form. A DataPreferencesAdapter wraps the preference in a
 * BufferedValueModel, so edits stay buffered until the trigger commits them. Subclasses set the
 * value component, and installComponents lays out label, value and units in the six-column form
 * from createPanelBuilder. installComponents also replaces the placeholder trigger with the
 * caller's, so rows of one form commit together. addPrefsSection adds an optional heading
 * separator and then each row in list order.
 */
package com.daldeno.ecmlink.device.data.prefsedit;

import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.Trigger;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif.action.ActionReader;
import com.jgoodies.uif.component.UIFButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public abstract class EditPref {

	/**
	 * This is null when a Class was passed as the default. In that case the type is given but
	 * there is no default value.
	 */
	protected final Object defaultValue;
	protected final String key;
	protected final BufferedValueModel bufferedModel;

	protected String labelText;
	protected String unitText;

	protected JComponent labelComponent;
	protected JComponent unitComponent;
	protected JComponent valueComponent;

	protected String toolTipText;

	protected UIFButton defBtn;

	/** placeholder trigger, replaced by the trigger channel given in installComponents */
	protected static final Trigger DUMMY_TRIGGER = new Trigger();

	public EditPref(Preferences prefs, String key, Object defaultValue) {
		this.key = key;
		if (defaultValue instanceof Class) {
			this.defaultValue = null;
		} else {
			this.defaultValue = defaultValue;
		}
		// The adapter receives the original argument, so it can still read the value type from a
		// Class.
		DataPreferencesAdapter prefsAdapter = new DataPreferencesAdapter(prefs, key, defaultValue);
		bufferedModel = new BufferedValueModel(prefsAdapter, DUMMY_TRIGGER);
	}

	/**
	 * Used for rows with no preference behind them. bufferedModel stays null, so installComponents
	 * skips setting a trigger.
	 */
	public EditPref() {
		this.key = null;
		this.defaultValue = null;
		this.bufferedModel = null;
	}

	public BufferedValueModel getBufferedValueModel() {
		return bufferedModel;
	}

	public void installComponents(PanelBuilder pb, ValueModel trigger) {
		if (bufferedModel != null) {
			bufferedModel.setTriggerChannel(trigger);
		}
		// Each row adds a content row and a gap row. Columns advance by 2 to step over the gap
		// columns, and nextLine(2) steps past the gap row.
		pb.appendRow(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
		pb.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);

		addLabel(pb);
		pb.nextColumn(2);

		addValue(pb);
		pb.nextColumn(2);

		addUnits(pb);
		pb.nextLine(2);
	}

	protected void addLabel(PanelBuilder pb) {
		if (labelComponent != null) {
			pb.add(labelComponent);
		} else if (labelText != null) {
			pb.addLabel(labelText);
		}
	}

	protected void addValue(PanelBuilder pb) {
		if (valueComponent != null) {
			pb.add(valueComponent);
			// The tooltip is applied only when a value component is added.
			if (toolTipText != null) {
				valueComponent.setToolTipText(toolTipText);
			}
		}
	}

	protected void addUnits(PanelBuilder pb) {
		if (unitComponent != null) {
			pb.add(unitComponent);
		} else if (unitText != null) {
			pb.addLabel(unitText);
		}
	}

	protected void installDefaultSelectAction(AbstractButton btn) {
		btn.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Writes the default into the buffer, so the reset is kept only when the
					// trigger commits. A Class default writes null.
					bufferedModel.setValue(defaultValue);
				}
			}
		);
	}

	/**
	 * The columns are a right-aligned label, a gap, the value, a gap, the units, and a last column
	 * that takes any extra width.
	 */
	public static PanelBuilder createPanelBuilder() {
		List colSpecs = new ArrayList();
		colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);
		colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);
		colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.FILL_PREF_GROW_COLSPEC);
		List rowSpecs = new ArrayList();
		// Rows start empty. installComponents and addPrefsSection append them as content is added.
		FormLayout form = DialogUtil.createFormLayout(colSpecs, rowSpecs);
		return new PanelBuilder(form);
	}

	public static void addPrefsSection(String heading, List editPrefs, PanelBuilder pb, ValueModel trigger) {
		EditPref.addPrefsSection(new EditPrefsSection(heading, editPrefs), pb, trigger);
	}

	public static void addPrefsSection(EditPrefsSection section, PanelBuilder pb, ValueModel trigger) {
		String headingText = section.getHeadingText();
		List editPrefs = section.getEditPrefs();
		// A section with a null heading gets no separator row.
		if (headingText != null) {
			pb.appendRow(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
			pb.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
			pb.addSeparator(headingText);
			pb.nextLine(2);
		}
		for (Iterator itr = editPrefs.iterator(); itr.hasNext();) {
			EditPref curPref = (EditPref) itr.next();
			curPref.installComponents(pb, trigger);

		}
	}

	public void set(String labelText, String toolTipText, String unitText) {
		setLabelText(labelText);
		setToolTipText(toolTipText);
		setUnitText(unitText);
	}

	public void configureLabelAndTooltip(ResourceBundle rb, String key) {
		// The label falls back to the key itself. The tooltip is replaced only when the bundle has
		// one.
		String labelText = ActionReader.getString(rb, key + ".label", key);
		String tooltipText = ActionReader.getString(rb, key + ".tooltip", null);
		setLabelText(labelText);
		if (tooltipText != null) {
			setToolTipText(tooltipText);
		}
	}

	public String getToolTipText() {
		return toolTipText;
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	public String getLabelText() {
		return labelText;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public JComponent getLabelComponent() {
		return labelComponent;
	}

	public void setLabelComponent(JComponent labelComponent) {
		this.labelComponent = labelComponent;
	}

	public JComponent getUnitComponent() {
		return unitComponent;
	}

	public void setUnitComponent(JComponent unitComponent) {
		this.unitComponent = unitComponent;
	}

	public String getUnitText() {
		return unitText;
	}

	public void setUnitText(String unitText) {
		this.unitText = unitText;
	}

	public void installDefaultBtn(String defValueDisplay) {
		// The button becomes the unit component, which addUnits places instead of any unit text.
		defBtn = new UIFButton("X");
		String tooltipText = "Resest to default";
		if (defValueDisplay != null) {
			tooltipText += " value of '" + defValueDisplay + "'";
		}
		defBtn.setToolTipText(tooltipText);
		defBtn.setNarrow(true);
		installDefaultSelectAction(defBtn);
		setUnitComponent(defBtn);
	}

	public JComponent getValueComponent() {
		return valueComponent;
	}

	public void setValueComponent(JComponent valueComponent) {
		this.valueComponent = valueComponent;
	}

}
