/*
 * Lays out the timing adjustments page: a separator heading above a combined chart and table that
 * ChtTblBuilder builds around a TimingDataAdapter. buildPanel creates every component, so
 * resetViewport and getDefaultFocusComponent work only after it has run. When the model uses the
 * shifted RPM axis, the chart's x bounds and axis position move right by 2000.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.gui.FloatRect;
import com.daldeno.ecmlink.gui.chart.Chart;
import com.daldeno.ecmlink.gui.chart.ChtTblBuilder;
import com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.uif.AbstractView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class TimingRecordView extends AbstractView {
	
	private TimingDataAdapter dataAdapter;
	private ChtTblBuilder chtTblBuilder;

	private final TimingRecordModel model;
	
	public TimingRecordView(TimingRecordModel model) {
		this.model = model;
	}
	
	public void resetViewport(){
		chtTblBuilder.getChart().resetViewport();
	}
	public Component getDefaultFocusComponent(){
		return chtTblBuilder.getChart();
	}

	/**
	 * createTableActions needs the builder's data table, so it follows the builder's creation; it
	 * sets the copy and paste actions that every popup menu adds.
	 */
	private void initComponents(){
		dataAdapter = new TimingDataAdapter(model.mdlTimingTbl, model.isRPMShifted);
		chtTblBuilder = new ChtTblBuilder(dataAdapter);
		dataAdapter.createTableActions(chtTblBuilder);
		
		initTable();
		initChart();
	}
	
	private void initChart(){
		Chart chart = chtTblBuilder.getChart();

		FloatRect displayRect = new FloatRect();
		// With the shift, the x range of -400 to 8400 becomes 1600 to 10400; y spans -17 to 16
		// either way.
		float xOffset = model.isRPMShifted ? 2000f : 0f;
		displayRect.setCorners(-400f + xOffset, -17, 8400f + xOffset, 16);
		dataAdapter.setMaxViewportForDisplayType(ChtTblDataAdapter.DEFAULT_DISPLAY_TYPE, displayRect);

		
		FloatRect gridRect = new FloatRect(0f,0f,500f,1f);
		dataAdapter.setGridForDisplayType(ChtTblDataAdapter.DEFAULT_DISPLAY_TYPE, gridRect);
		
		// The axis position follows the same offset: 0, or 2000 when shifted.
		chart.setXAxisLoc(0f+xOffset);
		chart.setYAxisLoc(0f);
		
		chtTblBuilder.setStandardPlotDescs();
		chtTblBuilder.resetViewport();
		chtTblBuilder.addDefaultValueChangeActions(chart, false);

		// The chart and the table each get their own listener, and both open the same menu bound
		// to the data table.
		chart.addMouseListener(dataAdapter.getPopupListener(chtTblBuilder.getDataTable()));
	}

	private void initTable(){
		HandyJTable dataTable = chtTblBuilder.getDataTable();

		chtTblBuilder.addDefaultValueChangeActions(dataTable, true);
		
		dataTable.addMouseListener(dataAdapter.getPopupListener(chtTblBuilder.getDataTable()));
	}

	/**
	 * The layout has two columns, an indent and a growing one, and four rows: the heading, a
	 * separator gap, a growing row for the chart-table panel, and a closing gap. The heading spans
	 * both columns in row 1, and the panel sits in column 2, row 3.
	 */
	protected JComponent buildPanel() {
		initComponents();
		List cspecList = new ArrayList();
		ListUtil.add(cspecList, DialogUtil.INDENT_COLSPEC, DialogUtil.FILL_PREF_GROW_COLSPEC);
		
		RowSpec topRowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
		RowSpec bigGrowRowSpec = DialogUtil.FILL_PREF_GROW_ROWSPEC;
		RowSpec sepGapRowSpec = DialogUtil.SEPARATOR_GAP_ROWSPEC;
		RowSpec interSectGapRowSpec = DialogUtil.INTER_SECT_GAP_ROWSPEC;

		List rspecList = new ArrayList();
		ListUtil.add(rspecList, topRowSpec, sepGapRowSpec);

		ListUtil.add(rspecList, new RowSpec(RowSpec.FILL,Sizes.DEFAULT,1.0), 
				interSectGapRowSpec);
				
		FormLayout layout = DialogUtil.createFormLayout(cspecList, rspecList);
		PanelBuilder builder = new PanelBuilder(layout);
		builder.getPanel().setOpaque(false);
		CellConstraints cellC = new CellConstraints();

		builder.addSeparator("Timing Adjustments Table", cellC.xyw(1, 1, 2));
		builder.add(chtTblBuilder.getPanel(), cellC.xy(2, 3));
		
		return builder.getPanel();
	}
}
