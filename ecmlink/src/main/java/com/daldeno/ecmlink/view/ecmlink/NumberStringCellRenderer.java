/*
 * Table cell renderer that lets a default renderer draw the cell, then colours its background by
 * looking up the cell's numeric value in a colour map. Selected cells get a background darkened
 * twice and white text. A value is shown in bold when its volatile copy differs from the persisted
 * copy at the same position. Both lists are flat and row-major, with numCols entries per table
 * row.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.ColorMapEntry;
import com.daldeno.ecmlink.util.XFormatter;
import com.jgoodies.binding.BindingUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class NumberStringCellRenderer implements TableCellRenderer {
    final TableCellRenderer defaultRenderer;
    final ColorMapEntry[] colorMap;
    final List volatileList;
    final List persistedList;
    final int numCols;
    Font boldFont;
    Font standardFont;

    NumberStringCellRenderer(TableCellRenderer defaultRenderer, ColorMapEntry[] colorMap, List volatileList,
                             List persistedList, int numCols) {
        this.defaultRenderer = defaultRenderer;
        this.colorMap = colorMap;
        this.volatileList = volatileList;
        this.persistedList = persistedList;
        this.numCols = numCols;
    }

    @Override
    public Component getTableCellRendererComponent(JTable jTable, Object o, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = defaultRenderer.getTableCellRendererComponent(jTable, o, isSelected, hasFocus, row, column);
        // Caches the fonts lazily from the first rendered component, so later cells reuse the same
        // standard and bold pair.
        if (standardFont == null) {
            standardFont = c.getFont();
            boldFont = standardFont.deriveFont(Font.BOLD);
        }
        // Cell values must be Strings; they are parsed back to a float only to choose the colour.
        String s = (String)o;
        float f = XFormatter.parse(s);
        Color bkg = ColorMapEntry.lookupColor(colorMap, f);
        Color txt = Color.BLACK;
        // Re-enables the shared component each time, so state left from drawing an earlier cell
        // does not carry over.
        c.setEnabled(true);
        if (isSelected) {
            bkg = bkg.darker();
            bkg = bkg.darker();
            txt = Color.WHITE;
        }
        c.setBackground(bkg);
        c.setForeground(txt);

        // Values that differ from the persisted copy are shown in bold
        int index = row * numCols + column;
        if (BindingUtils.equals(volatileList.get(index), persistedList.get(index))) {
            c.setFont(standardFont);
        }
        else {
            c.setFont(boldFont);
        }

        return c;
    }
}
