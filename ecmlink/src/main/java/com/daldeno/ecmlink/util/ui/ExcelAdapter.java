package com.daldeno.ecmlink.util.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * An object of this class can be used to add the ability to copy and paste to
 * any JTable.  The standard Ctrl-C (Copy) and Ctrl-V (Paste) keystrokes will
 * be enabled for the table and work with the system clipboard.
 */
public class ExcelAdapter implements ActionListener
{
        private String rowstring;
        private String value;
        private Clipboard clipboard;
        private StringSelection stsel;
        private JTable table;

        /**
         *  The Excel Adapter is constructed with a JTable on which it
         *  enables Copy-Paste and acts as a Clipboard listener.
         */
        public ExcelAdapter(JTable tableArg)
        {
                table = tableArg;
                KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C,
                                InputEvent.CTRL_MASK, false);
                // Identifying the copy KeyStroke user can modify this
                // to copy on some other Key combination.

                KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V,
                                InputEvent.CTRL_MASK, false);
                // Identifying the Paste KeyStroke user can modify this
                // to paste on some other Key combination.
                table.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED);
                table.registerKeyboardAction(this, "Paste", paste, JComponent.WHEN_FOCUSED);

                clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        }

        public JTable getJTable()
        {
                return table;
        }

        public void setJTable(JTable table)
        {
                this.table = table;
        }

        public void actionPerformed(ActionEvent event)
        {
                // Copy only accepts a single contiguous rectangle; the selected cells are written
                // as tab-separated columns with one newline-terminated line per row, the same
                // layout the paste branch reads back.
                if (event.getActionCommand().compareTo("Copy") == 0)
                {
                        StringBuffer buffer = new StringBuffer();
                        int cols = table.getSelectedColumnCount();
                        int rows = table.getSelectedRowCount();
                        int[] selectedRows = table.getSelectedRows();
                        int[] selectedColumns = table.getSelectedColumns();

                        // check to make sure what they selected is contiguous
                        if (((rows - 1) != (selectedRows[selectedRows.length - 1] - selectedRows[0])) ||
                            (rows != selectedRows.length) ||
                            ((cols - 1) != (selectedColumns[selectedColumns.length - 1] - selectedColumns[0])) ||
                            (cols != selectedColumns.length))
                        {
                            JOptionPane.showMessageDialog(null, "Invalid Copy Selection",
                                "Invalid Copy Selection",
                                JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        for (int i = 0; i < rows; i++)
                        {
                                for (int j = 0; j < cols; j++)
                                {
                                        // A null cell value is appended as the text "null".
                                        buffer.append(table.getValueAt(selectedRows[i], selectedColumns[j]));
                                        if (j < cols - 1)
                                                buffer.append("\t");
                                }
                                buffer.append("\n");
                        }

                        stsel = new StringSelection(buffer.toString());
                        // The clipboard is fetched again before each copy, so a reassigned field
                        // never stops a copy from reaching the system clipboard.
                        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        clipboard.setContents(stsel, stsel);
                }
                // Paste starts at the first selected cell and fills down and to the right; with no
                // selection, indexing the empty arrays throws before the try block.
                if (event.getActionCommand().compareTo("Paste") == 0)
                {
                        int startRow = (table.getSelectedRows())[0];
                        int startCol = (table.getSelectedColumns())[0];
                        try
                        {
                                String trstring = (String) (clipboard.getContents(this).getTransferData(DataFlavor.stringFlavor));
                                // Line endings are normalised to \n, so text from any platform
                                // splits into rows the same way.
                                trstring = trstring.replaceAll("\r\n", "\n").replaceAll("\n\r", "\n").replaceAll("\r", "\n");
                                // Blank lines and empty cells between consecutive tabs are kept,
                                // so the following values stay in their own rows and columns.
                                String[] lines = trstring.split("\n");
                                for (int i = 0; i < lines.length; i++)
                                {
                                        rowstring = lines[i];
                                        String[] cells = rowstring.split("\t", -1);
                                        for (int j = 0; j < cells.length; j++)
                                        {
                                                value = cells[j];
                                                // Cells that fall past the last row or column are
                                                // dropped, not appended.
                                                if (startRow + i < table.getRowCount() &&
                                                    startCol + j < table.getColumnCount())
                                                    table.setValueAt(value, startRow + i, startCol + j);
                                        }
                                }
                        }
                        catch (Exception ex)
                        {
                            // A clipboard without string content ends the paste silently, after
                            // printing the stack trace.
                            ex.printStackTrace();
                        }
                }
        }
}
