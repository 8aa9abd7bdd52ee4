/*
 * Builds a panel that pairs a data table with a chart, both fed by a ChtTblDataAdapter, and does
 * it only once, on first use. Each public getter calls getPanel first, so the table, chart,
 * selection model and plot descriptors exist before they are returned; the scrollable flag only
 * matters on the first call. The table's row selection model is shared with the chart, and a
 * selection change scrolls both to the lead row. Adapter property changes toggle the template
 * column and plot ("templateVisible") or reset the chart viewport ("displayType"). Other methods
 * scale plot sizes to the x range and bind keys to value step actions.
 */
package com.daldeno.ecmlink.gui.chart;

import com.daldeno.ecmlink.gui.FloatRect;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.HandyTableColumnModel;
import com.daldeno.ecmlink.util.ui.SelectionFocusListener;
import com.daldeno.ecmlink.util.ui.TextSelectionTableCellEditor;
import com.jgoodies.binding.list.ObservableList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

public class ChtTblBuilder {
	public static final String ACTION_DECREMENT_SMALL_STEP = "decrementSmallStep";
	public static final String ACTION_INCREMENT_SMALL_STEP = "incrementSmallStep";
	private final ChtTblDataAdapter dataAdapter;

	private JPanel panel;
	/**
	 * The table's own selection model, also handed to the chart so both follow the same row.
	 */
	ListSelectionModel sharedSelectionModel;
	private HandyJTable dataTable;
	private Chart chart;

	private ChartPlotDesc yDesc;

	private ChartPlotDesc templateDesc;


	public ChtTblBuilder(ChtTblDataAdapter dataAdapter) {
		this.dataAdapter = dataAdapter;
	}

	public JPanel getPanel() {
		return getPanel(true);
	}

	/**
	 * Calling this will ensure the panels and models have been created.
	 * @param scrollable whether the data table is wrapped in a scroll pane
	 */
	public JPanel getPanel(boolean scrollable) {
		if (panel == null)
			panel = buildPanel(scrollable);
		return panel;
	}

	/**
	 * The getters go through getPanel(), which passes true, so calling one of them before
	 * getPanel(false) builds a scrollable panel.
	 */
	public ListSelectionModel getSelectionModel() {
		getPanel();
		return sharedSelectionModel;
	}

	public HandyJTable getDataTable() {
		getPanel();
		return dataTable ;
	}

	public Chart getChart() {
		getPanel();
		return chart;
	}

	public ChartPlotDesc getYDesc() {
		getPanel();
		return yDesc;
	}

	public ChartPlotDesc getTemplateDesc() {
		getPanel();
		return templateDesc;
	}

	/**
	 * Reads yDesc and chart state directly, so the panel must already be built; only
	 * getTemplateDesc triggers building here.
	 */
	public void setStandardPlotDescs() {
		ObservableList chartXValues = dataAdapter.getChartXValues();
		Number minValue = ListUtil.findMin(chartXValues);
		Number maxValue = ListUtil.findMax(chartXValues);
		float gridSize = Math.abs(maxValue.floatValue() - minValue.floatValue());
		
		// Sizes scale with the x span. Example: x values from 0 to 4900 give a gridSize of 4900,
		// so the line is 18, the outline 8 and the marker 88; for the template, the outline is 4
		// and the marker 70.
		yDesc.setLineSize(0.0036734694f * gridSize);
		yDesc.setOutlineSize(0.0016326531f * gridSize);
		yDesc.setMarkerSize(0.017959183f * gridSize);
		
		ChartPlotDesc templateDesc = getTemplateDesc();
		templateDesc.setLineSize(0f);
		templateDesc.setOutlineSize(0.00081632653f * gridSize);
		templateDesc.setMarkerSize(0.014285714f * gridSize);
	}

	/**
	 * Uses the chart field directly, so the panel must be built first. Takes the grid and maximum
	 * viewport for the adapter's current display type, then shows the whole maximum viewport.
	 */
	public void resetViewport() {
		FloatRect defaultGrid = dataAdapter.getGridForDisplayType();
		FloatRect maxViewport = dataAdapter.getMaxViewportForDisplayType();
		ChartModel chartModel = chart.getChartModel();
		chartModel.setGrid(defaultGrid);
		chartModel.setMaximumViewport(maxViewport);
		chart.setViewport(maxViewport);
	}

	/**
	 * Bindings go into the component's default focused input map. Ctrl+Up and Ctrl+Down are always
	 * bound; plain Up and Down are added only when modifierOnly is false. Both actions get the
	 * shared selection model.
	 */
	public void addDefaultValueChangeActions(JComponent component, boolean modifierOnly) {
		ListSelectionModel selectionModel = getSelectionModel();
		
		InputMap inputMap = component.getInputMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK), ACTION_INCREMENT_SMALL_STEP);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK), ACTION_DECREMENT_SMALL_STEP);
		if(!modifierOnly) {
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), ACTION_INCREMENT_SMALL_STEP);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), ACTION_DECREMENT_SMALL_STEP);
		}

		ActionMap actionMap = component.getActionMap();
		actionMap.put(ACTION_INCREMENT_SMALL_STEP, dataAdapter.createValueChangeAction(selectionModel, true));
		actionMap.put(ACTION_DECREMENT_SMALL_STEP, dataAdapter.createValueChangeAction(selectionModel, false));
	}

	/**
	 * Rechecks panel under the lock so a build already completed is returned rather than repeated.
	 */
	private synchronized JPanel buildPanel(boolean scrollable) {
		if(panel != null)
			return panel;

		JPanel panel = new JPanel(new BorderLayout(5, 0));

		// The table must be built before the chart, because initDataTable sets
		// sharedSelectionModel and initChart passes it to the Chart.
		dataTable = initDataTable();
		chart = initChart();

		dataAdapter.addPropertyChangeListener("templateVisible",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// One flag drives both the template table column and the template plot, so
						// the two stay visible or hidden together.
						Boolean visible = (Boolean)evt.getNewValue();
						dataAdapter.setColumnVisible(ChtTblDataAdapter.COLUMN_INDEX_TEMPLATE, visible);
						templateDesc.setDoDisplay(visible);
					}
				}
		);

		// The table sits WEST at its preferred width and the chart fills CENTER. The horizontal
		// scrollbar is turned off, so only vertical scrolling happens.
		if(scrollable) {
			JScrollPane scrollPane = new JScrollPane(dataTable);
			dataTable.setScrollPane(scrollPane);
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			panel.add(scrollPane, BorderLayout.WEST);
		} else {
			panel.add(dataTable, BorderLayout.WEST);
		}

		JPanel chartPanel = new JPanel(new BorderLayout());
		chartPanel.setBorder(BorderFactory.createEtchedBorder());
		chartPanel.add(chart, BorderLayout.CENTER);
		panel.add(chartPanel, BorderLayout.CENTER);

		return panel;
	}

	private HandyJTable initDataTable() {
		TableModel dataTableModel = dataAdapter.getDataTableModel();
		HandyTableColumnModel dataColumnModel = dataAdapter.getDataColumnModel();
		HandyJTable table = new HandyJTable(dataTableModel, dataColumnModel);
		
		table.setUsePreferredSizeAsScrollSize(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		/* setup selection options */
		table.setEnabled(true);
		table.setCellSelectionEnabled(false);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		// Only rows are selected, and only as one contiguous run, which the chart sees through the
		// shared model.
		table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		
		/* customize cell editor */
		TableCellEditor defaultEditor = table.getDefaultEditor(Object.class);
		table.setDefaultEditor(Object.class, new TextSelectionTableCellEditor(defaultEditor));
		SelectionFocusListener.ensureSelectOnFocus(table);
		
		table.replaceTabNavigation();
		
		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Registered for when the table is an ancestor of the focused component, so Left and Right
		// move the row selection, and Shift extends it, even while a child such as a cell editor
		// holds focus.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "selectNextRow");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK), "selectNextRowExtendSelection");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "selectPreviousRow");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK), "selectPreviousRowExtendSelection");

		sharedSelectionModel = table.getSelectionModel();
		sharedSelectionModel.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// A lead index of -1 means nothing is selected, so there is nothing to scroll to.
				int selected = sharedSelectionModel.getLeadSelectionIndex();
				if(selected != -1) {
					getDataTable().ensureRowIsVisible(selected);
					getChart().ensureEditIndexIsVisible(selected);
				}
			}
		});		

		// column formatting
		int [] columnAlignments = new int[dataTableModel.getColumnCount()];
		Arrays.fill(columnAlignments, SwingConstants.RIGHT);
		table.setColumnAlignments(columnAlignments);

		table.setColumnPrototypes(dataAdapter.getColumnPrototypes());
		// Column order and widths are fixed; widths come from the adapter's column prototypes.
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(false);
		return table;
	}

	private final Chart initChart() {
		// The template list is null when the adapter has no template.
		ObservableList chartXValues = dataAdapter.getChartXValues();
		ObservableList chartYValues = dataAdapter.getChartYValues();
		ObservableList chartTemplateValues = dataAdapter.getChartTemplateValues();
		
		// plot values
		Color darkBlue = new Color(255, 255, 0);
		// The second colour is RGB (255, 255, 0).
		yDesc = new ChartPlotDesc(chartYValues, true, -1, -1, -1, Color.RED.darker().darker(), darkBlue);
		
		templateDesc = new ChartPlotDesc(chartTemplateValues, false, 0, -1, -1, Color.BLACK, Color.WHITE);
		
		// create chart and model
		List chartPlotDescs = new ArrayList();
		// The template descriptor is added to the chart's plot list before the data descriptor.
		chartPlotDescs.add(templateDesc);
		chartPlotDescs.add(yDesc);
		ChartModel chartModel = new ChartModel(chartXValues, chartPlotDescs, 1);
		Chart chart = new Chart(chartModel, sharedSelectionModel);
		SelectionFocusListener.ensureSelectOnFocus(chart);

		// A display type change swaps the grid and viewport for that type via resetViewport.
		dataAdapter.addPropertyChangeListener("displayType",
				new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				resetViewport();
			}
		});
		return chart;
	}
}
