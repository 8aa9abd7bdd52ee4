package com.daldeno.ecmlink.util.ui;

import com.daldeno.ecmlink.model.MainModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Sets a selected set of values in a list to a common value.
 */
public class SetListValuesAction extends AbstractAction {

	private final JTable tbl;

	private final String value;

	public SetListValuesAction(JTable tbl) {
		this.tbl = tbl;
		this.value = null;
	}

	public SetListValuesAction(JTable tbl, String value) {
		this.tbl = tbl;
		this.value = value;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		JFrame parent = MainModel.getDefaultParentFrame();
		try {
			_actionPerformed(parent);
		} catch (Exception e) {
			// Any failure is shown to the user and logged instead of being thrown into the Swing
			// event code.
			JOptionPane.showMessageDialog(parent, "An unexpected exception occured.", e.toString(),
					JOptionPane.ERROR_MESSAGE);
			Logger.getLogger(SetListValuesAction.class.getName()).log(Level.WARNING,
					"Exception raised when processing interpolate function", e);
		}
	}

	/**
	 * First, check to see if any rows in the list are selected. If so, set
	 * the selected rows to the value, otherwise set all rows. If no fixed value
	 * was given, the value is asked for in a dialog. Any selected rows stay
	 * selected in the end.
	 * 
	 * @param parent
	 *            the parent on which to anchor the input dialog
	 */
	private void _actionPerformed(Component parent) {

		int cols = tbl.getColumnCount();
		int rows = tbl.getRowCount();
		boolean[] selectedPattern = new boolean[rows];
		boolean anySelected = false;
		// keep track of the rows that are selected
		int rowStart = Integer.MAX_VALUE;
		int rowEnd = Integer.MIN_VALUE;
		// record which rows are selected
		for (int row = 0; row < rows; ++row) {
			// Only column 0 is checked to decide if a row is selected.
			selectedPattern[row] = tbl.isCellSelected(row, 0);
			anySelected |= selectedPattern[row];
			if (selectedPattern[row]) {
				rowStart = Math.min(rowStart, row);
				rowEnd = Math.max(rowEnd, row);
			}
		}
		// Configure and show the input dialog unless a value was given.
		String newValue = value != null ? value : (String) JOptionPane
				.showInputDialog(parent, anySelected ? "Set selected cells to:"
						: "Set all values to:", "Set table values", JOptionPane.DEFAULT_OPTION,
						null, null, "");
		// A cancelled dialog returns null and changes nothing.
		if (newValue == null) {
			return;
		}

		// now can go ahead and set the appropriate values
		for (int row = 0; row < rows; ++row) {
			try {
				if (!anySelected || selectedPattern[row]) {
					// Only column 1 is written, whatever columns are selected.
					tbl.setValueAt(newValue, row, 1);
				}
			} catch (Exception e) {
				// eat exceptions thrown from renderers
			}
		}
		// reset the selection pattern if any
		if (anySelected) {
			// The selection becomes one range, so a gap (rows 2 and 5) comes back as rows 2
			// through 5.
			tbl.setRowSelectionInterval(rowStart, rowEnd);
		}

	}

}
