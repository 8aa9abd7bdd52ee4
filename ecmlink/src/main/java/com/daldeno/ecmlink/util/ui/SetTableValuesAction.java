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
 * Sets a selected set of values in a table to a common value.
 */
public class SetTableValuesAction extends AbstractAction {

	private final JTable tbl;

	private final String value;

	public SetTableValuesAction(JTable tbl) {
		this.tbl = tbl;
		this.value = null;
	}

	public SetTableValuesAction(JTable tbl, String value) {
		this.tbl = tbl;
		this.value = value;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		JFrame parent = MainModel.getDefaultParentFrame();
		try {
			_actionPerformed(parent);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(parent, "An unexpected exception occured.", e.toString(),
					JOptionPane.ERROR_MESSAGE);
			Logger.getLogger(SetListValuesAction.class.getName()).log(Level.WARNING,
					"Exception raised when processing interpolate function", e);
		}
	}

	/**
	 * First, check to see if any cells in the table are selected. If so, set
	 * the selected cells to the value, otherwise fill in the entire table. If no
	 * fixed value was given, the value is asked for in a dialog. The rows and
	 * columns spanning the selected cells become selected in the end.
	 * 
	 * @param parent
	 *            the parent on which to anchor the input dialog
	 */
	private void _actionPerformed(Component parent) {

		int cols = tbl.getColumnCount();
		int rows = tbl.getRowCount();
		boolean[][] selectedPattern = new boolean[rows][cols];
		boolean anySelected = false;
		// keep track of the rows and columns containing selected cells
		int columnStart = Integer.MAX_VALUE;
		int columnEnd = Integer.MIN_VALUE;
		int rowStart = Integer.MAX_VALUE;
		int rowEnd = Integer.MIN_VALUE;
		// record which cells are selected
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				selectedPattern[row][col] = tbl.isCellSelected(row, col);
				anySelected |= selectedPattern[row][col];
				if (selectedPattern[row][col]) {
					columnStart = Math.min(columnStart, col);
					columnEnd = Math.max(columnEnd, col);
					rowStart = Math.min(rowStart, row);
					rowEnd = Math.max(rowEnd, row);
				}
			}
		}
		// Configure and show the input dialog unless a value was given.
		String newValue = value != null ? value : (String) JOptionPane
				.showInputDialog(parent, anySelected ? "Set selected cells to:"
						: "Set all values to:", "Set table values", JOptionPane.DEFAULT_OPTION,
						null, null, "");
		// Null means the dialog was cancelled; the table is left unchanged.
		if (newValue == null) {
			return;
		}

		// now can go ahead and set the appropriate values
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				// Each cell is tried on its own so one failing cell does not stop the rest.
				try {
					if (!anySelected || selectedPattern[row][col]) {
						tbl.setValueAt(newValue, row, col);
					}
				} catch (Exception e) {
					// eat exceptions thrown from renderers
				}
			}
		}
		// reset the selection pattern if any
		if (anySelected) {
			// Restores a rectangular selection: cells (1,2) and (3,4) come back as rows 1..3 by
			// columns 2..4.
			tbl.setColumnSelectionInterval(columnStart, columnEnd);
			tbl.setRowSelectionInterval(rowStart, rowEnd);
		}

	}

}
