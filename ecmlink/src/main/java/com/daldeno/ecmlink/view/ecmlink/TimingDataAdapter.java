/*
 * Connects an ignition timing adjustment list to the ChtTblDataAdapter chart-and-table framework.
 * It supplies the header labels and hands over the given ListModelPlug as the raw data. The shift
 * flag picks between the plain and shifted RPM lists shared by MAFClampDataAdapter, and up/down
 * stepping is left to the record's Float8Field. It also builds the right-click menu for the chart
 * and table. createTableActions must be called with the builder before any menu is built, because
 * the menu adds the copy and paste actions that call stores.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.gui.chart.ChtTblBuilder;
import com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.InterpListValuesAction;
import com.daldeno.ecmlink.util.ui.SetListValuesAction;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.uif.builder.PopupMenuBuilder;
import com.jgoodies.uifextras.util.PopupAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

final public class TimingDataAdapter extends ChtTblDataAdapter {

	// from construction
	final ListModelPlug mdlTimingTbl;
	/**
	 * Selects the shifted or unshifted axis lists below and does not change after construction.
	 */
	final boolean isRPMShifted;
	
	// local
	Action zeroAction;
	Action copyTableAction;
	Action pasteTableAction;
	
	/**
	 * The fields are assigned before super.construct so they are already set when it runs; the
	 * create methods below read them.
	 */
	public TimingDataAdapter(ListModelPlug mdlTimingTbl, boolean isRPMShifted) {
		this.mdlTimingTbl = mdlTimingTbl;
		this.isRPMShifted = isRPMShifted;
		super.construct("99999");
		createLocalActions();
	}
	
	/* (non-Javadoc)
	 * @see com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter#createRowHeaderColumnHeaderModel()
	 */
	@Override
	protected ValueModel createRowHeaderColumnHeaderModel() {
		return new ValueHolder("RPM");
	}

	/* (non-Javadoc)
	 * @see com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter#createDataColumnHeaderModel()
	 */
	@Override
	protected ValueModel createDataColumnHeaderModel() {
		return new ValueHolder("Adj (\u00b0)");
	}

	/* (non-Javadoc)
	 * @see com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter#createRawDataModel()
	 */
	@Override
	protected ValueModel createRawDataModel() {
		return mdlTimingTbl;
	}

	/* (non-Javadoc)
	 * @see com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter#createRawRowHeaderModel()
	 */
	@Override
	protected ValueModel createRawRowHeaderModel() {
		return new ValueHolder(this.getXIndicesAsListModel());
	}

	/* (non-Javadoc)
	 * @see com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter#calculateNextRawValue(java.lang.Number, boolean)
	 */
	@Override
	protected Number calculateNextRawValue(Number currRawValue,
			boolean valueIsIncreasing) {
		// The plug's subject must be a Float8Field and the current value a Float; the field
		// decides the step in each direction.
		Float8Field field = (Float8Field) mdlTimingTbl.getSubject();
		return valueIsIncreasing ? field.nextStepValue((Float) currRawValue):
			field.previousStepValue((Float) currRawValue);
	}

	/**
	 * Both axis getters read the same flag, so the list form and the array form always come from
	 * the same variant.
	 */
	ArrayListModel getXIndicesAsListModel() {
		return isRPMShifted ? MAFClampDataAdapter.xFloatListShifted : MAFClampDataAdapter.xFloatList;
	}

	float[] getXIndicesAsFloatArray() {
		return isRPMShifted ? MAFClampDataAdapter.xIndicesShifted : MAFClampDataAdapter.xIndices;
	}
	
	/**
	 * Each popup builds a new menu, bound to the table passed here.
	 */
	MouseListener getPopupListener(final HandyJTable dataTable) {
		return new PopupAdapter(true) {
			protected JPopupMenu buildPopupMenu(MouseEvent e) {
				return TimingDataAdapter.this.buildPopupMenu(dataTable);
			}
		};
	}

	
	/**
	 * The copy, paste and zero actions are shared by every menu, while the interpolate and set
	 * actions are created fresh for the passed table each time.
	 */
	private JPopupMenu buildPopupMenu(HandyJTable dataTable) {
		PopupMenuBuilder builder = new PopupMenuBuilder((String)null);
		builder.add(copyTableAction);
		builder.add(pasteTableAction);
		builder.addSeparator();
		Action a;
		a = new InterpListValuesAction(dataTable);
		ECMLinkResources.configureAction(a, "interpTableValues");
		builder.add(a);
		a = new SetListValuesAction(dataTable);
		ECMLinkResources.configureAction(a, "setTableValues");
		builder.add(a);
		builder.add(zeroAction);
		return builder.getPopupMenu();
	}

	
	private void createLocalActions() {
		zeroAction = new DispatchingAction("zeroAdjustments");
		ECMLinkResources.configureAction(zeroAction,"zeroAdjustments");
	}
	/**
	 * Takes copy and paste from the builder's data table; until this runs, both fields are null.
	 */
	void createTableActions(ChtTblBuilder builder){
		copyTableAction = builder.getDataTable().getCopyAction();
		ECMLinkResources.configureAction(copyTableAction, "copyTable");
		pasteTableAction = builder.getDataTable().getPasteAction();
		ECMLinkResources.configureAction(pasteTableAction, "pasteTable");
	}
	
	private class DispatchingAction extends AbstractAction {
		private final String id;
		DispatchingAction(String id) {
			this.id = id;
		}
		/**
		 * For the zeroAdjustments id, overwrites every element of the raw data list in place with
		 * 0, keeping its size.
		 */
		public void actionPerformed(ActionEvent e) {
			if (id=="zeroAdjustments")
				Collections.fill((List)rawDataModel.getValue(), new Float(0f));
		}
	}

}
