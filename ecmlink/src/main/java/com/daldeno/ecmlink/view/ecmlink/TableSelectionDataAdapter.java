/*
 * Keeps a JTable's cell selection in step with plotted data under a time selection. Once
 * registerModels has run, each time-selection change reads the most recent x/y pair at the anchor
 * time from the DisplaySet. It finds the closest column and row in the given axis arrays and
 * selects one or two cells on each axis around that point. registerModels and deregisterModels
 * both swap the shared displaySet and timeModel fields under the object's lock.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.data.DisplaySet;
import com.daldeno.ecmlink.device.data.DisplaySetListener;
import com.daldeno.ecmlink.device.data.TimeSelectionListener;
import com.daldeno.ecmlink.device.data.TimeSelectionModel;
import com.daldeno.ecmlink.util.ListUtil;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**NOTE: must be registered/deregistered explicitly
 */
public class TableSelectionDataAdapter {

	/**
	 * Row selection comes from the table itself and column selection from its column model;
	 * updateSelection writes both.
	 */
	final ListSelectionModel rowSelectionModel;
	final ListSelectionModel colSelectionModel;
	
	// arrays convenient for searching
	final float[] columnValues;
	/**
	 * Last valid index of columnValues, which bounds widening to the right; an empty array gives
	 * -1.
	 */
	final int maxColumn;
	final float[] rowValues;
	final int maxRow;
	
	DisplaySet displaySet;
	TimeSelectionModel timeModel;
	
	final TimeSelectionListener timeListener = new TimeSelectionListener() {
		public void selectionChanged(final double start, final double end) {
			updateSelection();
		}
	};

	final DisplaySetListener displaySetListener = new DisplaySetListener() {
		public void displayReset() {}
		public void displayValuesAdded() {}
		public void displayChainsOrValuesChanged() {}
		public void displayTimeChanged() {}
	};
	
	public TableSelectionDataAdapter(JTable table, float[] columnValues,float[] rowValues){
		rowSelectionModel = table.getSelectionModel();
		colSelectionModel = table.getColumnModel().getSelectionModel();	
		this.columnValues=columnValues;
		this.rowValues=rowValues;
		this.maxColumn=columnValues.length-1;
		this.maxRow=rowValues.length-1;
	}
	
	public synchronized void registerModels(DisplaySet displaySet, TimeSelectionModel timeModel){
		deregisterModels();
		this.displaySet = displaySet;
		this.timeModel = timeModel;
		displaySet.addDisplaySetListener(displaySetListener);
		timeModel.addTimeSelectionListener(timeListener);
		updateSelection();
	}
	
	/** Can be called repeatedly.
	 */
	public synchronized void deregisterModels() {
		if (timeModel!=null)
			timeModel.removeTimeSelectionListener(timeListener);
		if (displaySet!=null) {
			displaySet.removeDisplaySetListener(displaySetListener);
			displaySet.deregisterModels();
		}
		this.timeModel = null;
		this.displaySet = null;
	}
	
	/**
	 * Returns early unless a time selection is active, so the table keeps its last selection in
	 * between. Both models are dereferenced without a check, so registerModels must have run
	 * first.
	 */
	final void updateSelection(){
		
		if (!timeModel.isSelectionActive()) return; // no update outside selection

		double anchorTime = timeModel.getAnchorTime();
		
		// bracket selection by assuming range from one value less than selection to one value
		// more than selection (limited by array bounds, of course)
		float[] values = displaySet.getMostRecentData(anchorTime);
		// Only a two-element array is used, read as x then y. A null array, any other length, or
		// either value equal to Float.MIN_VALUE leaves the selection unchanged.
		if (values==null || values.length!=2 || values[0]==Float.MIN_VALUE || values[1]==Float.MIN_VALUE)
			return;
		
		float xValue = values[0];
		float yValue = values[1];

		int columnLeft = ListUtil.findClosestIndex(xValue, columnValues);
		int rowTop = ListUtil.findClosestIndex(yValue, rowValues);
		float columnValue = columnValues[columnLeft];
		float rowValue = rowValues[rowTop];
		
		// try to determine start and end selection in each direction by comparing to actual value
		// bracket the values, and evaluate how close to each end
		int columnRight=columnLeft;
		int rowBottom=rowTop;
		// Widens toward a neighbour when the value lies more than 2/5 of the way from the chosen
		// axis value toward it. The left/up side is tested first, so at most one side grows.
		// Example: at index 1 with value 2000 and 1000 before it, the threshold is
		// 2000*3/5+1000*2/5 = 1600. An x of 1500 selects indexes 0 and 1, while 1700 keeps index 1
		// alone.
		if (columnLeft>0 && xValue < columnValue*3/5f + columnValues[columnLeft-1]*2/5f)
			--columnLeft;
		else if (columnLeft<maxColumn && xValue > columnValue*3/5f + columnValues[columnLeft+1]*2/5f)
			++columnRight;
		if (rowTop>0 && yValue < rowValue*3/5f + rowValues[rowTop-1]*2/5f)
			--rowTop;
		else if (rowTop<maxRow && yValue > rowValue*3/5f + rowValues[rowTop+1]*2/5f)
			++rowBottom;

		// Selection intervals are inclusive, so equal ends select a single cell.
		colSelectionModel.setSelectionInterval(columnLeft, columnRight);
		rowSelectionModel.setSelectionInterval(rowTop, rowBottom);
	}
	
}
