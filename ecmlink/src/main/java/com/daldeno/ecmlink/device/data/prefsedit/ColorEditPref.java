/*
 * Edits a colour preference with a button that opens a colour chooser. The chosen colour is
 * written to the buffered model, and the button's background follows that value. A
 * reset-to-default button takes the unit column.
 */
package com.daldeno.ecmlink.device.data.prefsedit;

import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JColorChooser;

public class ColorEditPref
	extends EditPref {

	public ColorEditPref(Preferences prefs, String key, final Color defVal, final Component parent) {
		super(prefs, key, defVal);
		JButton btn = new JButton();
		btn.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Color color = JColorChooser.showDialog(parent, "Select color", (Color) bufferedModel.getValue());
					// Cancelling the chooser returns null, which leaves the current value as it
					// was.
					if (color != null) {
						bufferedModel.setValue(color);
					}
				}
			}
		);
		setValueComponent(btn);
		// updateProperty2 pushes the current value once, so the button shows the colour before any
		// change is made.
		new PropertyConnector(bufferedModel, "value", btn, "background").updateProperty2();
		installDefaultBtn(null);
	}

	@Override
	protected void addValue(PanelBuilder pb) {
		// Fills the cell in both directions so the colour swatch covers the whole value cell.
		pb.add(valueComponent, new CellConstraints(pb.getColumn(), pb.getRow(), CellConstraints.FILL, CellConstraints.FILL));
	}

}
