/*
 * Connects one byte-record descriptor's models to the shared chart-and-table framework:
 * ChtTblDataAdapter's factory hooks return the live, stock ("template") and persisted byte lists
 * held by a DirectAccessModel.DescriptorModel. The displayType property picks how values are
 * shown: converted through the descriptor's base field and optional value filter, or as raw
 * decimal or hex. Three radio actions in a popup menu set displayType, and handleNewDisplayType
 * adjusts the string filters and the column header. The constructor's order matters, because the
 * builder must exist before super.construct and the actions need its data table. buildPanel
 * configures the table and chart, which share the popup, and returns the builder's panel.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.ByteRecordDescriptor;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.gui.FloatRect;
import com.daldeno.ecmlink.gui.chart.BaseTblDataAdapter;
import com.daldeno.ecmlink.gui.chart.Chart;
import com.daldeno.ecmlink.gui.chart.CheckedValueListener;
import com.daldeno.ecmlink.gui.chart.ChtTblBuilder;
import com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.Number2StringFilter;
import com.daldeno.ecmlink.util.model.ObjectFilter;
import com.daldeno.ecmlink.util.model.ObjectListFilter;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.uif.action.ToggleAction;
import com.jgoodies.uif.builder.PopupMenuBuilder;
import com.jgoodies.uifextras.util.PopupAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class DirectAccessListAdapter extends ChtTblDataAdapter {

	/**
	 * Creates and holds the table, chart and panel; getDataTable and getChartForFocus read
	 * straight from it.
	 */
	private ChtTblBuilder	chtTblBuilder;
	
	final ByteRecordDescriptor	descriptor;
	final DirectAccessModel.DescriptorModel	model;
	/**
	 * This is model.mdlPersistedBytes, which DirectAccessModel assigns only while
	 * doingPersistedCreate is set.
	 */
	ValueModel		rawPersistedModel;
	ListModelPlug	stringPersistedModel;
	
	/**
	 * Kept so handleNewDisplayType can switch it to hex together with the data and template
	 * filters.
	 */
	Number2StringFilter	persistedStringFilter;
	
	/**
	 * Bound to this adapter's templateVisible property; it drives the stock toggle and decides
	 * whether "use stock" appears in the popup.
	 */
	private PropertyAdapter	stockValuesVisibleHolder = new PropertyAdapter(this, "templateVisible", true);

	ToggleAction	toggleStockAction, base10Action, base16Action, convertedAction;
	Action			useStockAction, copyTableAction, pasteTableAction;
	
	/**
	 * Compared with equals, never by identity; the radio actions write exactly these objects into
	 * displayType.
	 */
	static public final Integer	DISPLAY_TYPE_FILTERED = new Integer(0);
	static public final Integer	DISPLAY_TYPE_BASE10 = new Integer(1);
	static public final Integer	DISPLAY_TYPE_BASE16 = new Integer(2);

	/**
	 * Applies the conversion only in filtered mode, and it reads the display type on every call,
	 * so switching modes changes the results without replacing the filter. In the raw modes values
	 * pass through unchanged.
	 */
	final private class LocalObjectFilter implements ObjectListFilter {

		final Float8Field	baseField;
		final ObjectFilter	valueFilter;
		
		LocalObjectFilter(ByteRecordDescriptor descriptor) {
			baseField = descriptor.getValueBaseField();
			valueFilter = descriptor.getValueFilter();
		}
		public Object filter(Object value, int index) {
			if (DISPLAY_TYPE_FILTERED.equals(DirectAccessListAdapter.this.getDisplayType())) {
				// The incoming value must be a Number holding the raw integer; it becomes a float
				// through the base field and is then passed through the optional value filter.
				value = new Float(baseField.convertFromRawValue(((Number)value).intValue()));
				if (valueFilter != null)
					value = valueFilter.filter(value);
			}
			return value;
		}
		
		public Object unfilter(Object value, int index, Object currentFilteredValue) 
		throws Exception {
			
			// Works in the reverse order of filter: the value filter is undone first, then the
			// result is converted back to raw. The raw result is still wrapped as a Float.
			if (DISPLAY_TYPE_FILTERED.equals(DirectAccessListAdapter.this.getDisplayType())) {
				if (valueFilter != null)
					value = valueFilter.unfilter(value, currentFilteredValue);
				value = new Float(baseField.convertToRawValue(((Number)value).floatValue()));
			}
			return value;
		}
	}
	
	/**
	 * The order matters: the builder comes before super.construct, the persisted models before the
	 * listener that takes them, and the actions last because copy and paste come from the
	 * builder's data table.
	 */
	DirectAccessListAdapter(DirectAccessModel.DescriptorModel descriptorModel) {
		descriptor =  descriptorModel.descriptor;
		model = descriptorModel;

		chtTblBuilder = new ChtTblBuilder(this);
		// The descriptor's value prototypes are handed to the base class.
		super.construct(descriptor.getValuePrototypes());
		
		rawPersistedModel = createRawPersistedModel();
		stringPersistedModel = createStringPersistedModel();
		
		// Each change to the string data list is handled by a CheckedValueListener that is given
		// the live, persisted and stock models in both string and raw form.
		stringDataModel.getLocalArrayListValue().addListDataListener(
				new CheckedValueListener(	stringDataModel, stringPersistedModel, stringTemplateModel, 
											rawDataModel, rawPersistedModel, rawTemplateModel));
		
		createLocalActions();
	}
	
	JPanel buildPanel(boolean doDynamicGrids) {
	
		// The table and chart are set up before the builder lays them into the panel.
		initTable();
		initChart();
	
		return chtTblBuilder.getPanel(doDynamicGrids);
	}
	
	private void initTable() {
		JTable	tbl = chtTblBuilder.getDataTable();

		chtTblBuilder.addDefaultValueChangeActions(tbl, true);
	    tbl.addMouseListener(getPopupListener());
	}
	
	private void initChart() {
		Chart		cht = chtTblBuilder.getChart();
		FloatRect	rectFilteredMax = new FloatRect();
		FloatRect	rectRawRange = new FloatRect();
		
		rectFilteredMax.setCorners(	descriptor.getAxisMinX(),	descriptor.getAxisMinValue(),	
									descriptor.getAxisMaxX(),	descriptor.getAxisMaxValue()	);
	
		// In both raw modes the Y range is 0..255, the span of an unsigned byte.
		rectRawRange.setCorners(descriptor.getAxisMinX(), 0, descriptor.getAxisMaxX(), 255);
		
		setMaxViewportForDisplayType(DISPLAY_TYPE_FILTERED, rectFilteredMax);
		setMaxViewportForDisplayType(DISPLAY_TYPE_BASE10, rectRawRange);
		setMaxViewportForDisplayType(DISPLAY_TYPE_BASE16, rectRawRange);
		
		FloatRect	rectFilteredGrid = new FloatRect(	0, 
														0, 
														descriptor.getGridWidth(), 
														descriptor.getGridHeight()			);
		// The raw grid uses 20-unit Y steps, so 0..255 shows about 13 lines.
		FloatRect	rectRawGrid = new FloatRect(0, 0, descriptor.getGridWidth(),20);
		
		setGridForDisplayType(DISPLAY_TYPE_FILTERED, rectFilteredGrid);
		setGridForDisplayType(DISPLAY_TYPE_BASE10, rectRawGrid);
		setGridForDisplayType(DISPLAY_TYPE_BASE16, rectRawGrid);
		
		cht.setXAxisLoc(descriptor.getOriginX());
		cht.setYAxisLoc(descriptor.getOriginValue());
		
		chtTblBuilder.setStandardPlotDescs();
		// The viewport is reset only after every display type has its maximum viewport and grid.
		chtTblBuilder.resetViewport();
		
		chtTblBuilder.addDefaultValueChangeActions(cht, false);
		cht.addMouseListener(getPopupListener());
	}
	
	HandyJTable getDataTable() { return chtTblBuilder.getDataTable(); }
	Chart getChartForFocus() { return chtTblBuilder.getChart(); }
	
	protected ValueModel createDataColumnHeaderModel() {
		return new ValueHolder(descriptor.getValueHeader());
	}
	
	protected ValueModel createRowHeaderColumnHeaderModel() {
		return descriptor.getXAxisHeaderModel();
	}
	
	protected ValueModel createTemplateColumnHeaderModel() {
		return new ValueHolder("Stock");
	}
	
	/**
	 * These hooks return the DescriptorModel's own plugs, so edits in the table reach the tracked
	 * record models directly.
	 */
	protected ValueModel createRawRowHeaderModel() {
		return model.xAxisValues;
	}
	
	protected ValueModel createRawDataModel() {
		return model.mdlBytes;
	}
	
	protected ValueModel createRawTemplateModel() {
		return model.mdlStockBytes;
	}

	protected ListModelPlug createNumberRowHeaderModel() {
		return new ListModelPlug(model.xAxisRawValues, null, true);
	}
	
	protected ValueModel createRawPersistedModel() {
		return model.mdlPersistedBytes;
	}
	
	protected ListModelPlug createStringPersistedModel() {
	
		// The persisted string model is built from rawPersistedModel with a filter of its own,
		// which is stored so it can be switched to hex later.
		persistedStringFilter = new BaseTblDataAdapter.DynamicNumber2StringFilter(0);
		
		return _createStringDataModel(	rawPersistedModel,
										this.persistedStringFilter				);
	}
	
	/**
	 * Each data model given to this hook gets its own LocalObjectFilter.
	 */
	protected void addDataFilters(ListModelPlug mdl) {
		mdl.addObjectListFilter(new LocalObjectFilter(descriptor));
	}
	
	protected int getRowHeaderPrec() {
		int	iPrec = descriptor.getXAxisPrec();
		return iPrec;
	}

	protected int getDataPrec() {
		// Both raw modes show whole numbers, with precision 0.
		return (DISPLAY_TYPE_FILTERED.equals(getDisplayType())) ? descriptor.getValuePrec() : 0;
	}
	
	/**
	 * Steps a raw value by converting it to a float, moving one step forward or back with the base
	 * field, and converting back; the result is a Float.
	 */
	protected Number calculateNextRawValue(Number value, boolean bFrwd) {
		Float8Field	bFld = descriptor.getValueBaseField();
		Float		valueFlt = new Float(bFld.convertFromRawValue(value.intValue()));
		valueFlt = (bFrwd) ? bFld.nextStepValue(valueFlt) : bFld.previousStepValue(valueFlt);
		return new Float(bFld.convertToRawValue(valueFlt.floatValue()));
	}
	
	public ValueModel getStockValuesVisibleHolder() { return stockValuesVisibleHolder; }
	
	/**
	 * Only BASE16 switches the filters to hex. The header reads "Raw" for both decimal and hex.
	 */
	protected void handleNewDisplayType() {
	
		boolean	bHex = DISPLAY_TYPE_BASE16.equals(getDisplayType());
		dataStringFilter.setBase16(bHex);
		templateStringFilter.setBase16(bHex);
		persistedStringFilter.setBase16(bHex);
		// The persisted model is reset so its strings are rebuilt with the new base.
		stringPersistedModel.resetLocalValue();
	
		TableColumn	col = getDataColumnModel().getColumn(COLUMN_INDEX_DATA);
		if (DISPLAY_TYPE_FILTERED.equals(getDisplayType()))
			col.setHeaderValue(descriptor.getValueHeader());
		else
			col.setHeaderValue("Raw");
	}

	/**
	 * A new adapter is returned on each call, and the menu is rebuilt on every popup, so the "use
	 * stock" item follows the current stock visibility.
	 */
	MouseListener getPopupListener() {
		return new PopupAdapter(false) {
			protected JPopupMenu buildPopupMenu(MouseEvent e) {
				return DirectAccessListAdapter.this.buildPopupMenu();
			}
		};
	}
	
	/**
	 * Menu order: the three display modes, then copy and paste, then the stock toggle, the
	 * optional "use stock" item, and any extra actions.
	 */
	private JPopupMenu buildPopupMenu() {
		PopupMenuBuilder	bld = new PopupMenuBuilder((String)null);
		bld.addToggle(convertedAction	);
		bld.addToggle(base10Action		);
		bld.addToggle(base16Action		);
		bld.addSeparator				();
		bld.add(copyTableAction			);
		bld.add(pasteTableAction		);
		bld.addSeparator				();
		bld.addToggle(toggleStockAction	);
		if (getTemplateVisible())		
		bld.add(useStockAction			);
	
		addExtraPopupActions(bld);
				
		return bld.getPopupMenu();
	}
	
	private void createLocalActions() {

		// All three radio actions share one adapter on displayType, so choosing one writes its
		// constant and clears the others.
		PropertyAdapter	propAdapter = new PropertyAdapter(this, "displayType", true);
		base10Action = ToggleAction.createRadio(propAdapter, DISPLAY_TYPE_BASE10);
		ECMLinkResources.configureAction(base10Action, "directAccessBase10");

		base16Action = ToggleAction.createRadio(propAdapter, DISPLAY_TYPE_BASE16);
		ECMLinkResources.configureAction(base16Action, "directAccessBase16");

		convertedAction = ToggleAction.createRadio(propAdapter, DISPLAY_TYPE_FILTERED);
		ECMLinkResources.configureAction(convertedAction, "directAccessConverted");
		
		toggleStockAction = ToggleAction.createCheck(stockValuesVisibleHolder);
		ECMLinkResources.configureAction(toggleStockAction, "directAccessShowStock");
		
		useStockAction = new DispatchingAction("directAccessUseStock");
		ECMLinkResources.configureAction(useStockAction, "directAccessUseStock");
		
		// Copy and paste come from the builder's data table, so createLocalActions must run after
		// the builder exists.
		copyTableAction = chtTblBuilder.getDataTable().getCopyAction();
		ECMLinkResources.configureAction(copyTableAction, "copyTable");

		pasteTableAction = chtTblBuilder.getDataTable().getPasteAction();
		ECMLinkResources.configureAction(pasteTableAction, "pasteTable");
	}

	
	private class DispatchingAction extends AbstractAction {
		
		private final String id;
		
		DispatchingAction(String id) {
			this.id = id;
		}
		
		public void actionPerformed(ActionEvent e) {
			
			// Overwrites the live raw list with the stock values element by element.
			// Collections.copy throws IndexOutOfBoundsException if the destination is shorter than
			// the source.
			if (id == "directAccessUseStock")
				Collections.copy((List) rawDataModel.getValue(), (List) rawTemplateModel.getValue());
		}
	}
}
