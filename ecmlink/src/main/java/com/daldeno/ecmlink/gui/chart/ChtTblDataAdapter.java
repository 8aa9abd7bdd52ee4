/*
 * Adapts row header, data and optional template columns for a table and a chart. The base class
 * builds the raw and string models; this class adds plug models holding number values, whose local
 * lists feed the chart. Each column header follows its own ValueModel through a
 * ColumnHeaderModelUpdater, which writes into the string header list. Grids and maximum viewports
 * are stored per display type in tables created on first store. Only the data column can be
 * edited, and a display type change refreshes the whole table. Subclasses supply the header models
 * and call construct.
 */
package com.daldeno.ecmlink.gui.chart;

import com.daldeno.ecmlink.gui.FloatRect;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.WeakListeners;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.list.ObservableList;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;

public abstract class ChtTblDataAdapter extends BaseTblDataAdapter {
	// shared holder models
	protected ListModelPlug numberRowHeaderModel;
	protected ListModelPlug numberDataModel;
	protected ListModelPlug numberTemplateModel;

	// column header models
	protected ValueModel rowHeaderColumnHeaderModel;
	protected ValueModel dataColumnHeaderModel;
	protected ValueModel templateColumnHeaderModel;

	// grids & max viewports per display type
	private Hashtable gridsPerDisplayType;
	private Hashtable maxViewportsPerDisplayType;

	public ChtTblDataAdapter() {
	}

	protected static int COLUMN_INDEX_ROW_HEADER = 0;
	protected static int COLUMN_INDEX_DATA = 1;
	protected static int COLUMN_INDEX_TEMPLATE = 2;
	protected static int COLUMN_COUNT = 3;

	protected PropertyChangeListener rowHeaderModelListener;
	protected PropertyChangeListener dataHeaderModelListener;
	protected PropertyChangeListener templateHeaderModelListener;

	protected void construct(String dataTableModelPrefName) {
		construct(new String[] {dataTableModelPrefName});
	}

	/**
	 * Header models are created first because createRawColumnHeaderModel reads their values. The
	 * number models wrap the raw models, so they are created only after super.construct.
	 */
	protected void construct(String[] dataTableModelPrefNames) {
		rowHeaderColumnHeaderModel = createRowHeaderColumnHeaderModel();
		dataColumnHeaderModel = createDataColumnHeaderModel();
		templateColumnHeaderModel = createTemplateColumnHeaderModel();

		// create the correct raw models (based upon hasTemplate)
		super.construct(dataTableModelPrefNames);
		
		// plug models for chart converted to/from numbers
		numberRowHeaderModel = createNumberRowHeaderModel();
		numberDataModel = createNumberDataModel();
		if (getHasTemplate())
			numberTemplateModel = createNumberTemplateModel();

		//update selection model of data column
		getDataColumnModel().setSelectionModel(new DefaultListSelectionModel(){
			public void setSelectionInterval(int index0, int index1) {
				super.setSelectionInterval(COLUMN_INDEX_DATA, COLUMN_INDEX_DATA);
			}
		});
		
		// add column header updaters
		rowHeaderModelListener = new ColumnHeaderModelUpdater(getRowHeaderColumnHeaderModel(), COLUMN_INDEX_ROW_HEADER);
		dataHeaderModelListener = new ColumnHeaderModelUpdater(getDataColumnHeaderModel(), COLUMN_INDEX_DATA);
		if (getHasTemplate())
			templateHeaderModelListener = new ColumnHeaderModelUpdater(getTemplateColumnHeaderModel(), COLUMN_INDEX_TEMPLATE);

		setColumnVisible(COLUMN_INDEX_ROW_HEADER, true);
		setColumnVisible(COLUMN_INDEX_DATA, true);
		
		addPropertyChangeListener("displayType",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// update view
						getDataTableModel().fireTableDataChanged();
					}
				}
		);
	}

	protected abstract ValueModel createRowHeaderColumnHeaderModel();

	protected abstract ValueModel createDataColumnHeaderModel();

	protected ValueModel createTemplateColumnHeaderModel() {
		return null;
	}

	public ValueModel getRowHeaderColumnHeaderModel() {
		return rowHeaderColumnHeaderModel;
	}

	public ValueModel getDataColumnHeaderModel() {
		return dataColumnHeaderModel;
	}

	public ValueModel getTemplateColumnHeaderModel() {
		return templateColumnHeaderModel;
	}

	protected FloatRect getDefaultGrid() {
		if(gridsPerDisplayType == null)
			return null;
		return getGridForDisplayType();
	}

	protected FloatRect getDefaultMaxViewport() {
		if(maxViewportsPerDisplayType == null)
			return null;
		return getMaxViewportForDisplayType();
	}

	protected void handleNewDisplayType() {
		// Local number values are reset before the base class handles the new type, so they are
		// rebuilt for that type.
		numberDataModel.resetLocalValue();
		if(getHasTemplate())
			numberTemplateModel.resetLocalValue();
		super.handleNewDisplayType();
	}
	
	protected FloatRect getGridForDisplayType() {
		// Falls back to getDefaultGrid when no grids are registered; the base getDefaultGrid
		// then returns null.
		if(gridsPerDisplayType == null)
			return getDefaultGrid();
		// Returns null for a display type that has no registered grid.
		return (FloatRect)gridsPerDisplayType.get(getDisplayType());
	}

	protected FloatRect getMaxViewportForDisplayType() {
		// Same fallback as the grid: the base getDefaultMaxViewport returns null when no
		// viewports are registered.
		if(maxViewportsPerDisplayType == null)
			return getDefaultMaxViewport();
		return (FloatRect)maxViewportsPerDisplayType.get(getDisplayType());
	}

	/**
	 * Hashtable throws on a null key or value, so neither displayType nor grid may be null; the
	 * same holds for setMaxViewportForDisplayType.
	 */
	public final void setGridForDisplayType(Integer displayType, FloatRect grid) {
		if(gridsPerDisplayType == null)
			gridsPerDisplayType = new Hashtable();
		gridsPerDisplayType.put(displayType, grid);
	}

	public final void setMaxViewportForDisplayType(Integer displayType, FloatRect maxViewport) {
		if(maxViewportsPerDisplayType == null)
			maxViewportsPerDisplayType = new Hashtable();
		maxViewportsPerDisplayType.put(displayType, maxViewport);
	}

	public Action createValueChangeAction(ListSelectionModel selectionModel, boolean up) {
		return new LocalValueChangeAction(null, selectionModel, up);
	}

	public ObservableList getChartXValues() {
		return numberRowHeaderModel.getLocalArrayListValue();
	}

	public ObservableList getChartYValues() {
		return numberDataModel.getLocalArrayListValue();
	}

	/**
	 * Callers must cope with null when there is no template column.
	 */
	public ObservableList getChartTemplateValues() {
		if (getHasTemplate()) {
			return numberTemplateModel.getLocalArrayListValue();
		} else {
			return null;
		}
	}

	/**
	 * Builds a list of two or three header values in column order, captured once; later header
	 * changes reach the string header list through ColumnHeaderModelUpdater.
	 */
	protected ValueModel createRawColumnHeaderModel() {
		ArrayListModel localDataModel = new ArrayListModel();
		localDataModel.add(getRowHeaderColumnHeaderModel().getValue());
		localDataModel.add(getDataColumnHeaderModel().getValue());
		if (getHasTemplate())
			localDataModel.add(getTemplateColumnHeaderModel().getValue());
		return new ValueHolder(localDataModel);
	}

	protected ListModelPlug createStringColumnHeaderModel() {
		ListModelPlug localModel = new ListModelPlug(rawColumnHeaderModel, null, true);
		localModel.getLocalArrayListValue().addListDataListener(new LocalListListener(2));
		return localModel;
	}

	protected ListModelPlug createNumberRowHeaderModel() {
		ListModelPlug localModel =  new ListModelPlug(rawRowHeaderModel, null, true);
		return localModel;
	}

	protected ListModelPlug createNumberDataModel() {
		ListModelPlug localModel =  new ListModelPlug(rawDataModel, null, true);
		addDataFilters(localModel);
		return localModel;
	}

	protected ListModelPlug createNumberTemplateModel() {
		ListModelPlug localModel =  new ListModelPlug(rawTemplateModel, null, true);
		addDataFilters(localModel);
		return localModel;
	}

	/**
	 * col is ignored: the single data column is always the one refreshed.
	 */
	protected void fireDataModelChanged(int col, int row) {
		getDataTableModel().fireTableCellUpdated(row, COLUMN_INDEX_DATA);
	}

	protected void rowHeaderModelChanged(int row) {
		getDataTableModel().fireTableCellUpdated(row, COLUMN_INDEX_ROW_HEADER);
	}

	/**
	 * With one data column, the data index is simply the row.
	 */
	protected int dataModelIndex(int col, int row) {
		return row;
	}

	protected int dataModelColumn(int col) {
		return COLUMN_INDEX_DATA;
	}

	protected int dataModelRow(int row){
		return row;
	}

	protected boolean tblMdl_isCellEditable(int row, int col) {
		return col == COLUMN_INDEX_DATA;
	}

	/**
	 * Any column other than 0 or 1 is read from the template list.
	 */
	protected Object tblMdl_getValueAt(int row, int col) {
		if(col == COLUMN_INDEX_ROW_HEADER)
			return stringRowHeaderModel.getLocalArrayListValue().get(row);
		else if(col == COLUMN_INDEX_DATA)
			return stringDataModel.getLocalArrayListValue().get(row);
		else
			return stringTemplateModel.getLocalArrayListValue().get(row);
	}

	protected class ColumnHeaderModelUpdater implements PropertyChangeListener {
		private final ValueModel model;
		private final int columnIndex;

		public ColumnHeaderModelUpdater(ValueModel valueModel, int columnIndex) {
			model = valueModel;
			this.columnIndex = columnIndex;
			WeakListeners.addValueChangeListener(this, valueModel);
		}

		/**
		 * Writes at columnIndex, so the string header list must reach that index; the template
		 * updater is created only when there is a template, which is when
		 * createRawColumnHeaderModel adds the third entry.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			stringColumnHeaderModel.getLocalArrayListValue().set(columnIndex, model.getValue());
		}
	}	
}
