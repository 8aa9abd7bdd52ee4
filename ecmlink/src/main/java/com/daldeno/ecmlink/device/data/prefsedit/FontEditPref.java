/*
 * Edits a font preference with a button that opens a font chooser and stores the chosen font in
 * the buffered model. The button's text follows the value through a ValueModelPlug with
 * Font2TextFilter, so it reads as family and size.
 */
package com.daldeno.ecmlink.device.data.prefsedit;

import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.beans.PropertyConnector;
import com.l2fprod.common.swing.JFontChooser;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;

public class FontEditPref
	extends EditPref {

	public FontEditPref(Preferences prefs, String key, final Font defVal, final Component parent) {
		super(prefs, key, defVal);
		// This label shows only until updateProperty2 sets the text from the current font.
		JButton btn = new JButton("Select" + "\u2026");
		btn.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Font font = JFontChooser.showDialog(parent, "Select font", (Font) bufferedModel.getValue());
					// Cancelling returns null and leaves the value unchanged.
					if (font != null) {
						bufferedModel.setValue(font);
					}
				}
			}
		);
		setValueComponent(btn);
		ValueModelPlug fontTextModel = new ValueModelPlug(bufferedModel, null);
		fontTextModel.addObjectFilter(new Font2TextFilter());
		new PropertyConnector(fontTextModel, "value", btn, "text").updateProperty2();
		installDefaultBtn(null);
	}

}
