package com.daldeno.ecmlink.util.ui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Renders row header cells of a table so that they look like the
 * table's column header.
 */
public class TableRowHeaderRenderer extends JLabel implements TableCellRenderer {

	boolean initialized = false;

	public TableRowHeaderRenderer() {
	}

	/**
	 * By waiting on initialization until the renderer is first used, we can
	 * take the colors and font from the table header.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		// we will initialize the first time we are called, which will
		// be in building the table. Since the table doesn't have the
		// resource loaded before then, we have to delay
		if (!initialized) {
			// Header look is copied on first use because the table header is not set up before
			// then.
			synchronized(this) {
				if (!initialized) {
					setOpaque(true);
					// get the table border value and make it the row header border,
					// and then add some extra padding to the left and right
					setBorder(BorderFactory.createCompoundBorder(
							UIManager.getBorder("TableHeader.cellBorder"), 
							BorderFactory.createEmptyBorder(0, 4, 0, 4)));
					JTableHeader jth = table.getTableHeader();
					setForeground(jth.getForeground());
					setBackground(jth.getBackground());
					setFont(jth.getFont());
					initialized = true;
				}
			}
		}
		
		// set the text value here
		setText(value == null ? "" : value.toString());

		return this;
	}

}
