/* Stands in for com.jgoodies.uifextras.util.ExtTable of the JGoodies UIF extras (not served by any registry),
 * written from its subclass HandyJTable in ecmlink: a JTable whose constructors all run the configureTable()
 * hook, with per-column horizontal alignments applied as each cell is prepared. */
package com.jgoodies.uifextras.util;

import java.awt.Component;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ExtTable extends JTable {

    private int[] columnAlignments;
    /** Alignment each shared renderer label had before this table changed it. */
    private final Map<JLabel, Integer> originalAlignments = new WeakHashMap<JLabel, Integer>();

    public ExtTable() {
        configureTable();
    }

    public ExtTable(TableModel model) {
        super(model);
        configureTable();
    }

    public ExtTable(TableModel model, TableColumnModel columnModel) {
        super(model, columnModel);
        configureTable();
    }

    public ExtTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
        configureTable();
    }

    /** Hook run by every constructor; the default leaves the table as JTable sets it up. */
    protected void configureTable() {
    }

    /** Horizontal alignment (SwingConstants) per model column; columns past the array keep their renderer's. */
    public void setColumnAlignments(int[] alignments) {
        columnAlignments = alignments;
        repaint();
    }

    // Done here, not in getCellRenderer, because subclasses replace getCellRenderer without calling super.
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (columnAlignments != null && c instanceof JLabel) {
            JLabel label = (JLabel) c;
            int modelColumn = convertColumnIndexToModel(column);
            Integer original = originalAlignments.get(label);
            if (modelColumn >= 0 && modelColumn < columnAlignments.length) {
                if (original == null) {
                    originalAlignments.put(label, label.getHorizontalAlignment());
                }
                label.setHorizontalAlignment(columnAlignments[modelColumn]);
            } else if (original != null) {
                label.setHorizontalAlignment(original);
            }
        }
        return c;
    }
}
