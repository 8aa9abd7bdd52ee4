package com.daldeno.ecmlink.util.ui;

import com.jgoodies.uifextras.util.ExtTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * This JTable subclass does a bunch of extra handy things.
 * <ul>
 *     <li>The getCellRenderer() method will attempt to locate an appropriate
 *     cell renderer.  </li>
 *     <li>The <code>setColumnPrototypes()</code> method attempts to make the columns
 *     all a handsome width.  </li>
 *     <li>There are a bunch of routines used to pack things just so.</li>
 * </ul>
 */
public class HandyJTable extends ExtTable
{

    private boolean usePreferredSizeAsScrollSize;
    private TableCellRenderer defaultTableCellRenderer;
    private boolean validateWhileResizing;

    public void setDefaultTableCellRenderer(TableCellRenderer defaultTableCellRenderer)
    {
        this.defaultTableCellRenderer = defaultTableCellRenderer;
    }

    public void setUsePreferredSizeAsScrollSize(boolean usePreferredSizeAsScrollSize)
    {
        this.usePreferredSizeAsScrollSize = usePreferredSizeAsScrollSize;
    }

    

    /**
     * Option to revalidate parents of the table each time a column is resized.
     * If turned on the parents are revalidated while the user is in the
     * midst of resizing a column.
     * @param validateWhileResizing the new setting.
     */
    public void setValidateWhileResizing(boolean validateWhileResizing)
    {
        this.validateWhileResizing = validateWhileResizing;
    }

    boolean assignRendererEnable = false;

    public boolean getAssignRendererEnable()
    {
        return assignRendererEnable;
    }

    public void setAssignRendererEnable(boolean assignRendererEnable)
    {
        this.assignRendererEnable = assignRendererEnable;
    }

    /**
     * Renderer lookup order: the column's own renderer, then the table-wide default set through
     * the setter, then the default renderer for the column class.
     */
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        // First try to find the column specifc renderer.
        TableColumn tableColumn = getColumnModel().getColumn(column);
        TableCellRenderer tableCellRenderer = tableColumn.getCellRenderer();
        if (tableCellRenderer == null)
            tableCellRenderer = defaultTableCellRenderer != null ? defaultTableCellRenderer : getDefaultRenderer(getColumnClass(column));

        // Make the renderer follow the table's enabled state so it appears
        // disabled when the whole table is disabled.
        if (assignRendererEnable && tableCellRenderer instanceof Component)
        {
            Component tableCellRendererComponent = (Component) tableCellRenderer;
            tableCellRendererComponent.setEnabled(isEnabled());
        }

        return tableCellRenderer;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // A disabled table keeps no selection, so nothing stays highlighted while it cannot be
        // used.
        if(!enabled)
        {
            ListSelectionModel lsm = getSelectionModel();
            if(lsm != null)
                lsm.clearSelection();
        }
        super.setEnabled(enabled);
    }

    public void packColumn(int vColIndex)
    {
        TableModel model = getModel();
        TableColumnModel columnModel = getColumnModel();
        TableColumn col = columnModel.getColumn(vColIndex);
        int width = 0;

        // Get width of column header
        TableCellRenderer renderer = col.getHeaderRenderer();
        if (renderer == null)
        {
            renderer = getTableHeader().getDefaultRenderer();
        }
        // The header value is measured too, so a column is never narrower than its title.
        Component comp = renderer.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, 0, 0);
        width = comp.getPreferredSize().width;

        // Get maximum width of column data
        for (int r = 0; r < getRowCount(); r++)
        {
            renderer = getCellRenderer(r, vColIndex);
            comp = renderer.getTableCellRendererComponent(this, getValueAt(r, vColIndex), false, false, r, vColIndex);
            width = Math.max(width, comp.getPreferredSize().width);
        }

//		This margin is counted in whenever autocreating widths so let it be in the explicitly set size as well.       
        width += 2 * columnModel.getColumnMargin();

        col.setPreferredWidth(width);
    }


    public void setColumnWidthFromProto(int vColIndex, Object proto)
    {
        setColumnWidthFromProto(vColIndex, new Object[]{proto});
    }

    public void setColumnWidthFromProto(int vColIndex, Object[] proto)
    {
        setColumnWidthFromProto(vColIndex, Arrays.asList(proto));
    }

    public void setColumnWidthFromProto(int vColIndex, List protoList)
    {
        TableColumnModel columnModel = getColumnModel();
        TableColumn col = columnModel.getColumn(vColIndex);

        int width = 0;

        // Get maximum width of column data
        for (int r = 0; r < protoList.size(); r++)
        {
            // Each prototype is measured with the renderer for row r, so r must be a valid row
            // index when a per-row renderer is in use.
            TableCellRenderer renderer = getCellRenderer(r, vColIndex);
            Component comp = renderer.getTableCellRendererComponent(this, protoList.get(r), false, false, r, vColIndex);
            width = Math.max(width, comp.getPreferredSize().width);
        }


        TableCellRenderer renderer = col.getHeaderRenderer();
        if (renderer == null)
        {
            renderer = getTableHeader().getDefaultRenderer();
        }
        Object title = col.getHeaderValue();

        if (renderer != null && title != null)
        {
            Component comp = renderer.getTableCellRendererComponent(this, title, false, false, 0, 0);
            width = Math.max(width, comp.getPreferredSize().width);
        }

//		This margin is counted in whenever autocreating widths so let it be in the explicitly set size as well.       
        width += 2 * columnModel.getColumnMargin();

        col.setPreferredWidth(width);
    }


    /**
     * Increases current column width by the given margin value.  This allows a for a little
     * more space to be allocated to the columns than what would otherwise be the case 
     * by the <code>setColumnWidthFromProto</code> routines above.
     * This routine should be called after all columns are in place.
     * 
     * 
     * @param margin by how much to pad out the columns
     */
    public void padColumnWidths(int margin)
    {
        TableColumnModel columnModel = getColumnModel();
        int columns = columnModel.getColumnCount();

        for (int index = 0; index < columns; index++)
        {
            TableColumn tableColumn = columnModel.getColumn(index);
            int width = tableColumn.getPreferredWidth();
            width += margin;
            tableColumn.setPreferredWidth(width);
        }
    }

    private Object[] prototypes;


    /**
     * This method will set a prototype based width for each column in the table.
     * The prototypes are kept so that columns added later on are sized from them as well.
     * @param prototypeArg the raw prototypes either as single values or arrays.
     */
    public void setColumnPrototypes(Object[] prototypeArg)
    {
        // The prototypes are indexed by model column, so after a view reorder each column still
        // takes its own prototype.
        prototypes = prototypeArg;

        int columns = getColumnCount();
        for (int index = 0; index < columns; index++)
        {
            Object value = prototypes[convertColumnIndexToModel(index)];

            if (value instanceof Object[])
            {
                Object[] values = (Object[]) value;
                setColumnWidthFromProto(index, values);
            }
            else
                setColumnWidthFromProto(index, value);
        }


    }

    /** Get column by identifier rather than index.
     * 
     * @param identifierObject the APPLICATION specific way of identifying columns
     * @return the TableColumn with the supplied identifier or null if no match.
     */
    public TableColumn getColumn(Object identifierObject)
    {
        // Try all columns until one matches the identifier.
        TableColumn result = null;
        Enumeration tableColumnEnumeration = getColumnModel().getColumns();
        while (result == null && tableColumnEnumeration.hasMoreElements())
        {
            TableColumn column = (TableColumn) tableColumnEnumeration.nextElement();

            // identifierObject must not be null; the first column whose identifier matches is
            // returned.
            if (identifierObject.equals(column.getIdentifier()))
            {
                result = column;
            }
        }
        return result;
    }

    /**
     * Sizes the added column from the prototypes, if set, and revalidates the parents.
     * @param e 
     */
    @Override
    public void columnAdded(TableColumnModelEvent e)
    {
        super.columnAdded(e);
        // Now if the prototypes are set then use them to set the size when we add the column
        if (prototypes != null)
        {
            // A new column is sized from the prototype of the model column it shows.
            final int toIndex = e.getToIndex();
            Object value = prototypes[convertColumnIndexToModel(toIndex)];

            if (value instanceof Object[])
            {
                Object[] values = (Object[]) value;
                setColumnWidthFromProto(toIndex, values);
            }
            else
            {
                setColumnWidthFromProto(toIndex, value);
            }         
        }
        validateParents();
    }

    /**
     * Revalidates the parents unless a column is being resized and
     * validating while resizing is turned off.
     *
     * @param e
     */
    @Override
    public void columnMarginChanged(ChangeEvent e)
    {
        super.columnMarginChanged(e);

        // During a drag the resizing column is non-null, so parents are revalidated only once the
        // drag ends, unless live validation has been turned on.
        if (validateWhileResizing || getTableHeader().getResizingColumn() == null)
             validateParents();
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e)
    {        
        super.columnRemoved(e);
        validateParents();
    }
    int validateCount = 0;

    private synchronized void validateParents()
    {
        // This guard stops a validate() that triggers another column event from validating the
        // parents again. It stops below the window, so only the containers inside the window are
        // relaid out.
        if (validateCount != 0)
            return;

        try
        {
            validateCount = 1;
            Container container = getParent();
            while (container != null && !(container instanceof Window))
            {
                container.validate();
                container = container.getParent();
            }
        }
        finally
        {
            validateCount = 0;
        }
    }
    Action copyAction = null;

    public synchronized Action getCopyAction()
    {
        if (copyAction == null)
        {
            copyAction = new AbstractAction()
            {

                // This copies the whole table regardless of the selection, as tab-separated
                // columns with newline-terminated rows.
                public void actionPerformed(ActionEvent e)
                {
                    int columns = getColumnCount();
                    int rows = getRowCount();
                    StringBuffer sb = new StringBuffer();
                    for (int row = 0; row < rows; row++)
                    {
                        for (int col = 0; col < columns; col++)
                        {
                            sb.append(getValueAt(row, col));
                            if (col < columns - 1)
                                sb.append("\t");
                        }
                        sb.append("\n");
                    }

                    StringSelection stsel = new StringSelection(sb.toString());
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, stsel);

                }
            };
        }
        return copyAction;
    }
    Action pasteAction = null;

    public synchronized Action getPasteAction()
    {
        if (pasteAction == null)
        {
            pasteAction = new AbstractAction()
            {

                public void actionPerformed(ActionEvent e)
                {
                    // The pasted block must match the table size exactly in rows and columns.
                    int columns = getColumnCount();
                    int rows = getRowCount();

                    Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
                    // Indexed as [col][row]. Every value is parsed before any cell is set, so a
                    // mismatch leaves the table untouched.
                    String[][] data = new String[columns][rows];

                    String stringContents = null;
                    try
                    {
                        stringContents = (String) c.getContents(this).getTransferData(DataFlavor.stringFlavor);
                    }
                    catch (Exception ce)
                    {
                        // probably there are no contents left for the paste action
                    }
                    if (stringContents == null)
                    {
                        JOptionPane.showMessageDialog(SwingUtilities.getAncestorOfClass(Frame.class, HandyJTable.this), "Failed to find any valid text data in clipboard to parse", "Paste failed", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    stringContents = stringContents.replaceAll("\r\n", "\n").replaceAll("\n\r", "\n").replaceAll("\r", "\n");
                    StringTokenizer st1 = new StringTokenizer(stringContents, "\n");
                    // StringTokenizer drops blank lines, so the number of non-empty lines must
                    // equal the row count exactly.
                    if (st1.countTokens() != rows)
                    {
                        JOptionPane.showMessageDialog(SwingUtilities.getAncestorOfClass(Frame.class, HandyJTable.this), "Row count mismatch.  Expecting " + columns + " cols and " + rows + " rows", "Paste failed", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    for (int row = 0; st1.hasMoreTokens(); row++)
                    {
                        String rowstring = st1.nextToken();
                        StringTokenizer st2 = new StringTokenizer(rowstring, "\t");
                        // Empty cells between consecutive tabs are not counted, so a row
                        // containing one fails this check.
                        if (st2.countTokens() != columns)
                        {
                            JOptionPane.showMessageDialog(SwingUtilities.getAncestorOfClass(Frame.class, HandyJTable.this), "Column count mismatch.  Expecting " + columns + " cols and " + rows + " rows", "Paste failed", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        for (int col = 0; st2.hasMoreTokens(); col++)
                        {
                            String value = st2.nextToken();
                            data[col][row] = value;
                        }

                    }
                    for (int row = 0; row < rows; row++)
                    {

                        for (int col = 0; col < columns; col++)
                        {
                            String value = data[col][row];
                            setValueAt(value, row, col);
                        }
                    }
                    clearSelection();
                }
            };
        }
        return pasteAction;
    }

    public HandyJTable()
    {
        super();
        ensureEditingStopWhenTableLosesFocus();
    }

    public HandyJTable(TableModel tableModel)
    {
        super(tableModel);
        ensureEditingStopWhenTableLosesFocus();
    }

    public HandyJTable(TableModel tableModel, TableColumnModel columnModel)
    {
        super(tableModel, columnModel);
        ensureEditingStopWhenTableLosesFocus();
    }

    public HandyJTable(Object[][] cellData, Object[] columnNames)
    {
        super(cellData, columnNames);
        ensureEditingStopWhenTableLosesFocus();
    }

    FocusAdapter focusAdapter = new FocusAdapter()
    {

        public void focusLost(FocusEvent e)
        {
            Component opposite = e.getOppositeComponent();
            // Walks up from the component gaining focus; if it lies inside this table, editing
            // continues.
            while (opposite != null && opposite != HandyJTable.this)
            {
                opposite = opposite.getParent();
            }
            if (opposite != null)
            {
                // focus stays within the table
                return;
            }

            TableCellEditor cellEditor = getCellEditor();
            if (cellEditor != null)
            {
                // Pending edits are committed when focus leaves the table, not thrown away.
                cellEditor.stopCellEditing();
            }
        }
    };

    private void ensureEditingStopWhenTableLosesFocus()
    {
        addFocusListener(focusAdapter);
    }

    @Override
    public Component prepareEditor(TableCellEditor editor, int row, int column)
    {
        Component result = super.prepareEditor(editor, row, column);
        // Removing the listener before adding it keeps a reused editor component from being
        // registered twice.
        result.removeFocusListener(focusAdapter);
        result.addFocusListener(focusAdapter);
        return result;
    }

    @Override
    public void removeEditor()
    {
        Component component = getEditorComponent();
        if (component != null)
        {
            component.removeFocusListener(focusAdapter);
        }
        super.removeEditor();
    }

    // Column reordering is not allowed.
    @Override
    protected void configureTable()
    {
        super.configureTable();
        getTableHeader().setReorderingAllowed(false);
    }

    public void ensureRowIsVisible(int row)
    {
        scrollRectToVisible(getCellRect(row, 0, true));
    }

    /**
     * Turn on the table behaviour so that tab moves the focus rather than entering a tab character into the table.
     *
     */
    public void replaceTabNavigation()
    {
        // Find the relavent bindings
        InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "focusNextComponent");
        // These entries only apply to the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so Tab moves
        // focus while an editor inside the table has the focus.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "focusPreviousComponent");

        ActionMap actionMap = getActionMap();
        actionMap.put("focusNextComponent", new FocusAction(this, true));
        actionMap.put("focusPreviousComponent", new FocusAction(this, false));

    }
    
    JScrollPane scrollPane;
    
    public void setScrollPane(JScrollPane scrollPane)
    {
        this.scrollPane = scrollPane;
        // Showing or hiding a scroll bar changes the viewport size computed below, so the table
        // revalidates on any change to either bar.
        scrollPane.getVerticalScrollBar().addComponentListener(scrollBarComponentListener);
        scrollPane.getHorizontalScrollBar().addComponentListener(scrollBarComponentListener);
    }
    
    private ComponentListener scrollBarComponentListener = new ComponentListener(){

        public void componentHidden(ComponentEvent arg0)
        {
            revalidate();
        }

        public void componentMoved(ComponentEvent arg0)
        {
            revalidate();
        }

        public void componentResized(ComponentEvent arg0)
        {
            revalidate();
        }

        public void componentShown(ComponentEvent arg0)
        {
            revalidate();
        }
        
    };

    @Override
    public Dimension getPreferredScrollableViewportSize()
    {
        if(usePreferredSizeAsScrollSize)
        {
            Dimension result = super.getPreferredSize();
            if(scrollPane != null)
            {
                JScrollBar verticalBar = scrollPane.getVerticalScrollBar();
                // When the other bar can never appear, space for a visible bar is added so the
                // content is not covered by it.
                if(verticalBar.isVisible() && scrollPane.getHorizontalScrollBarPolicy() == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
                    result.width += verticalBar.getWidth();
                JScrollBar horizontalBar = scrollPane.getHorizontalScrollBar();
                if(horizontalBar.isVisible() && scrollPane.getVerticalScrollBarPolicy() == ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER)
                    result.height += horizontalBar.getHeight();                
                
            }
            
            return result;
        }
        else
        {
            return super.getPreferredScrollableViewportSize();
        }
    }
    
    
    
}
