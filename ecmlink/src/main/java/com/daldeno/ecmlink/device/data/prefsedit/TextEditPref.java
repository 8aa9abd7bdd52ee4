/*
 * Edits a preference as a text field or as a spinner. Both are bound through filteredModel, a plug
 * on the buffered model whose filters clip and format values. createAsSpinner, setColumns and the
 * install filter methods must run before installComponents, because the component is built there.
 */
package com.daldeno.ecmlink.device.data.prefsedit;

import com.daldeno.ecmlink.util.model.Number2NumberFilter;
import com.daldeno.ecmlink.util.model.Number2StringFilter;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;

import java.util.prefs.Preferences;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TextEditPref
	extends EditPref {

	/**
	 * Every value shown or typed passes through this plug's filters on its way to and from the
	 * buffered model.
	 */
	final ValueModelPlug filteredModel;

	protected Number spinnerStepAmount = null;
	/**
	 * -1 leaves the component's own width.
	 */
	protected int textFieldColumns = -1;

	public TextEditPref(Preferences prefs, String key, Object defaultValue) {
		super(prefs, key, defaultValue);
		filteredModel = new ValueModelPlug(bufferedModel, null);
	}

	public TextEditPref(Preferences prefs, String key, int defaultValue) {
		// The boxed default gives DataPreferencesAdapter the value type, Integer here.
		this(prefs, key, new Integer(defaultValue));
	}

	public TextEditPref(Preferences prefs, String key, float defaultValue) {
		this(prefs, key, new Float(defaultValue));
	}

	public TextEditPref(Preferences prefs, String key, double defaultValue) {
		this(prefs, key, new Double(defaultValue));
	}

	@Override
	public void installComponents(PanelBuilder pb, ValueModel trigger) {
		if (spinnerStepAmount != null) {
			// The spinner steps by the given amount; createAsSpinner(0.5) gives steps of 0.5.
			JSpinner spinner = DialogUtil.createSpinnerTextField(filteredModel, this.toolTipText, spinnerStepAmount.doubleValue());
			if (textFieldColumns != -1) {
				// The editor's first child is the formatted text field. Right alignment and width
				// are set only when columns were given.
				JFormattedTextField textField = (JFormattedTextField) spinner.getEditor().getComponent(0);
				textField.setHorizontalAlignment(SwingConstants.RIGHT);
				textField.setColumns(textFieldColumns);
			}
			setValueComponent(spinner);
		} else {
			JTextField textField = DialogUtil.createTextField(filteredModel, this.toolTipText);
			if (textFieldColumns != -1) {
				textField.setColumns(textFieldColumns);
			}
			setValueComponent(textField);
		}
		// The tooltip has already been passed to the component, so it is cleared here and the base
		// addValue does not set it again.
		setToolTipText(null);
		super.installComponents(pb, trigger);
	}

	public void createAsSpinner(double step) {
		this.spinnerStepAmount = new Double(step);
	}

	public void setColumns(int columns)
	{
		textFieldColumns = columns;
	}

	public ValueModelPlug getFilteredModel() {
		return filteredModel;
	}

	public void installClipFilter(float min, float max) {
		filteredModel.addObjectFilter(new Number2NumberFilter(min, max));
	}

	/**
	 * Adds the clip filter first, then the number-to-text filter with decPlaces.
	 */
	public void installFinalClipFilter(float min, float max, int decPlaces) {
		installClipFilter(min, max);
		installFinalNumberFilter(decPlaces);
	}

	public void installFinalNumberFilter(int decPlaces) {
		filteredModel.addObjectFilter(new Number2StringFilter(decPlaces));
	}
}
