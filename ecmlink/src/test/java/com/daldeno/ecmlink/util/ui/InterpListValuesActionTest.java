package com.daldeno.ecmlink.util.ui;

import static org.junit.Assert.assertEquals;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * Interpolating a list: the rows between the first and last selected get values on the straight
 * line between those two, placed by the positions in the first column.
 */
public class InterpListValuesActionTest {

    @Test
    public void selectedRowsAreInterpolatedByPosition() {
        JTable table = new JTable(new DefaultTableModel(new Object[][] {
            {"10", "1"}, {"15", "9"}, {"18", "9"}, {"20", "3"}, {"30", "7"}}, new Object[] {"pos", "value"}));
        // Rows 0 to 3 are selected. The line runs from (pos 10, value 1) to (pos 20, value 3). Row
        // 1 at pos 15 gives 1 + 0.5 × 2 = 2.000. Row 2 at pos 18 gives 1 + 0.8 × 2 = 2.600.
        table.setRowSelectionInterval(0, 3);

        new InterpListValuesAction(table).actionPerformed(null);

        assertEquals("2.000", table.getValueAt(1, 1));
        assertEquals("2.600", table.getValueAt(2, 1));
        assertEquals("3.000", table.getValueAt(3, 1));
        // Row 4 is outside the selection and keeps its text unformatted.
        assertEquals("7", table.getValueAt(4, 1));
    }
}
