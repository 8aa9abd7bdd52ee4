/*
 * Builds, once and on demand, a Swing data table and a matching row header table from one
 * TblDataAdapter, and wraps them in a scroll pane. Both tables take their models, column models
 * and column prototypes from the adapter. getDataTable creates the two tables together and stores
 * them in fields that the other getters reuse, so each builder yields one pair.
 * addDefaultValueChangeActions reads the dataTable field directly, so it requires getDataTable to
 * have been called first.
 */
package com.daldeno.ecmlink.gui.chart;

import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.HandyTableColumnModel;
import com.daldeno.ecmlink.util.ui.SelectionFocusListener;
import com.daldeno.ecmlink.util.ui.TableRowHeaderRenderer;
import com.daldeno.ecmlink.util.ui.TextSelectionTableCellEditor;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

public class TblBuilder {

	/**
	 * Action keys link the keystrokes put in the InputMap to the actions put in the ActionMap in
	 * addDefaultValueChangeActions.
	 */
	public static final String ACTION_INCREMENT_SMALL_STEP = "incrementSmallStep";
	public static final String ACTION_DECREMENT_SMALL_STEP = "decrementSmallStep";

	private final TblDataAdapter dataAdapter;
	private HandyJTable dataTable;
	private HandyJTable rowHeaderTable;
	private JScrollPane scrollPane;

	public TblBuilder(TblDataAdapter dataAdapter) {
		this.dataAdapter = dataAdapter;
	}

	/**
	 * The first call builds both tables, the data table first; later calls return the stored
	 * instance. Synchronization keeps concurrent first calls from building two pairs.
	 */
	public synchronized HandyJTable getDataTable() {
		if (dataTable != null) return dataTable;

		dataTable = initDataTable();
		rowHeaderTable = initRowHeaderTable();
		return dataTable;
	}

	public synchronized HandyJTable getRowHeaderTable() {
		if (rowHeaderTable != null) return rowHeaderTable;

		// Only getDataTable creates the row header table, so it is called here just to fill the
		// field.
		getDataTable();// side effect of initializing rowHeader table
		return rowHeaderTable;
	}

	public synchronized JScrollPane getDataTableWithScrollPane() {
		if (this.scrollPane != null) return this.scrollPane;

		final HandyJTable dataTable = getDataTable();
		final JViewport viewport = new JViewport();
		// Putting the row header table in the scroll pane's row header viewport makes JScrollPane
		// keep its vertical scroll position in step with the data table.
		viewport.setView(this.rowHeaderTable);
		this.scrollPane = new JScrollPane(dataTable);
		this.scrollPane.setRowHeader(viewport);
		return this.scrollPane;
	}

	/**
	 * Ctrl+Up and Ctrl+Down are always bound; with ctrlOnly false the plain arrow keys are bound
	 * as well. The actions receive the data table's row and column selection models, so they act
	 * on whatever cells are selected when the key is pressed.
	 */
	public void addDefaultValueChangeActions(final JComponent c, boolean ctrlOnly) {
		final ListSelectionModel rowSelectionModel = dataTable.getSelectionModel();
		final ListSelectionModel columnSelectionModel = dataTable.getColumnModel().getSelectionModel();
		final InputMap inputMap = c.getInputMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK), ACTION_INCREMENT_SMALL_STEP);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK), ACTION_DECREMENT_SMALL_STEP);
		if (!ctrlOnly) {
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), ACTION_INCREMENT_SMALL_STEP);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), ACTION_DECREMENT_SMALL_STEP);
		}

		final ActionMap actionMap = c.getActionMap();
		actionMap.put(ACTION_INCREMENT_SMALL_STEP, dataAdapter.createValueChangeAction(columnSelectionModel, rowSelectionModel, true));
		actionMap.put(ACTION_DECREMENT_SMALL_STEP, dataAdapter.createValueChangeAction(columnSelectionModel, rowSelectionModel, false));
	}

	/**
	 * The row header table uses the same column prototypes as the data table, but it has cell
	 * selection turned off.
	 */
	private HandyJTable initRowHeaderTable() {
		final AbstractTableModel model = dataAdapter.getRowHeaderTableModel();
		final HandyTableColumnModel cm = dataAdapter.getRowHeaderColumnModel();
		final HandyJTable table = new HandyJTable(model, cm);
		table.setUsePreferredSizeAsScrollSize(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setEnabled(true);
		table.setCellSelectionEnabled(false);
		table.setColumnPrototypes(dataAdapter.getColumnPrototypes());
		final TableRowHeaderRenderer headerRenderer = new TableRowHeaderRenderer();
		headerRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		table.setDefaultTableCellRenderer(headerRenderer);
		// Keeping the row header table out of keyboard focus leaves focus, and with it the
		// value-change keys, on the data table.
		table.setFocusable(false);
		return table;
	}

	private HandyJTable initDataTable() {
		final TableModel model = dataAdapter.getDataTableModel();
		final HandyTableColumnModel cm = dataAdapter.getDataColumnModel();
		final HandyJTable table = new HandyJTable(model, cm);
		table.setUsePreferredSizeAsScrollSize(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setEnabled(true);
		// JTable applies this mode to both row and column selection, so together with cell
		// selection the user can select one contiguous block of cells.
		table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		table.setCellSelectionEnabled(true);
		// Wrapping the existing default editor keeps its editing behaviour and adds
		// TextSelectionTableCellEditor on top of it.
		final TableCellEditor orgEditor = table.getDefaultEditor(Object.class);
		table.setDefaultEditor(Object.class, new TextSelectionTableCellEditor(orgEditor));
		SelectionFocusListener.ensureSelectOnFocus(table);

		// Sets one alignment entry for each model column present now, and every entry is right
		// alignment.
		final int[] alignments = new int[model.getColumnCount()];
		Arrays.fill(alignments, SwingConstants.RIGHT);
		table.setColumnAlignments(alignments);
		table.setColumnPrototypes(dataAdapter.getColumnPrototypes());
		// With reordering and resizing off, view columns stay at their model positions and keep
		// their prototype widths.
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(false);
		return table;
	}
}
