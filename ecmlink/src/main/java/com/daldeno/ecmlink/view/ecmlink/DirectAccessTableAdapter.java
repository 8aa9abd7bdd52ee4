/*
 * Adapts one descriptor model's byte lists (the current bytes, the persisted bytes and the stock
 * bytes) into an editable Swing table with row and column headers. The constructor wires the raw
 * and string models, adds a listener that checks edits against persisted and template values, and
 * adds a stock-values toggle that swaps the stock bytes into the data list while holding the
 * user's bytes aside. The display type decides whether cells pass through the descriptor's base
 * field and value filter or appear as raw integers in base 10 or base 16. The popup menu,
 * detaching the table into a dialog and live tracking of datalog X/Y values all hang off this
 * adapter. setDetachSupport must run before detaching or tracking, because those paths use the
 * panel fields and the selection adapter it sets.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.data.Dataset;
import com.daldeno.ecmlink.device.data.DisplayChain;
import com.daldeno.ecmlink.device.data.DisplaySet;
import com.daldeno.ecmlink.device.data.LocationTOC;
import com.daldeno.ecmlink.device.records.ByteRecordDescriptor;
import com.daldeno.ecmlink.device.records.ColorMapEntry;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.gui.chart.BaseTblDataAdapter;
import com.daldeno.ecmlink.gui.chart.CheckedValueListener;
import com.daldeno.ecmlink.gui.chart.TblBuilder;
import com.daldeno.ecmlink.gui.chart.TblDataAdapter;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.Number2StringFilter;
import com.daldeno.ecmlink.util.model.ObjectFilter;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.view.main.DatalogTab;
import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.list.ObservableList;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.uif.action.ToggleAction;
import com.jgoodies.uif.application.Application;
import com.jgoodies.uif.builder.PopupMenuBuilder;
import com.jgoodies.uifextras.util.PopupAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.TableCellRenderer;

public class DirectAccessTableAdapter extends TblDataAdapter {

    /**
     * Display-type values are compared with equals against getDisplayType(); FILTERED shows
     * converted values, the other two show raw integers.
     */
    public final static Integer DISPLAY_TYPE_FILTERED = new Integer(0);
    public final static Integer DISPLAY_TYPE_BASE10 = new Integer(1);
    public final static Integer DISPLAY_TYPE_BASE16 = new Integer(2);

    private TblBuilder m_tblBuilder;

    /**
     * The descriptor is the source of axis types, precisions, the value base field, the value
     * filter, the colour map and the tracking data types.
     */
    final ByteRecordDescriptor descriptor;
    final DirectAccessModel.DescriptorModel model;

    /**
     * The persisted raw list and its string view are built in the constructor once construct has
     * returned.
     */
    ValueModel rawPersistedModel;
    ListModelPlug stringPersistedModel;
    Number2StringFilter persistedStringFilter;
    LocalObjectFilter dataFilter;

    /**
     * True while the data list holds the stock bytes and nonStockValues holds the user's bytes;
     * starts false.
     */
    private ValueHolder stockValuesVisibleHolder = new ValueHolder(Boolean.FALSE);
    boolean changingStockValues = false;	// when true, don't clear stock values
                                        // (we are doing it)

    ValueHolder mdlDetached = new ValueHolder(false);
    ToggleAction actionDetach;
    DetachedTableDialog detachedDialog;
    /**
     * The bean is null while attached and is the parent tab while detached, so the dialog can show
     * that tab's name.
     */
    PropertyAdapter detachedNameAdapter = new PropertyAdapter(null, "tabName", true);

    DirectAccessSubPanel subPanel;
    JComponent componentPanel;
    JComponent tableComponent;
    Object tableConstraints;
    String listBoxName;

    ValueHolder mdlTrackData = new ValueHolder(false);
    ToggleAction trackDataAction;
    TableSelectionDataAdapter tableSelectionAdapter;

    /**
     * A copy of the data list saved when stock values are shown; null when nothing is saved.
     */
    private List nonStockValues = null;

    ToggleAction toggleStockAction;
    ToggleAction base10Action, base16Action, convertedAction;
    Action copyTableAction, pasteTableAction;

    /**
     * Cached String class, loaded on first use by initTable through loadClass.
     */
    static Class stringClass;

    /**
     * The descriptor and model are assigned first because the create* overrides below read model
     * fields.
     */
    DirectAccessTableAdapter(DirectAccessModel.DescriptorModel model) {
        this.descriptor = model.descriptor;
        this.model = model;
        m_tblBuilder = new TblBuilder(this);

        // After construct returns, the code below uses stringDataModel, rawDataModel and
        // rawTemplateModel.
        super.construct(descriptor.getValuePrototypes());

        // The raw persisted model must exist before the string model, because
        // createStringPersistedModel wraps rawPersistedModel.
        rawPersistedModel = createRawPersistedModel();
        stringPersistedModel = createStringPersistedModel();

        // add our local listener
        CheckedValueListener persistCheck = new CheckedValueListener(
                stringDataModel,
                stringPersistedModel,
                stringTemplateModel,
                rawDataModel,
                rawPersistedModel,
                rawTemplateModel
        );

        // Attached to the local list of displayed strings, so the check runs on each change to the
        // string data, with raw and string forms of the persisted and template values.
        stringDataModel.getLocalArrayListValue().addListDataListener(persistCheck);

        // redisplay on data type changes
        this.addPropertyChangeListener("displayType", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Refiring the whole table makes each cell re-render through the filters of the
                // new display type.
                getDataTableModel().fireTableDataChanged();
            }
        });

        // respond to showStockValues toggle
        stockValuesVisibleHolder.addValueChangeListener(new PropertyChangeListener() {
            // Showing stock copies the data list aside and overwrites it in place with the
            // template; hiding copies the saved list back. For example, data [10,20] and stock
            // [12,20] give saved [10,20] and data [12,20], and hiding restores [10,20].
            // changingStockValues keeps the contentsChanged listener below from treating these
            // copies as user edits.
            public void propertyChange(PropertyChangeEvent evt) {
                synchronized (DirectAccessTableAdapter.this) {
                    try {
                        changingStockValues = true;
                        List list = (List) rawDataModel.getValue();
                        if (((Boolean) evt.getNewValue()).booleanValue()) {
                            nonStockValues = new ArrayList(list);
                            // Collections.copy overwrites the existing elements in place and
                            // throws IndexOutOfBoundsException if the template list is longer than
                            // the data list.
                            Collections.copy(list, (List) rawTemplateModel.getValue());
                        } else {
                            synchronized (DirectAccessTableAdapter.this) {
                                if (nonStockValues != null) {
                                    Collections.copy(list, nonStockValues);
                                    nonStockValues = null;
                                }
                            }
                        }
                    } finally {
                        changingStockValues = false;
                    }
                }
            }
        });

        // any edit of the data drops the saved non-stock values
        ObservableList mdatalm = (ObservableList) rawDataModel.getValue();
        // Only contentsChanged matters; added or removed intervals are ignored.
        mdatalm.addListDataListener(new ListDataListener() {

            public void intervalAdded(ListDataEvent e) {
            }

            public void intervalRemoved(ListDataEvent e) {
            }

            // An edit that the stock toggle did not make keeps the edit, discards the saved bytes
            // and unchecks the toggle without restoring anything.
            public void contentsChanged(ListDataEvent e) {
                synchronized (DirectAccessTableAdapter.this) {
                    if (!changingStockValues) {
                        nonStockValues = null;
                        // This fires the holder listener with false, which finds nonStockValues
                        // already null and leaves the list unchanged.
                        stockValuesVisibleHolder.setValue(Boolean.FALSE);
                    }
                }
            }
        }
        );

        createLocalActions();
    }

    /**
     * Maps a cell to its position in the flat byte list. Unflipped with 4 columns, row 2 col 1
     * gives 2*4+1=9. Flipped with 3 rows, col 1 row 2 gives 1*3+2=5.
     */
    protected int dataModelIndex(int column, int row) {
        if (descriptor.isFlipXY()) {
            return (column * dataRowCount + row);
        } else {
            return (row * dataColumnCount + column);
        }
    }

    /**
     * With noScrollSetup false, the scroll pane takes the table's preferred size and never shows a
     * vertical scrollbar; with true it is returned as the builder made it.
     */
    JComponent buildTable(boolean noScrollSetup) {
        // initialize our table
        initTable();

        // create the scroll panel
        JScrollPane scrollPanel = m_tblBuilder.getDataTableWithScrollPane();

        if (!noScrollSetup) {
            // configure the preferred size logic
            HandyJTable table = m_tblBuilder.getDataTable();
            table.setScrollPane(scrollPanel);
            table.setUsePreferredSizeAsScrollSize(true);
            scrollPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        }
        return scrollPanel;
    }

    HandyJTable getDataTable() {
        return m_tblBuilder.getDataTable();
    }

    HandyJTable getRowHeaderTable() {
        return m_tblBuilder.getRowHeaderTable();
    }

    /**
     * Adds value-change actions, a renderer for String cells that wraps the existing default, and
     * the popup listener.
     */
    private void initTable() {
        // add change tracking to the data table
        JTable table = m_tblBuilder.getDataTable();
        m_tblBuilder.addDefaultValueChangeActions(table, true);

        // add our own renderer onee
        TableCellRenderer defRenderer = table.getDefaultRenderer(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
        MyTableCellRenderer renderer = new MyTableCellRenderer(defRenderer, descriptor.getColorMap());
        table.setDefaultRenderer(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, renderer);

        // add mouse listener for popup menu
        MouseListener listener = getPopupListener();
        table.addMouseListener(listener);
    }

    public void setDetached(boolean flag) {
        mdlDetached.setValue(flag);
    }

    public boolean isDetached() {
        return mdlDetached.booleanValue();
    }

    /**
     * Created lazily. The listener that moves the table is added here, so detach changes take
     * effect only once this getter has run.
     */
    ToggleAction getDetachedToggleAction() {
        if (actionDetach == null) {
            actionDetach = ToggleAction.createCheck(mdlDetached);
            ECMLinkResources.configureAction(actionDetach, "detach");
            mdlDetached.addValueChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    handleDetachedChange();
                }
            });
        }
        return actionDetach;
    }

    /**
     * Detaching moves tableComponent out of componentPanel into a new dialog and does nothing if a
     * dialog already exists. Reattaching closes the dialog and puts the component back with the
     * constraints saved by setDetachSupport.
     */
    protected synchronized void handleDetachedChange() {
        if (isDetached()) {
            if (detachedDialog == null) {
                detachedNameAdapter.setBean(subPanel.getParentTab());
                componentPanel.remove(tableComponent);
                componentPanel.revalidate();
                 componentPanel.repaint();

                detachedDialog = DetachedTableDialog.createPopoutDialog(Application.getDefaultParentFrame());
                // The dialog receives the tab-name adapter, the list box name, the detach model
                // and the table component.
                detachedDialog.setPopoutControls(detachedNameAdapter, listBoxName, mdlDetached, tableComponent);
                detachedDialog.open();
            }
        } else if (detachedDialog != null) {
            detachedNameAdapter.setBean(null);
            detachedDialog.reallyClose();
            detachedDialog = null;
            componentPanel.add(tableComponent, tableConstraints);
            componentPanel.revalidate();
            componentPanel.repaint();
        }
    }

    /**
     * Stores the panel context that handleDetachedChange needs, and builds the selection adapter
     * from the data table and the descriptor's track X/Y values, which handleTrackDataChange
     * needs.
     */
    void setDetachSupport(DirectAccessSubPanel parent, JComponent componentPanel, JComponent tableComponent, Object tableConstraints, String listBoxName) {
        this.subPanel = parent;
        this.componentPanel = componentPanel;
        this.tableComponent = tableComponent;
        this.tableConstraints = tableConstraints;
        this.listBoxName = listBoxName;

        tableSelectionAdapter = new TableSelectionDataAdapter(m_tblBuilder.getDataTable(), descriptor.getTrackXValues(), descriptor.getTrackYValues());
    }

    public void setTrackData(boolean flag) {
        mdlTrackData.setValue(flag);
    }

    public boolean isTrackData() {
        return mdlTrackData.booleanValue();
    }

    /**
     * Same lazy pattern as the detach action: tracking changes take effect only after this getter
     * has run once.
     */
    ToggleAction getTrackDataToggleAction() {
        if (trackDataAction == null) {
            trackDataAction = ToggleAction.createCheck(mdlTrackData);
            ECMLinkResources.configureAction(trackDataAction, "trackData");
            mdlTrackData.addValueChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    handleTrackDataChange();
                }
            });
        }
        return trackDataAction;
    }

    /**
     * Turning tracking on connects to the datalog and shows errors; turning it off deregisters the
     * selection adapter's models.
     */
    protected synchronized void handleTrackDataChange() {
        if (isTrackData()) {
            reconnectTracking(true);
        } else {
            tableSelectionAdapter.deregisterModels();
        }
    }

    /**
     * Finds the parent tab's datalog, builds display chains from its main TOC, picks the chains
     * for the descriptor's X and Y data types, registers them in a new DisplaySet and hands that
     * set to the selection adapter. Any early return or exception leaves okay false, so the
     * finally block switches tracking back off. A missing X or Y chain returns without a message
     * even when showErrors is true.
     */
    protected void reconnectTracking(boolean showErrors) {
        boolean okay = false;
        try {
            DatalogTab datalogTab = subPanel.getParentTab().getParentDatalogTab();
            if (datalogTab == null) {
                if (showErrors) {
                    MainModel.showErrorMessage("Can't find associated datalog tab.", "Error");
                }
                return;
            }
            Dataset dataset = datalogTab.getDataset();
            // The dataset is locked while its TOC is read and the display set is registered
            // against it.
            synchronized (dataset) {
                LocationTOC dataTOC = dataset.getMainDataTOC();
                if (dataTOC == null) {
                    if (showErrors) {
                        MainModel.showErrorMessage("No active datalog found.  You must start a datalog first.", "Error");
                    }
                    return;
                }

                // generate chain list
                List displayChains = DisplayChain.generateDisplayChains(dataTOC, false);

                // ...and find the display chains that correspond to our X & Y data
                DisplayChain xDC = DisplayChain.findChainByOutputType(displayChains, descriptor.getTrackXDataTypeName());
                if (xDC == null) {
                    return;
                }

                DisplayChain yDC = DisplayChain.findChainByOutputType(displayChains, descriptor.getTrackYDataTypeName());
                if (yDC == null) {
                    return;
                }

                // now try to register our model (that's how we get the data)
                DisplaySet model = new DisplaySet();
                try {
                    model.registerModels(dataset, datalogTab.getConverterPrefs());
                    List activeDCs = new ArrayList();
                    activeDCs.add(xDC);
                    activeDCs.add(yDC);
                    model.setDisplayChains(activeDCs);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (showErrors) {
                        MainModel.showErrorMessage("Internal error: " + e.getMessage(), "Error");
                    }
                    // A set that failed partway is deregistered before returning.
                    model.deregisterModels();
                    return;
                }

                // if we made it here, connect it to the table selection data adapter!
                tableSelectionAdapter.registerModels(model, datalogTab.getTextDisplayTimeModel());

                // Set only after the selection adapter is registered, so only the full path keeps
                // tracking on.
                okay = true;
            }
        } finally {
            if (!okay) {
                setTrackData(false);
            }
        }
    }

    /**
     * Header and data raw models are the descriptor model's X axis list, Y axis list and byte
     * list.
     */
    protected ValueModel createRawColumnHeaderModel() {
        return model.xAxisValues;
    }

    protected ValueModel createRawRowHeaderModel() {
        return model.yAxisValues;
    }

    protected ValueModel createRawDataModel() {
        return model.mdlBytes;
    }

    /**
     * Steps the value in converted units: raw int to float through the base field, one step
     * forward or back, then back to raw. In a raw display type with a base field that reports
     * isReciprocateRaw, the direction is inverted. The old value is truncated by intValue first.
     */
    protected Number calculateNextRawValue(Number oldValue, boolean forward) {
        Float8Field baseField = descriptor.getValueBaseField();
        if (!DISPLAY_TYPE_FILTERED.equals(getDisplayType()) && baseField.isReciprocateRaw()) {
            forward = !forward;
        }
        Number val = new Float(baseField.convertFromRawValue(oldValue.intValue()));
        Number newVal = (forward ? baseField.nextStepValue((Float) val) : baseField.previousStepValue((Float) val));
        return new Float(baseField.convertToRawValue(newVal.floatValue()));
    }

    protected ListModelPlug createStringColumnHeaderModel() {
        // axis type 4: header values are shown as-is, without number formatting
        if (descriptor.getXAxisType() == 4) {
            // Axis type 4 uses a plug with no number filter; the column variant passes 2 to
            // LocalListListener and the row variant passes 1.
            ListModelPlug plug = new ListModelPlug(rawColumnHeaderModel, null, true);
            plug.getLocalArrayListValue().addListDataListener(new LocalListListener(2));
            return plug;
        } else {
            return super.createStringColumnHeaderModel();
        }
    }

    protected ListModelPlug createStringRowHeaderModel() {
        if (descriptor.getYAxisType() == 4) {
            ListModelPlug plug = new ListModelPlug(rawRowHeaderModel, null, true);
            plug.getLocalArrayListValue().addListDataListener(new LocalListListener(1));
            return plug;
        } else {
            return super.createStringRowHeaderModel();
        }
    }

    /**
     * The template is the stock byte list that the stock toggle copies in.
     */
    protected ValueModel createRawTemplateModel() {
        return model.mdlStockBytes;
    }

    /**
     * One LocalObjectFilter is created on first call and shared by each string list model passed
     * in.
     */
    protected void addDataFilters(ListModelPlug stringListModel) {
        if (dataFilter == null) {
            dataFilter = new LocalObjectFilter(descriptor);
        }
        stringListModel.addObjectFilter(dataFilter);
    }

    protected int getRowHeaderPrec() {
        return descriptor.getYAxisPrec();
    }

    protected int getColumnHeaderPrec() {
        return descriptor.getXAxisPrec();
    }

    /**
     * Converted values use the descriptor's precision; raw byte values show no decimals.
     */
    protected int getDataPrec() {
        if (DISPLAY_TYPE_FILTERED.equals(getDisplayType())) {
            return descriptor.getValuePrec();
        } else {
            return 0;
        }
    }

    protected ValueModel createRawPersistedModel() {
        return model.mdlPersistedBytes;
    }

    protected ListModelPlug createStringPersistedModel() {
        // Persisted strings use precision 0; their base-16 flag is set in handleNewDisplayType.
        persistedStringFilter = new DynamicNumber2StringFilter(0);
        return _createStringDataModel(rawPersistedModel, persistedStringFilter);
    }

    public ValueModel getStockValuesVisibleHolder() {
        return stockValuesVisibleHolder;
    }

    /**
     * All three string filters get the base-16 flag before the persisted string model is reset, so
     * its strings are rebuilt under the new base; super then handles the remaining models.
     */
    protected void handleNewDisplayType() {
        boolean base16 = DISPLAY_TYPE_BASE16.equals(getDisplayType());
        dataStringFilter.setBase16(base16);
        templateStringFilter.setBase16(base16);
        persistedStringFilter.setBase16(base16);

        stringPersistedModel.resetLocalValue();
        super.handleNewDisplayType();
    }

    MouseListener getPopupListener() {
        // The menu is rebuilt on each popup trigger, so toggles show the current display type and
        // stock state.
        return new PopupAdapter(true) {

            protected JPopupMenu buildPopupMenu(MouseEvent e) {
                return DirectAccessTableAdapter.this.buildPopupMenu();
            }
        };
    }

    /**
     * addExtraPopupActions runs last, so subclasses can append items after the stock toggle.
     */
    final JPopupMenu buildPopupMenu() {
        PopupMenuBuilder builder = new PopupMenuBuilder((String) null);

        builder.addToggle(convertedAction);
        builder.addToggle(base10Action);
        builder.addToggle(base16Action);
        builder.addSeparator();
        builder.add(copyTableAction);
        builder.add(pasteTableAction);
        builder.addSeparator();
        builder.addToggle(toggleStockAction);
        addExtraPopupActions(builder);

        return builder.getPopupMenu();
    }

    /**
     * The three radio actions share one PropertyAdapter on this bean's displayType, so picking one
     * sets the property and the selected radio follows it. Copy and paste come from the data
     * table, so m_tblBuilder must already exist.
     */
    private void createLocalActions() {
        PropertyAdapter displayTypeModel = new PropertyAdapter(this, "displayType", true);

        base10Action = ToggleAction.createRadio(displayTypeModel, DISPLAY_TYPE_BASE10);
        ECMLinkResources.configureAction(base10Action, "directAccessBase10");
        base16Action = ToggleAction.createRadio(displayTypeModel, DISPLAY_TYPE_BASE16);
        ECMLinkResources.configureAction(base16Action, "directAccessBase16");
        convertedAction = ToggleAction.createRadio(displayTypeModel, DISPLAY_TYPE_FILTERED);
        ECMLinkResources.configureAction(convertedAction, "directAccessConverted");

        toggleStockAction = ToggleAction.createCheck(stockValuesVisibleHolder);
        ECMLinkResources.configureAction(toggleStockAction, "directAccessShowStock");

        copyTableAction = m_tblBuilder.getDataTable().getCopyAction();
        ECMLinkResources.configureAction(copyTableAction, "copyTable");

        pasteTableAction = m_tblBuilder.getDataTable().getPasteAction();
        ECMLinkResources.configureAction(pasteTableAction, "pasteTable");
    }

    /**
     * Converts between raw bytes and display values only while the display type is FILTERED, and
     * reads the type at each call. filter converts raw to float through the base field and then
     * applies the optional value filter; unfilter undoes the value filter first and then converts
     * back to raw. In the raw display types values pass through unchanged.
     */
    final class LocalObjectFilter implements ObjectFilter {

        final Float8Field baseField;
        final ObjectFilter valueFilter;

        LocalObjectFilter(ByteRecordDescriptor descriptor) {
            this.baseField = descriptor.getValueBaseField();
            this.valueFilter = descriptor.getValueFilter();
        }

        public Object filter(Object value) {
            // only filter if in filtered mode
            if (DISPLAY_TYPE_FILTERED.equals(getDisplayType())) {
                value = new Float(baseField.convertFromRawValue(((Number) value).intValue()));
                if (valueFilter != null) {
                    value = valueFilter.filter(value);
                }
            }
            return value;
        }

        public Object unfilter(Object value, Object owner)
                throws Exception {
            // only filter if in filtered mode
            if (DISPLAY_TYPE_FILTERED.equals(getDisplayType())) {
                if (valueFilter != null) {
                    value = valueFilter.unfilter(value, owner);
                }
                value = new Float(baseField.convertToRawValue(((Number) value).floatValue()));
            }
            return value;
        }
    }

    /**
     * Delegates to the wrapped default renderer, then bolds cells whose current byte differs from
     * the persisted byte. In FILTERED mode with a colour map, it colours the background from the
     * map.
     */
    class MyTableCellRenderer implements TableCellRenderer {

        final TableCellRenderer defaultRenderer;
        final ColorMapEntry[] colorMap;
        final List volatileList;
        final List persistedList;
        Font boldFont;
        Font standardFont;

        MyTableCellRenderer(TableCellRenderer defRenderer, ColorMapEntry[] cmap) {
            this.defaultRenderer = defRenderer;
            this.colorMap = cmap;
            // The renderer reads these live lists on each render, so bolding always reflects the
            // current and persisted bytes.
            this.volatileList = model.mdlBytes.getLocalArrayListValue();
            this.persistedList = model.mdlPersistedBytes.getLocalArrayListValue();
        }

        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {

            Component target = defaultRenderer.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);

            // Fonts are taken once from the first rendered component and reused.
            if (standardFont == null) {
                standardFont = target.getFont();
                boldFont = standardFont.deriveFont(Font.BOLD);
            }

            // map (row, column) to an absolute index...
            int index = dataModelIndex(column, row);

            // BindingUtils.equals treats two nulls as equal, so a null in both lists renders in
            // the standard font.
            if (BindingUtils.equals(volatileList.get(index), persistedList.get(index))) {
                target.setFont(standardFont);
            } else {
                target.setFont(boldFont);
            }

            // check for color map
            if (colorMap == null || !DISPLAY_TYPE_FILTERED.equals(getDisplayType())) {
                // The background is cleared so a reused renderer component does not keep a colour
                // from an earlier cell.
                if (!isSelected) {
                    target.setBackground(null);
                }
            } else {
                // The colour lookup uses the displayed, filtered string parsed back to a float.
                float val = XFormatter.parse((String) value);
                Color bg = ColorMapEntry.lookupColor(colorMap, val);
                Color target_fg = Color.BLACK;

                if (isSelected) {
                    // Selected cells get a background darkened twice and white text.
                    bg = bg.darker().darker();
                    target_fg = Color.WHITE;
                } else if (getTemplateVisible()) {
                    // +++ come up with a better approach....
                }
                target.setBackground(bg);
                target.setForeground(target_fg);
            }

            // check for template
            if (getTemplateVisible()) {
                // +++ come up with a better approach....
            }

            return target;
        }
    }

    /** loads a class via its name and throws NoClassDefFoundError if it fails */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an Error, so initTable needs no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
