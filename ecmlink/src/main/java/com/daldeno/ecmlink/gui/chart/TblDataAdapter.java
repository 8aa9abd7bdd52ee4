/*
 * Adds a row header model to BaseTblDataAdapter: a read-only table model with one column and a
 * column model for it, beside the base data model. Once super.construct has run, all data columns
 * and the row header column are made visible. The base class's change callbacks are turned into
 * Swing cell-update events on the matching model. Cell reads come from the data list or the
 * template list, depending on whether the template is visible.
 */
package com.daldeno.ecmlink.gui.chart;

import com.daldeno.ecmlink.util.ui.HandyTableColumnModel;

import javax.swing.Action;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public abstract class TblDataAdapter extends BaseTblDataAdapter {
	public static final String PROPERTYNAME_ROWHEADER_COLUMN_HEADER_VALUE = "rowHeaderColumnHeaderValue";

    /**
     * The row count comes from tblMdl_getRowCount, the same source as the data rows, so header
     * rows line up with data rows. The header text comes from rowHeaderColumnHeaderValue.
     */
    private final class RowHeaderTableModel extends AbstractTableModel {

		@Override
        public Class getColumnClass(final int columnIndex) {
			return tblMdl_getColumnClass(columnIndex);
        }

		@Override
        public int getRowCount() {
			return tblMdl_getRowCount();
        }

		@Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			return false;
        }

		@Override
        public int getColumnCount() {
			return 1;
        }

		@Override
        public String getColumnName(final int column) {
			return getRowHeaderColumnHeaderValue();
        }

		@Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
			// The column index is ignored because the model has only one column. Rows are looked
			// up by index in stringRowHeaderModel's list.
			return stringRowHeaderModel.getLocalArrayListValue().get(rowIndex);
        }

		/**
		 * isCellEditable returns false, so Swing editing does not reach this method; calls made
		 * directly are ignored.
		 */
		@Override
        public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
			//Rows cannot be edited
        }
    }

	private String rowHeaderColumnHeaderValue = "";

	/**
	 * Created once per adapter. The getters return these same instances, so the row header table
	 * built by TblBuilder shares them.
	 */
	protected final RowHeaderTableModel rowHeaderTableModel = new RowHeaderTableModel();
	protected final HandyTableColumnModel rowHeaderColumnModel = new HandyTableColumnModel();

    @Override
    protected void construct(final String firstColumnHeaderValue) {
        construct(new String[] { firstColumnHeaderValue });
    }

    @Override
    protected void construct(final String[] firstColumnHeaderValue) {
        super.construct(firstColumnHeaderValue);
        //Make all data columns visible, then the row header column
        final int dataColumnCount = getDataTableModel().getColumnCount();
        // Uses the data model's column count after super.construct has run; each index from 0 up
        // to that count minus one is made visible.
        for (int f=0; f<dataColumnCount; f++) setColumnVisible(f, true);
        setRowHeaderColumnVisible(true);
    }

    /**
     * Each call returns a new action bound to the given selection models. increase picks the
     * direction, and TblBuilder asks for one action of each.
     */
    public Action createValueChangeAction(ListSelectionModel columnSelectionModel, ListSelectionModel rowSelectionModel,
    		boolean increase) {
        return new LocalValueChangeAction(columnSelectionModel, rowSelectionModel, increase);
    }

    public AbstractTableModel getRowHeaderTableModel() {
        return rowHeaderTableModel;
    }

    public HandyTableColumnModel getRowHeaderColumnModel() {
        return rowHeaderColumnModel;
    }

    public String getRowHeaderColumnHeaderValue() {
		return rowHeaderColumnHeaderValue;
	}

    public void setRowHeaderColumnHeaderValue(final String rowHeaderColumnHeaderValue) {
        final String oldValue = this.rowHeaderColumnHeaderValue;
        this.rowHeaderColumnHeaderValue = rowHeaderColumnHeaderValue;
        // Fires a property change with the old and new values, so listeners can refresh the header
        // text.
        firePropertyChange(PROPERTYNAME_ROWHEADER_COLUMN_HEADER_VALUE, oldValue, rowHeaderColumnHeaderValue);
    }

	/**
	 * Looks up the column by identifier Integer 0 and changes the column model only on a mismatch:
	 * it removes the column when hiding and adds it when showing and absent. Calling it twice with
	 * true adds one column.
	 */
	public void setRowHeaderColumnVisible(final boolean visible) {
        final Integer identifier = new Integer(0);
        final HandyTableColumnModel cm = getRowHeaderColumnModel();
        TableColumn column;
        column = cm.getColumn(identifier);
        if ( column != null  && !visible ) {
            cm.removeColumn(column);
        } else if ( column == null && visible ) {
            // Model index 0 is the only column of the row header model.
            column = new TableColumn(0);
            column.setIdentifier(identifier);
            cm.addColumn(column);
        }
    }

    @Override
	protected void fireDataModelChanged(final int columnIndex, final int rowIndex) {
        // The base class passes the column first, while Swing takes the row first.
        getDataTableModel().fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
	protected Object tblMdl_getValueAt(final int columnIndex, final int rowIndex) {
        // dataModelIndex maps the cell to a position in a flat list. The template list is read
        // with the same index, so it must share the data list's layout.
        if (!getTemplateVisible()) {
            return stringDataModel.getLocalArrayListValue().get(dataModelIndex(rowIndex, columnIndex));
        } else {
            return stringTemplateModel.getLocalArrayListValue().get(dataModelIndex(rowIndex, columnIndex));
        }
    }

    @Override
	protected void rowHeaderModelChanged(final int rowIndex) {
        // The header has only one column, so the update always targets column 0.
        getRowHeaderTableModel().fireTableCellUpdated(rowIndex, 0);
    }

}
