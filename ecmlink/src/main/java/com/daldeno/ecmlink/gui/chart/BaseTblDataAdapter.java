/*
 * Presents numeric data as a Swing table of strings for a chart editor. A subclass supplies raw
 * value models for the row headers, column headers, data and an optional template, and must call
 * construct once. construct wraps each raw model in a ListModelPlug with a number-to-string filter
 * and a change listener. Table cells map onto the data list in row-major order, and the listener
 * turns list changes into the abstract per-cell and per-row callbacks. The display type and
 * template-selection properties are bean properties whose setters call subclass hooks before
 * firing.
 */
package com.daldeno.ecmlink.gui.chart;

import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.Number2StringFilter;
import com.daldeno.ecmlink.util.model.ObjectFilter;
import com.daldeno.ecmlink.util.ui.HandyTableColumnModel;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.uif.action.ToggleAction;
import com.jgoodies.uif.builder.PopupMenuBuilder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public abstract class BaseTblDataAdapter extends Model {
    // BaseTblDataAdapter properties
    public static final String PROPERTYNAME_DISPLAY_TYPE = "displayType";
    public static final String PROPERTYNAME_TEMPLATE_SELECTION_NAMES = "templateSelectionNames";
    public static final String PROPERTYNAME_TEMPLATE_SELECTION_INDEX = "templateSelectionIndex";
    public static final String PROPERTYNAME_TEMPLATE_VISIBLE = "templateVisible";

    // column types
    protected static final int COLUMN_TYPE_DATA = 0;
    protected static final int COLUMN_TYPE_ROW_HEADER = 1;
    protected static final int COLUMN_TYPE_COLUMN_HEADER = 2;

    // default models
    private Integer displayType = DEFAULT_DISPLAY_TYPE;
    private ArrayList templateSelectionNames = new ArrayList();
    private Integer templateSelectionIndex = TEMPLATE_SELECTION_INDEX_NONE;
    private Boolean templateVisible = Boolean.FALSE;

    // default property values
    public static final Integer DEFAULT_DISPLAY_TYPE = new Integer(0);
    /**
     * Sentinel index meaning that no template entry is selected.
     */
    public static final Integer TEMPLATE_SELECTION_INDEX_NONE = new Integer(-1);

    // model fields
    protected ValueModel rawRowHeaderModel, rawColumnHeaderModel, rawDataModel, rawTemplateModel;
    protected ListModelPlug stringRowHeaderModel, stringColumnHeaderModel, stringDataModel, stringTemplateModel;
    protected Number2StringFilter rowHeaderStringFilter, columnHeaderStringFilter, dataStringFilter, templateStringFilter;
    /**
     * Every table call is forwarded to the overridable tblMdl_ methods below.
     */
    protected final LocalTableModel tableModel = new LocalTableModel();
    /**
     * Columns in this model are keyed by an Integer identifier equal to their model index;
     * setColumnVisible and the column-header listener look them up that way.
     */
    protected final HandyTableColumnModel dataColumnModel = new HandyTableColumnModel();

    private String[][] tableColumnPrototypes;
    /**
     * Created lazily by addPopupAction; a null entry stands for a separator.
     */
    protected List extraPopupActions;

    /**
     * dataColumnCount is captured once in construct; the flat-index helpers use this snapshot, not
     * the live column-header size.
     */
    protected int dataColumnCount, dataRowCount;

    protected boolean hasTemplate = false;

    protected void construct(String rowHeaderColumnPrototype) {
        construct(new String[] { rowHeaderColumnPrototype });
    }
    
    /**
     * Must run before the table or flat-index helpers are used. The raw models are created first
     * because each create*String* method reads the matching raw field. The header string models
     * must exist before the counts are read, since tblMdl_getColumnCount and tblMdl_getRowCount
     * read their sizes.
     */
    protected void construct(String rowHeaderColumnPrototypes[]) {
        rawDataModel = createRawDataModel();
        rawTemplateModel = createRawTemplateModel();
        // A subclass opts into a template only by overriding createRawTemplateModel to return
        // non-null; this flag then gates every use of the template string model.
        hasTemplate = (rawTemplateModel != null);
        rawRowHeaderModel = createRawRowHeaderModel();
        rawColumnHeaderModel = createRawColumnHeaderModel();

        stringRowHeaderModel = createStringRowHeaderModel();
        stringColumnHeaderModel = createStringColumnHeaderModel();
        stringDataModel = createStringDataModel();
        if(getHasTemplate()) stringTemplateModel = createStringTemplateModel();

        dataColumnCount = tblMdl_getColumnCount();
        dataRowCount = tblMdl_getRowCount();

        // Holds the row-header prototypes followed by one current column-header string per data
        // column; for example, 1 prototype and 3 headers give a 4-element array.
        String prototypes[] =
            new String[rowHeaderColumnPrototypes.length + dataColumnCount];
        System.arraycopy(rowHeaderColumnPrototypes, 0, prototypes, 0, rowHeaderColumnPrototypes.length);
        int i = rowHeaderColumnPrototypes.length;
        for(Iterator it = stringColumnHeaderModel.getLocalArrayListValue().iterator(); it.hasNext();) {
            prototypes[i++] = (String)it.next();
        }

        // Holds dataColumnCount + 1 entries, and Arrays.fill stores the same array reference in
        // each, so a change made through one entry shows in all.
        tableColumnPrototypes = new String[dataColumnCount + 1][];
        // Actually, all columns have the same prototype, so we just fill in the entire
        // array with the one prototype.
        Arrays.fill(tableColumnPrototypes, prototypes);
    }

    /**
     * Create and return a "raw" model representing underlying data that
     * this data adapter manages.
     */
    protected abstract ValueModel createRawDataModel();
  
    /**
     * Create and return a "raw" template representing underlying data that
     * this data adapter manages.
     */
    protected ValueModel createRawTemplateModel() {
        // Returning null, the default, leaves hasTemplate false, and no template string model is
        // built.
        return null;
    }

    /**
     * Create and return a "raw" model representing underlying row header data that
     * this data adapter manages.
     */
    protected abstract ValueModel createRawRowHeaderModel();

    /**
     * Create and return a "raw" model representing underlying column header data that
     * this data adapter manages.
     */
    protected abstract ValueModel createRawColumnHeaderModel();

    /**
     * Sub classes may override this method to add additional filters when
     * the string data model objects are first created.
     */
    protected void addDataFilters(ListModelPlug dataModel) { }

    /**
     * Subclasses may override this method to take any necessary action when
     * the BaseTblDataAdapter displayType property changes.  The subclass
     * should note that *string translations* will be automatically
     * fired after the subclass overriden method returns.
     */
    protected void handleNewDisplayType() { }

    /**
     * Subclasses may override this method to take any necessary action when
     * the BaseTblDataAdapter templateSelectionIndex property changes.
     */
    protected void handleNewTemplateSelectionIndex(int index) { }

    /**
     * SubClasses should override this method to define row header precision.
     * The precision is used when presenting the header as a string/text.
     * By default 0 is returned.
     */
    protected int getRowHeaderPrec() { return(0); }

    /**
     * SubClasses should override this method to define column header precision.
     * The precision is used when presenting the header as a string/text.
     * By default 0 is returned.
     */
    protected int getColumnHeaderPrec() { return(0); }

    /**
     * SubClasses should override this method to define data precision.
     * The precision is used when presenting the data as a string/text.
     * By default 0 is returned.
     */
    protected int getDataPrec() { return(0); }

    /**
     * Called once for each changed cell of the data list, and also of the template list, because
     * both are given the data-type listener.
     */
    protected abstract void fireDataModelChanged(int column, int row);

    /**
     * Receives the index of each changed entry in the row-header string list.
     */
    protected abstract void rowHeaderModelChanged(int row);

    public final boolean getHasTemplate() { return(hasTemplate); }

    /**
     * Does nothing when the new value equals the current one; a null argument throws
     * NullPointerException at the equals call. The hook runs before the string models are reset,
     * and the property event is fired last.
     */
    public void setDisplayType(Integer displayType) {
        Integer oldDisplayType = this.displayType;
        if(!displayType.equals(this.displayType)) {
            this.displayType = displayType;

            handleNewDisplayType();
            // re-fire the translation events
            stringDataModel.resetLocalValue();
            if(getHasTemplate())
                stringTemplateModel.resetLocalValue();
            firePropertyChange(PROPERTYNAME_DISPLAY_TYPE, oldDisplayType, displayType);
        }
    }

    public Integer getDisplayType() { return(displayType); }

    public void setTemplateVisible(Boolean templateVisible) {
        Boolean oldTemplateVisible = this.templateVisible;
        this.templateVisible = templateVisible;
        firePropertyChange(PROPERTYNAME_TEMPLATE_VISIBLE, oldTemplateVisible, templateVisible);
    }

    public Boolean getTemplateVisible() { return(templateVisible); }

    public ArrayList getTemplateSelectionNames() { return(templateSelectionNames); }

    /**
     * Stores the list reference passed in and fires with the previous reference as the old value.
     */
    public void setTemplateSelectionNames(ArrayList templateSelectionNames) {
        ArrayList oldTemplateSelectionNames = this.templateSelectionNames;
        this.templateSelectionNames = templateSelectionNames;
        firePropertyChange(PROPERTYNAME_TEMPLATE_SELECTION_NAMES, oldTemplateSelectionNames, templateSelectionNames);
    }

    public Integer getTemplateSelectionIndex() { return(templateSelectionIndex); }

    /**
     * Uses the stored index as the old value, so an unchanged index makes the call do nothing.
     */
    public void setTemplateSelectionIndex(Integer templateSelectionIndex) { setTemplateSelectionIndex(this.templateSelectionIndex, templateSelectionIndex); }

    /**
     * Compares the caller's oldIndex, not the stored field, with newIndex, and a null oldIndex
     * always forces the update; for example, stored 2 with call (null, 2) still runs the hook and
     * fires. newIndex must be non-null because it is unboxed for the hook.
     */
    public void setTemplateSelectionIndex(Integer oldIndex, Integer newIndex) {
        if(oldIndex == null || !oldIndex.equals(newIndex)) {
            templateSelectionIndex = newIndex;

            handleNewTemplateSelectionIndex(newIndex);
            firePropertyChange(PROPERTYNAME_TEMPLATE_SELECTION_INDEX, oldIndex, newIndex);
        }
    }

    public String[][] getColumnPrototypes() { return tableColumnPrototypes; }

    public AbstractTableModel getDataTableModel() {
        return tableModel;
    }

    public HandyTableColumnModel getDataColumnModel() {
        return dataColumnModel;
    }

    /*
     * Override in subclass to change this default behavior
     */
    public void setColumnVisible(int index, boolean visible) {
        HandyTableColumnModel mdl = getDataColumnModel();
        Integer indexI = new Integer(index);
        TableColumn col = mdl.getColumn(indexI);
        if((col != null) && !visible)
            mdl.removeColumn(col);
        else if((col == null) && visible) {
            col = new TableColumn(index);
            col.setIdentifier(indexI);
            col.setHeaderValue(getDataTableModel().getColumnName(index));
            mdl.addColumn(col);
        }
    }

    protected ListModelPlug createStringRowHeaderModel() {
        // The number-to-string filter uses the row-header precision, and the listener forwards
        // content changes to rowHeaderModelChanged.
        ListModelPlug mdl = new ListModelPlug(rawRowHeaderModel, null, true);

        rowHeaderStringFilter = new DynamicNumber2StringFilter(COLUMN_TYPE_ROW_HEADER);
        mdl.addObjectFilter(rowHeaderStringFilter);
        mdl.getLocalArrayListValue().addListDataListener(new LocalListListener(COLUMN_TYPE_ROW_HEADER));

        return(mdl);
    }

    protected ListModelPlug createStringColumnHeaderModel() {
        ListModelPlug mdl = new ListModelPlug(rawColumnHeaderModel, null, true);

        columnHeaderStringFilter = new DynamicNumber2StringFilter(COLUMN_TYPE_COLUMN_HEADER);
        mdl.addObjectFilter(columnHeaderStringFilter);
        mdl.getLocalArrayListValue().addListDataListener(new LocalListListener(COLUMN_TYPE_COLUMN_HEADER));

        return(mdl);
    }

    protected ListModelPlug createStringDataModel() {
        dataStringFilter = new DynamicNumber2StringFilter(COLUMN_TYPE_DATA);
        return(_createStringDataModel(rawDataModel, dataStringFilter));
    }

    protected ListModelPlug createStringTemplateModel() {
        templateStringFilter = new DynamicNumber2StringFilter(COLUMN_TYPE_DATA);
        return(_createStringDataModel(rawTemplateModel, templateStringFilter));
    }

    /**
     * Subclass filters from addDataFilters are added before the number-to-string filter, and the
     * listener maps changed flat indices back to cells.
     */
    protected ListModelPlug _createStringDataModel(ValueModel rawModel, ObjectFilter stringFilter) {
        ListModelPlug mdl = new ListModelPlug(rawModel, null, true);

        addDataFilters(mdl);
        mdl.addObjectFilter(stringFilter);
        mdl.getLocalArrayListValue().addListDataListener(new LocalListListener(COLUMN_TYPE_DATA));

        return(mdl);
    }

    /**
     * Subclasses may override this to supply a different adjuster; the default steps values
     * through calculateNextRawValue.
     */
    protected DisplayedValueAdjuster createValueAdjuster(ValueModel displayedValueModel, ValueModel rawValueModel) {
        return(new LocalDisplayedValueAdjuster(displayedValueModel, rawValueModel));
    }

    abstract protected Number calculateNextRawValue(Number rawValue, boolean increase);

    /**
     * A null action is allowed and is later rendered as a separator.
     */
    public void addPopupAction(Action action) {
        if(extraPopupActions == null)
            extraPopupActions = new ArrayList();
        extraPopupActions.add(action);
    }

    /**
     * Adds nothing when no extra actions were registered; otherwise a separator comes first,
     * ToggleAction entries become toggle items and null entries become separators.
     */
    protected void addExtraPopupActions(PopupMenuBuilder popupBuilder) {
        if(extraPopupActions != null) {
            popupBuilder.addSeparator();
            for(Iterator it = extraPopupActions.iterator(); it.hasNext();) {
                Action action = (Action)it.next();
                if(action == null)
                    popupBuilder.addSeparator();
                else if(action instanceof ToggleAction)
                    popupBuilder.addToggle((ToggleAction)action);
                else
                    popupBuilder.add(action);
            }
        }
    }

    /**
     * Row-major flat indexing: with dataColumnCount 4, column 2 of row 3 maps to 3*4+2 = 14, and
     * dataModelRow gives 14/4 = 3 and dataModelColumn gives 14-12 = 2. These helpers assume at
     * least one data column, because dataModelRow divides by dataColumnCount.
     */
    protected int dataModelIndex(int column, int row) { return(row * dataColumnCount + column); }
    protected int dataModelRow(int flatIndex) { return(flatIndex / dataColumnCount); }
    protected int dataModelColumn(int flatIndex) { return(flatIndex - (dataModelRow(flatIndex) * dataColumnCount)); }

    /**
     * Unlike dataRowCount, this reads the live size of the row-header list on every call.
     */
    protected int tblMdl_getRowCount() {
        return(stringRowHeaderModel.getLocalArrayListValue().getSize());
    }

    protected String tblMdl_getColumnName(int columnIndex) {
        String header = (String)stringColumnHeaderModel.getLocalArrayListValue().get(columnIndex);
        return(header);
    }

    protected int tblMdl_getColumnCount() {
        return(stringColumnHeaderModel.getLocalArrayListValue().getSize());
    }

    /**
     * By default every cell is editable, so tblMdl_setValueAt never returns early unless a
     * subclass overrides this.
     */
    protected boolean tblMdl_isCellEditable(int rowIndex, int columnIndex) {
        return(true);
    }

    protected Class tblMdl_getColumnClass(int columnIndex) {
        return(String.class);
    }

    /**
     * Reads the converted string, not the raw number, at the cell's flat index in the data list.
     */
    protected Object tblMdl_getValueAt(int row, int column) {
        int flatIndex = dataModelIndex(column, row);
        return(stringDataModel.getLocalArrayListValue().get(flatIndex));
    }

    public void tblMdl_setValueAt(Object value, int row, int column) {
        if(!tblMdl_isCellEditable(row, column))
            return;

        int flatIndex = dataModelIndex(column, row);
        // The value is written into the string data list at the cell's flat index.
        stringDataModel.getLocalArrayListValue().set(flatIndex, value);
    }

    private final class LocalTableModel extends AbstractTableModel {
        public Class getColumnClass(int columnIndex) {
            return(tblMdl_getColumnClass(columnIndex));
        }
        
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return(tblMdl_isCellEditable(rowIndex, columnIndex));
        }

        public String getColumnName(int columnIndex) {
            return(tblMdl_getColumnName(columnIndex));
        }

        public int getColumnCount() {
            return(tblMdl_getColumnCount());
        }

        public int getRowCount() {
            return(tblMdl_getRowCount());
        }

        public Object getValueAt(int row, int column) {
            return(tblMdl_getValueAt(row, column));
        }

        public void setValueAt(Object value, int row, int column) {
            tblMdl_setValueAt(value, row, column);
        }
    }

    /**
     * Bridges the adjuster's step calculation to the subclass through calculateNextRawValue.
     */
    protected class LocalDisplayedValueAdjuster extends DisplayedValueAdjuster {
        
        public LocalDisplayedValueAdjuster(ValueModel displayedValueModel, ValueModel rawValueModel) {
            super(displayedValueModel, rawValueModel);
        }

        protected Number nextRawValue(Number rawValue, boolean increase) {
            return(calculateNextRawValue(rawValue, increase));
        }
    }

    /**
     * Looks up the precision on every getPrec call, so a change in a subclass precision getter
     * applies to the next conversion without rebuilding the filter; the 0 given to super matters
     * only for an unknown column type.
     */
    protected class DynamicNumber2StringFilter extends Number2StringFilter {
        final int columnType;
        
        public DynamicNumber2StringFilter(int columnType) {
            super(0);
            this.columnType = columnType;
        }

        public int getPrec() {
            if(columnType == COLUMN_TYPE_COLUMN_HEADER)
                return(getColumnHeaderPrec());
            if(columnType == COLUMN_TYPE_ROW_HEADER)
                return(getRowHeaderPrec());
            if(columnType == COLUMN_TYPE_DATA)
                return(getDataPrec());
            return(super.getPrec());
        }
    }

    /**
     * Only content changes are acted on; additions and removals are ignored.
     */
    protected final class LocalListListener implements ListDataListener {
        final int columnType;

        public LocalListListener(int columnType) {
            this.columnType = columnType;
        }

        public void contentsChanged(ListDataEvent listDataEvent) {
            // Index0 and index1 bound an inclusive range, so each index from the first to the last
            // is handled.
            for(int i = listDataEvent.getIndex0(); i <= listDataEvent.getIndex1(); i++) {
                if(columnType == COLUMN_TYPE_DATA) {
                    // Data indices are flat, so each one is split into row and column with the
                    // dataColumnCount snapshot.
                    int row = dataModelRow(i);
                    int column = dataModelColumn(i);
                    fireDataModelChanged(column, row);
                }
                else if(columnType == COLUMN_TYPE_ROW_HEADER)
                    rowHeaderModelChanged(i);
                else if(columnType == COLUMN_TYPE_COLUMN_HEADER) {
                    // Looks up the column by its Integer identifier. Hidden columns are not in the
                    // column model and are skipped.
                    TableColumn column = getDataColumnModel().getColumn(new Integer(i));
                    if(column != null)
                        column.setHeaderValue(stringColumnHeaderModel.getLocalArrayListValue().get(i));
                }
            }
        }

        public void intervalAdded(ListDataEvent listDataEvent) { }
        
        public void intervalRemoved(ListDataEvent listDataEvent) { }
    }

    /**
     * Steps every selected cell up or down in one pass, using the column and row selection models
     * of the table view.
     */
    protected class LocalValueChangeAction extends AbstractAction {

        protected final ListSelectionModel columnSelectionModel;
        protected final ListSelectionModel rowSelectionModel;
        protected final boolean increment;

        public LocalValueChangeAction(ListSelectionModel columnSelectionModel, ListSelectionModel rowSelectionModel, boolean increment) {
            this.columnSelectionModel = columnSelectionModel;
            this.rowSelectionModel = rowSelectionModel;
            this.increment = increment;
        }

        protected void adjustValues() {
            // loop selecting values and sending incremented/decremented
            List columnIndices;
            // A null column selection model is treated as a single-column table, so only column 0
            // is adjusted.
            if(columnSelectionModel != null) {
                columnIndices = ListUtil.generateSelectedIndicesList(columnSelectionModel);
            } else {
                columnIndices = new ArrayList();
                columnIndices.add(new Integer(0));
            }
            List rowIndices = ListUtil.generateSelectedIndicesList(rowSelectionModel);

            // Builds the cross product of the selected columns and rows as flat indices, columns
            // in the outer loop; with 4 columns, columns {1, 2} and row {0} give [1, 2].
            List cellIndices = new ArrayList();
            for(Iterator columnItr = columnIndices.iterator(); columnItr.hasNext();) {
                Number columnNumber = (Number)columnItr.next();
                int column = columnNumber.intValue();
                for(Iterator rowItr = rowIndices.iterator(); rowItr.hasNext();) {
                    Number rowNumber = (Number)rowItr.next();
                    int row = rowNumber.intValue();
                    int flatIndex = dataModelIndex(column, row);
                    cellIndices.add(new Integer(flatIndex));
                }
            }

            // A new adjuster is built for each action, pairing the string data list with the raw
            // data model.
            DisplayedValueAdjuster valueAdjuster = createValueAdjuster(stringDataModel, rawDataModel);
            valueAdjuster.adjustIndexedValues(cellIndices, increment);

            // The selection gathered before the adjustment is applied to both selection models
            // again afterwards.
            if(columnSelectionModel != null)
                ListUtil.selectIndicesInList(columnIndices, columnSelectionModel);
            ListUtil.selectIndicesInList(rowIndices, rowSelectionModel);
        }

        public void actionPerformed(ActionEvent actionEvent) { adjustValues(); }
    }
}
