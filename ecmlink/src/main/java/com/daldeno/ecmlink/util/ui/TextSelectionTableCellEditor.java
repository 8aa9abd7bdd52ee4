/*
 * Wraps another table cell editor and forwards each editor call to it unchanged, except that a
 * JTextField returned as the editing component has all its text selected first, so typing replaces
 * the old value.
 */
package com.daldeno.ecmlink.util.ui;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * TableCellEditor wrapper, which selects the text in the TextField, when
 * editing is started.
 */
public class TextSelectionTableCellEditor implements TableCellEditor {

    /**
     * The wrapped editor, set only by the constructor; it keeps the edited value, the listeners
     * and the stop or cancel state.
     */
    TableCellEditor editor;

    public TextSelectionTableCellEditor(TableCellEditor editor) {
        this.editor = editor;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Component component = editor.getTableCellEditorComponent(table, value, isSelected, row, column);
        // Any other component type is returned without change.
        if (component instanceof JTextField) {
            ((JTextField) component).selectAll();
        }
        return component;
    }

    public Object getCellEditorValue() {
        return editor.getCellEditorValue();
    }

    public boolean isCellEditable(EventObject anEvent) {
        return editor.isCellEditable(anEvent);
    }

    public boolean shouldSelectCell(EventObject anEvent) {
        return editor.shouldSelectCell(anEvent);
    }

    public boolean stopCellEditing() {
        return editor.stopCellEditing();
    }

    public void cancelCellEditing() {
        editor.cancelCellEditing();
    }

    public void addCellEditorListener(CellEditorListener l) {
        // Listeners go to the wrapped editor, so its stop and cancel events reach them directly.
        editor.addCellEditorListener(l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        editor.removeCellEditorListener(l);
    }
}
