/*
 * Plots the time-series data of a display set as a graph, with a scroll bar, a legend of values at
 * the current anchor time, and a time panel holding the stream and capture buttons. The
 * constructor wires up preferences, navigation widths, default display chains and the mouse
 * listeners, and build() then assembles the components and key bindings. Display-set, navigation
 * and selection callbacks repaint the graph and move the text-display anchor time, which in turn
 * drives the legend values. While streaming, legend updates are throttled and the view follows the
 * newest data. viewShown and viewHidden add and remove menu items, toolbar buttons and action
 * hooks in mirror order, and the inner actions remove items, edit preferences, save defaults, pick
 * displayed values and export CSV from the cached chain descriptors.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.control.DeviceUIController;
import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.DatalogFile;
import com.daldeno.ecmlink.device.data.DeviceConfigData;
import com.daldeno.ecmlink.device.data.DisplayChain;
import com.daldeno.ecmlink.device.data.DisplayChainDesc;
import com.daldeno.ecmlink.device.data.DisplaySetListener;
import com.daldeno.ecmlink.device.data.TSDataPacket;
import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.BasicStrings;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.OptionalMessageDialog;
import com.daldeno.ecmlink.util.ui.SwingInvokeUtils;
import com.jgoodies.binding.adapter.PreferencesAdapter;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.action.ToggleAction;
import com.jgoodies.uif.builder.MenuBuilder;
import com.jgoodies.uif.builder.PopupMenuBuilder;
import com.jgoodies.uif.builder.ToolBarBuilder;
import com.jgoodies.uifextras.util.PopupAdapter;

import foxtrot.Task;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A GraphView displays the time series data of a display set graphically in
 * a plot, together with a legend, a time panel and a scrollbar.
 */
public class GraphView extends DisplaySetView implements GraphViewPrefsListener {

	// Persistent state
	final GraphViewPrefs viewPrefs;

	// Display components
	private final Graph graph;
	/**
	 * Package-visible because the anonymous legend listener and the actions below reach it
	 * directly.
	 */
	final GraphLegend legend;
	private final TextDisplayTimePanel timePanel;
	private JComponent streamButton;
	private JComponent captureButton;
	/**
	 * Filled by buildTimePanel with one button per device edit action, so configureTimePanel can
	 * apply the legend font to these buttons as well.
	 */
	private List timePanelViewEditButtons = new ArrayList();
	private final GraphScrollBar graphScrollBar;

	// Event state
	private double nextLegendUpdateMicros;

	/**
	 * A single instance is shared: the graph registers it for motion, button and wheel events, and
	 * the popup listener reads its mouseWasDragged flag.
	 */
	GraphMouseListener graphMouseListener = new GraphMouseListener();

	// Cache the device id and serial info, so we can check if live data changed
	int lastDeviceId;
	/**
	 * Both fields start at 0, so a dataset whose main configuration data is null (id 0, serial 0)
	 * matches them and never triggers the default-chain assignment in
	 * getAndSetDefaultDisplayChains.
	 */
	int lastSerialNum;

	// Cached chain descriptors
	private DisplayChainDesc[] descs;

	/*
	 * Static state for action registration
	 */

	private static boolean actionsRegistered;

	/**
	 * Cleared after the first viewShown, so the graph asks for focus only once.
	 */
	boolean firstTimeShown = true;

	/**
	 * Constructor for GraphView.
	 * 
	 * @param parentTab
	 */
	public GraphView(DatalogTab parentTab) {
		// The superclass constructor supplies navModel, displaySet and dataset, which the
		// following steps use.
		super(parentTab);
		registerActions();
		// viewPrefs has to exist before zoomDefault and getAndSetDefaultDisplayChains run, because
		// both read from it.
		this.viewPrefs = new GraphViewPrefs();
		viewPrefs.addGraphViewPrefsListener(this);

		// configure the navigation model for this view
		navModel.setMinWidth(1000000.0);
		zoomDefault();
		// Runs before the Graph is created, so the display set already carries its chains when the
		// graph is first asked for descriptors.
		getAndSetDefaultDisplayChains();

		this.graph = new Graph(this);
		this.legend = new GraphLegend(this);
		this.timePanel = new TextDisplayTimePanel();
		this.graphScrollBar = new GraphScrollBar();

		// Registration happens only after graph, legend, time panel and scroll bar exist, because
		// the callbacks reached through these listeners touch those components.
		registerModels();

		graph.addMouseMotionListener(graphMouseListener);
		graph.addMouseListener(graphMouseListener);
		// The popup listener is separate from graphMouseListener. It checks
		// graphMouseListener.mouseWasDragged so that a right-button drag, which pans, does not
		// also open the menu.
		graph.addMouseListener(getGraphPopupListener());
		graph.addMouseWheelListener(graphMouseListener);

		legend.addMouseListener(getLegendMouseListener());

		// Only file views (not the live view) apply the open-file auto-zoom and auto-show-all
		// preferences.
		if (!parentTab.isLiveView() && viewPrefs.getAutoZoomOnFileOpen())
			parentTab.zoomAll(displaySet);

		if (!parentTab.isLiveView() && viewPrefs.getAutoAllOnFileOpen())
			showAll();

		// configure the maximum width
		navModel.setMaxWidth(getMaxDisplayWidth());
	}

	/**
	 * The view's own display-set listener is added before the superclass registrations.
	 * deregisterModels removes it in the same order.
	 */
	protected void registerModels() {
		displaySet.addDisplaySetListener(dsListener);
		super.registerModels();
	}

	protected void deregisterModels() {
		displaySet.removeDisplaySetListener(dsListener);
		super.deregisterModels();
	}

	/**
	 * Reapplies the preferred default chains only when the device identity has changed. For
	 * example, a first call that sees device id 5 and serial 1234 differs from the initial 0/0, so
	 * the pair is cached and the defaults are applied. A later call that sees the same pair does
	 * nothing, so the user's current chains survive a reset.
	 */
	protected void getAndSetDefaultDisplayChains() {

		// Reassign from defaults if this is the first time or if the
		// current live device has changed:
		DeviceConfigData mainCD = dataset.getMainConfigData();
		int deviceId = 0, serialNum = 0;
		if (mainCD != null) {
			deviceId = mainCD.getDeviceId();
			serialNum = mainCD.getDeviceSerialNumber();
		}
		if (deviceId != lastDeviceId || serialNum != lastSerialNum) {
			lastDeviceId = deviceId;
			lastSerialNum = serialNum;
			// Only the live view records itself as the last live device. dsListener and
			// EditDisplayedValuesAction later compare their own cached pair against this record.
			if (parentTab.isLiveView())
				viewPrefs.setLastLiveDeviceIdAndSerialNum(lastDeviceId, lastSerialNum);
			displaySet.setDisplayChains(viewPrefs.getDefaultDisplayChains());
		}
	}

	private void zoomDefault() {
		// Converts the preferred width from seconds to microseconds; a 10-second preference gives
		// a width of 10,000,000.
		navModel.setWidthTime(1000000.0 * viewPrefs.getDefaultDisplayWidthSecs());
	}

	GraphViewPrefs getViewPrefs() {
		return viewPrefs;
	}

	/**
	 * Lets the user zoom out to 2.1 times the newest packet time, but never below the default
	 * width. With a 10 s default and data up to 30 s, the result is max(10,000,000, 63,000,000) =
	 * 63,000,000 µs.
	 */
	private double getMaxDisplayWidth() {
		return Math.max(1000000.0 * viewPrefs.getDefaultDisplayWidthSecs(),
				displaySet.getDisplayPacketMaxTime() * 2.1);
	}

	/**
	 * Build the graphical control, which includes a single component containing
	 * the graph, legend, time panel, and scrollbar.
	 */
	public JComponent build() {
		// build a panel as the container for the component
		JPanel mainPanel = new JPanel(new BorderLayout());

		// add the graph component
		mainPanel.add(graph, BorderLayout.CENTER);

		// build and add the legend panel (including the legend)
		mainPanel.add(buildLegendPanel(), BorderLayout.SOUTH);

		// This initial border is the same one focusLost restores, so the graph looks identical
		// before and after it first has focus.
		graph.setBorder(BorderFactory.createLineBorder(graph.getBackground().darker(), 2));

		// These calls must come after buildLegendPanel. configureTimePanel sets fonts on
		// streamButton and captureButton, which exist only once buildTimePanel has run.
		configureGraph();
		configureLegend();
		configureTimePanel();

		return mainPanel;
	}

	public Component getDefaultFocusComponent() {
		return graph;
	}

	// configure methods

	private void configureLegend() {
		// Lays the legend out for the current descriptors before it is first shown.
		legend.reconfigureLayout();
		legend.setBorder(BorderFactory.createLineBorder(legend.getBackground().darker(), 1));
	}

	private void configureGraph() {
		graph.addFocusListener(graphFocusListener);
		graph.setFocusable(true);

		configureGraphActions();
	}

	/**
	 * Also runs on every preference change, so it must only be called once buildTimePanel has
	 * created the buttons it refonts.
	 */
	private void configureTimePanel() {
		Font legendFont = viewPrefs.getLegendFont();
		Font boldFont = legendFont.deriveFont(Font.BOLD);

		// The time panel gets a bold and an italic variant of the legend font, while the buttons
		// share the bold variant.
		timePanel.setLabelFont(legendFont.deriveFont(Font.BOLD), legendFont.deriveFont(Font.ITALIC));

		streamButton.setFont(boldFont);
		captureButton.setFont(boldFont);

		for (JComponent b : (List<JComponent>) timePanelViewEditButtons)
			b.setFont(boldFont);
	}

	/**
	 * Build a panel including the graph's legend.
	 * 
	 * @return
	 */
	private JComponent buildLegendPanel() {

		// Stacks the scroll bar directly under the graph, the legend below it, and the time panel
		// at the bottom.
		JPanel legendPanel = new JPanel(new BorderLayout());
		legendPanel.add(graphScrollBar, BorderLayout.NORTH);
		legendPanel.add(legend, BorderLayout.CENTER);

		legendPanel.add(buildTimePanel(), BorderLayout.SOUTH);

		return legendPanel;
	}

	private JComponent buildTimePanel() {
		JPanel panel = new JPanel(new BorderLayout());
		// Leaves 4 pixels between the legend and the time panel.
		panel.setBorder(new EmptyBorder(4, 0, 0, 0));

		ButtonBarBuilder bbLeft = new ButtonBarBuilder();
		// Makes the button row fill its height at the default size, so the buttons in it line up.
		bbLeft.getLayout().setRowSpec(1, new RowSpec("f:d"));

		streamButton = DialogUtil.createListButton("startStream", false);
		captureButton = DialogUtil.createListButton("startCapture", false);

		bbLeft.addGridded(streamButton);
		bbLeft.addGridded(captureButton);

		DeviceUIController duic = MainModel.getInstance().getDeviceUIController();
		// Buttons are added only when the device controller offers edit actions. An unrelated gap
		// then separates them from the stream and capture buttons.
		List actions = duic.getGraphViewEditActions(parentTab, true);
		if (actions.size() > 0) {
			// Cleared first so that rebuilding the panel does not leave fonts being set on buttons
			// from an earlier build.
			timePanelViewEditButtons.clear();
			bbLeft.addUnrelatedGap();
			for (Action a : (List<Action>) actions) {
				JButton b = DialogUtil.createListButton(a, null, false);
				timePanelViewEditButtons.add(b);
				bbLeft.addFixed(b);
			}
		}

		// The buttons sit on the left edge and the time readout on the right.
		panel.add(bbLeft.getPanel(), BorderLayout.WEST);

		panel.add(timePanel, BorderLayout.EAST);
		return panel;
	}

	// //////////////////////////////////////////////////////////
	// /
	// / Methods related to actions and mouse-related event handling
	// /
	// ////////////////////////////////////////////////////////////

	private void configureGraphActions() {

		// Each name installed into the ActionMap here is one that the WHEN_FOCUSED InputMap below
		// binds to a keystroke. A keystroke bound to a name with no ActionMap entry does nothing,
		// so a new binding needs its action installed here as well.
		ActionMap actionMap = graph.getActionMap();

		installTabAction(actionMap, "selectPrevious");
		installTabAction(actionMap, "selectPreviousExtendSelection");
		installTabAction(actionMap, "selectNext");
		installTabAction(actionMap, "selectNextExtendSelection");
		installTabAction(actionMap, "selectPreviousByFactor");
		installTabAction(actionMap, "selectPreviousExtendSelectionFactor");
		installTabAction(actionMap, "selectNextFactor");
		installTabAction(actionMap, "selectNextExtendSelectionFactor");
		installTabAction(actionMap, "selectPreviousByPage");
		installTabAction(actionMap, "selectPreviousExtendSelectionPage");
		installTabAction(actionMap, "selectNextPage");
		installTabAction(actionMap, "selectNextExtendSelectionPage");
		installTabAction(actionMap, "selectFirst");
		installTabAction(actionMap, "selectFirstExtendSelection");
		installTabAction(actionMap, "selectLast");
		installTabAction(actionMap, "selectLastExtendSelection");
		installTabAction(actionMap, "selectScreenFirst");
		installTabAction(actionMap, "selectScreenFirstExtendSelection");
		installTabAction(actionMap, "selectScreenLast");
		installTabAction(actionMap, "selectScreenLastExtendSelection");

		installMainAction(actionMap, "datalog.selectNone");
		installMainAction(actionMap, "datalog.selectAll");
		installMainAction(actionMap, "datalog.centerSelection");
		installMainAction(actionMap, "datalog.zoomInByFactor");
		installMainAction(actionMap, "datalog.zoomOutByFactor");
		installMainAction(actionMap, "datalog.zoomSelection");
		installMainAction(actionMap, "datalog.zoomAll");
		installTabAction(actionMap, "zoomInByLargeFactor");
		installTabAction(actionMap, "zoomOutByLargeFactor");

		// now we will install some specific key bindings
		InputMap inputMap = graph.getInputMap(JComponent.WHEN_FOCUSED);

		// WHEN_FOCUSED means these keys act only while the graph itself owns focus. Plain arrows
		// move the selection, and Shift extends the selection instead of moving it.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "selectNext");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK), "selectNextExtendSelection");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "selectPrevious");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK), "selectPreviousExtendSelection");

		// Ctrl makes the same left and right moves step by the larger factor.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK), "selectNextFactor");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK),
				"selectNextExtendSelectionFactor");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK), "selectPreviousByFactor");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK),
				"selectPreviousExtendSelectionFactor");

		// Page Up is bound to the forward page move and Page Down to the backward one, each with a
		// Shift variant that extends the selection.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "selectNextPage");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.SHIFT_DOWN_MASK), "selectNextExtendSelectionPage");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "selectPreviousByPage");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.SHIFT_DOWN_MASK), "selectPreviousExtendSelectionPage");

		// ctrl - minus or ctrl - 0 will zoom-to-all
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.CTRL_DOWN_MASK), "datalog.zoomAll");
		// Two shortcuts share the zoom-all action.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, KeyEvent.CTRL_DOWN_MASK), "datalog.zoomAll");

		// Home and End without Ctrl go to the first and last visible time on screen, while
		// Ctrl+Home and Ctrl+End go to the start and end of the whole data.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "selectScreenFirst");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK), "selectScreenFirstExtendSelection");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "selectScreenLast");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK), "selectScreenLastExtendSelection");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK), "selectFirst");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK),
				"selectFirstExtendSelection");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK), "selectLast");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK),
				"selectLastExtendSelection");

		// Up zooms in and Down zooms out whether Shift, Ctrl or no modifier is held; the three
		// pairs all name the same actions.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK), "datalog.zoomInByFactor");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK), "datalog.zoomOutByFactor");

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK), "datalog.zoomInByFactor");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK), "datalog.zoomOutByFactor");

		// no modifier

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "datalog.zoomInByFactor");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "datalog.zoomOutByFactor");

		// page-up and page-down

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.CTRL_DOWN_MASK), "zoomInByLargeFactor");
		// Ctrl with Page Up or Page Down uses the larger zoom step.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_DOWN_MASK), "zoomOutByLargeFactor");

		// Ctrl+/ selects all data and Ctrl+\ clears the selection.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, KeyEvent.CTRL_DOWN_MASK), "datalog.selectAll");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, KeyEvent.CTRL_DOWN_MASK), "datalog.selectNone");

		// Space zooms to the selection and Ctrl+Space centers on it.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "datalog.zoomSelection");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK), "datalog.centerSelection");
	}

	//
	// Cached state
	//

	/**
	 * Invalidate the cached descriptors and repaint.
	 */
	private synchronized void invalidateDescs() {
		// Locks the same monitor as getDescs, so a rebuild in progress is never interleaved with a
		// reset. The next getDescs call rebuilds the array from the display set.
		this.descs = null;
		graph.repaint();
		// The legend reconfigures later, because its rows depend on the descriptor list that was
		// just dropped.
		legend.scheduleReconfig();
	}

	/**
	 * Convenience method to obtain Descs, with syncronization and lazy
	 * initialization.
	 * 
	 * @return
	 */
	synchronized DisplayChainDesc[] getDescs() {
		// Builds the descriptors lazily from the display set and attaches each one's cached
		// preferences. Items without a line colour get a default colour chosen by position,
		// cycling through the list. With 3 default colours, the item at index 4 gets colour 4 % 3
		// = 1. That colour is also written to the persisted preferences, so it stays stable on
		// later rebuilds even if the order changes.
		if (descs == null) {
			descs = displaySet.getDisplayChainDescs();
			Color[] defaultColors = viewPrefs.getDefaultGraphColors();
			int numDescs = descs.length;
			for (int i = 0; i < numDescs; i++) {
				DisplayChainDesc desc = descs[i];
				// Each rebuild attaches the cached per-item preferences again, so edits made since
				// the last build take effect.
				desc.setOverridePrefs(viewPrefs.getCachedDescPrefs(desc));

				// if there was no line color set, set it with a default!!
				if (viewPrefs.getLineColor(desc) == null) {
					Color def = defaultColors[i % defaultColors.length];
					viewPrefs.setLineColor(desc, def);

					// persist this too:
					viewPrefs.getPersistedDescPrefs(desc).putColor("linecolor", def);
				}
			}
		}
		// Returns the shared cached array rather than a copy. It stays valid until the next
		// invalidateDescs.
		return descs;
	}

	// //////////////////////////////////////////////////////////
	// /
	// / Methods related to various events
	// /
	// ////////////////////////////////////////////////////////////

	// //
	// // GraphViewPrefsListener
	// //

	public void graphViewPrefsChanged(boolean isSimple) {
		// clear cached descs if not simple
		if (isSimple) {
			// A simple change only needs a repaint and a legend UI refresh. Other changes can
			// alter per-item settings, so the descriptors are rebuilt.
			graph.repaint();
			legend.scheduleUpdateUI();
		} else {
			invalidateDescs();
		}
		// The legend font may have changed, so the time panel and buttons are refonted in both
		// cases.
		configureTimePanel();
	}

	// //
	// // DisplaySetListener
	// //

	public void displayChainsOrValuesChanged() {
		invalidateDescs();
	}

	/**
	 * Called when the displayed time has changed.
	 */
	public void displayTimeChanged() {
		// As data grows, the zoom-out limit and the total scroll range both track the newest
		// packet time.
		navModel.setMaxWidth(getMaxDisplayWidth());
		navModel.setTotalWidthTime(displaySet.getDisplayPacketMaxTime());
	}

	/**
	 * Called when values were added; keeps the newest data in view.
	 */
	public void displayValuesAdded() {
		// Keeps the newest sample at the right edge. With a width of 10,000,000 µs and newest data
		// at 3,000,000 µs, 3e6 < 5e6, so the center stays at 0 and the graph starts at time 0. At
		// 20,000,000 µs the center becomes 15,000,000.
		navModel.setMaxWidth(getMaxDisplayWidth());
		double maxTime = displaySet.getDisplayPacketMaxTime();
		double widthTime = navModel.getWidthTime();
		// The center and total-width updates are bracketed as one change. The finally block always
		// resets the changing flag, even if an update throws.
		navModel.setChanging(true);
		try {
			if (maxTime < widthTime / 2.0)
				navModel.setCenterTime(0.0);
			else
				navModel.setCenterTime(maxTime - widthTime / 2.0);
			navModel.setTotalWidthTime(maxTime);
		} finally {
			navModel.setChanging(false);
		}
		// Makes the legend follow the newest sample while data arrives.
		textDisplayTimeModel.setAnchorTime(maxTime);
	}

	// //
	// // DisplaySetListener
	// //

	/**
	 * Called when the display is reset.
	 */
	public void displayReset() {
		// Besides updating the widths, the descriptors are dropped because a reset can change
		// which chains are shown.
		navModel.setMaxWidth(getMaxDisplayWidth());
		navModel.setTotalWidthTime(displaySet.getDisplayPacketMaxTime());
		invalidateDescs();
	}

	/**
	 * Called to notify the view when streaming starts or stops.
	 */
	public void setStreamState(boolean streaming) {
		// On start, any drag in progress is discarded and the legend throttle is reset to 0 so the
		// next time update refreshes the legend immediately. The scroll bar is disabled and the
		// default width restored. On stop, the scroll bar is re-enabled and, if preferred, the
		// view zooms to all data.
		if (streaming) {
			graphMouseListener.clearState();
			nextLegendUpdateMicros = 0.0;
			graphScrollBar.setEnabled(false);
			zoomDefault();
		} else {
			graphScrollBar.setEnabled(true);
			if (viewPrefs.getAutoZoomOnStreamStop())
				parentTab.zoomAll();
		}
	}

	/**
	 * Listen for time changed events from the text display time model.
	 */
	public void textDisplayTimeChanged(double newDisplayTimeMicros) {
		// While streaming, legend refreshes are limited to the preferred rate. At 4 Hz the
		// interval is 250,000 µs: an update at 1,000,000 sets the next one for 1,250,000, so a
		// change at 1,100,000 is skipped. When not streaming, every change refreshes the legend.
		if (parentTab.isStreaming()) {
			if (newDisplayTimeMicros >= nextLegendUpdateMicros) {

				nextLegendUpdateMicros = newDisplayTimeMicros + (1000000.0 / viewPrefs.getLegendUpdateHz());
				setDisplayedLegendValues();
			}
		} else
			setDisplayedLegendValues();
	}

	/**
	 * Update the legend based on the current state of the text display time
	 * model.
	 */
	void setDisplayedLegendValues() {
		// Shows the most recent sample at or before the anchor time. With no active selection, the
		// legend values are cleared instead.
		if (textDisplayTimeModel.isSelectionActive()) {
			double timing = textDisplayTimeModel.getAnchorTime();
			float[] data = displaySet.getMostRecentData(timing);
			legend.updateData(data);
		} else
			legend.clearData();
	}

	/**
	 * Listen for a change in selection, caused by the Selection Model or by
	 * changes in the navigation model, and update the display auxiliary state
	 * accordingly.
	 * 
	 * @param selectStartTime
	 * @param selectEndTime
	 */
	public void selectionChanged(double selectStartTime, double selectEndTime) {
		// Double.MIN_VALUE marks a selection with no end time, and in that case the anchor falls
		// back to the view center. While streaming, displayValuesAdded owns the anchor, so
		// selection changes leave it alone.
		graph.repaint();
		if (!parentTab.isStreaming()) {
			if (selectEndTime != Double.MIN_VALUE)
				textDisplayTimeModel.setAnchorTime(selectEndTime);
			else
				textDisplayTimeModel.setAnchorTime(navModel.getCenterTime());
		}
	}

	/**
	 * Listen for a change in navModel's state (center, zoom).
	 * 
	 * @param centerTime
	 * @param widthTime
	 * @param maxWidthTime
	 */
	public void navigationChanged(double centerTime, double widthTime, double maxWidthTime) {

		// With no active selection, panning or zooming moves the legend anchor to the view center.
		// An active selection keeps its own anchor.
		graph.repaint();
		if (!parentTab.isStreaming() && !selectionModel.isSelectionActive())
			textDisplayTimeModel.setAnchorTime(centerTime);
	}

	/**
	 * Set the graph view to make a certain time visible, if it is not scrolled
	 * out of view.
	 * 
	 * @param time
	 */
	void ensureVisible(double time) {
		// Clamps the time to the data range [0, newest packet] first.
		if (time < 0.0)
			time = 0.0;
		if (time > displaySet.getDisplayPacketMaxTime())
			time = displaySet.getDisplayPacketMaxTime();
		// A time at or before the left edge is re-centered so it sits 3% of the width inside the
		// left edge, because center − 0.5·width = time − 0.03·width. For example, with a width of
		// 10,000,000 and time 2,000,000, the center becomes 6,700,000 and the left edge 1,700,000.
		// Times near the right edge are mirrored, and times already inside the view cause no
		// change.
		if (time <= graph.unitPanelLeft) {
			navModel.setCenterTime(time + 0.47 * navModel.getWidthTime());
		} else if (time >= ((graph.unitPanelLeft + graph.unitPanelWidth) * 0.999)) {
			navModel.setCenterTime(time - (0.47 * navModel.getWidthTime()));
		}
	}

	// /////////////////////////////////////////////////////
	//
	// Mouse handling and popup menu creation
	//
	// /////////////////////////////////////////////////////

	/**
	 * Obtain a legend mouse listener handling popup menus
	 * 
	 * @return
	 */
	protected MouseListener getLegendMouseListener() {
		// Platforms differ on whether the popup trigger arrives on press or on release, so both
		// are checked.
		return new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				if (event.isPopupTrigger())
					popupMenu(event, legend.findDescAt(event.getPoint()));
			}

			public void mouseReleased(MouseEvent event) {
				if (event.isPopupTrigger())
					popupMenu(event, legend.findDescAt(event.getPoint()));
			}

			public void mouseClicked(MouseEvent event) {
				// Any even click count counts as a double click, so a fourth click opens the
				// editor again. Clicks on empty legend space are ignored.
				if (!event.isPopupTrigger() && event.getClickCount() > 0 && (event.getClickCount() % 2) == 0) {
					DisplayChainDesc desc = legend.findDescAt(event.getPoint());
					if (desc != null)
						new EditItemPrefsAction(GraphView.this, desc).actionPerformed(null);
				}
			}

			private void popupMenu(MouseEvent event, DisplayChainDesc desc) {
				// Consumed so other listeners on the legend do not also handle the trigger.
				buildPopupMenu(desc).show(event.getComponent(), event.getX(), event.getY());
				event.consume();
			}

			// Only displayable items get the two toggles. "showingraph" is bound to the cached
			// preferences and "displayonall" to the persisted ones, and each defaults to true when
			// unset.
			JMenu buildItemMenu(final DisplayChainDesc desc) {
				MenuBuilder builder = new MenuBuilder(new JMenu(desc.getDisplayName()));

				if (desc.isDisplayable()) {
					DataPreferences cachedPrefs = viewPrefs.getCachedDescPrefs(desc);
					DataPreferences persistedPrefs = viewPrefs.getPersistedDescPrefs(desc);

					ToggleAction ta = ToggleAction.createCheck(new PreferencesAdapter(cachedPrefs,
							"showingraph", Boolean.TRUE));
					MainResources.configureAction(ta, "graphview.showItem");
					builder.addToggle(ta);

					ValueModel valueModel = new PreferencesAdapter(persistedPrefs, "displayonall", Boolean.TRUE);
					valueModel.addValueChangeListener(new PropertyChangeListener() {

						public void propertyChange(PropertyChangeEvent arg0) {
							// Unchecking "show in display all" also removes the item from the
							// current display immediately. Checking it changes only the
							// preference.
							if (Boolean.FALSE.equals(arg0.getNewValue()))
								new RemoveItemAction(GraphView.this, desc).actionPerformed(null);
						}
					});

					ToggleAction ta1 = ToggleAction.createCheck(valueModel);
					MainResources.configureAction(ta1, "graphview.showInDisplayAll");
					builder.addToggle(ta1);
				}
				return builder.getMenu();
			}

			protected JPopupMenu buildPopupMenu(DisplayChainDesc desc) {
				// Clicking outside any legend item gives an untitled menu with only the standard
				// entries.
				PopupMenuBuilder builder = new PopupMenuBuilder(desc == null ? null : desc.getDisplayName());
				if (desc != null) {
					builder.add(new EditItemPrefsAction(GraphView.this, desc));
					builder.add(new RemoveItemAction(GraphView.this, desc));
					builder.add(buildItemMenu(desc));
					builder.addSeparator();
				}

				addStandardPopupItems(builder);

				return builder.getPopupMenu();
			}
		}; // end anonymous class
	}

	/**
	 * Obtain the graph component's popup listener.
	 * 
	 * @return
	 */
	protected MouseListener getGraphPopupListener() {
		// A release that ends a drag skips the popup, because a right-button drag is used for
		// panning.
		return new PopupAdapter(false) {
			public void mouseReleased(MouseEvent event) {
				if (!graphMouseListener.mouseWasDragged)
					super.mouseReleased(event);
			}

			protected JPopupMenu buildPopupMenu(MouseEvent event) {
				return buildGraphPopupMenu();
			}
		};
	}

	JMenu buildZoomMenu() {
		MenuBuilder builder = new MenuBuilder(new JMenu("Zoom"));
		builder.add(MainResources.getAction("datalog.zoomAll"));
		builder.add(MainResources.getAction("datalog.zoomSelection"));
		builder.add(MainResources.getAction("datalog.zoomDefault"));
		return builder.getMenu();
	}

	JMenu buildSelectMenu() {
		MenuBuilder builder = new MenuBuilder(new JMenu("Selection"));
		builder.add(MainResources.getAction("selectAll"));
		builder.add(MainResources.getAction("selectNone"));
		builder.add(MainActions.getAction("clipSelection"));
		builder.add(MainResources.getAction("datalog.centerSelection"));
		builder.addSeparator();
		builder.add(MainResources.getAction("datalog.averageSelection"));
		builder.add(MainResources.getAction("datalog.minSelection"));
		builder.add(MainResources.getAction("datalog.maxSelection"));

		return builder.getMenu();
	}

	/**
	 * The graph popup offers Zoom and Selection submenus, followed by the entries shared with the
	 * legend popup.
	 */
	JPopupMenu buildGraphPopupMenu() {
		PopupMenuBuilder builder = new PopupMenuBuilder((String) null);
		builder.add(buildZoomMenu());
		builder.add(buildSelectMenu());
		builder.addSeparator();
		addStandardPopupItems(builder);
		return builder.getPopupMenu();
	}

	/**
	 * Shared by the legend and graph popups, so both show the same save, device, preference and
	 * value entries in this order.
	 */
	final void addStandardPopupItems(PopupMenuBuilder builder) {
		builder.add(new SaveDefaultConfiguration(this, SaveDefaultConfiguration.TYPE_ALL));
		builder.addSeparator();

		DeviceUIController duic = MainModel.getInstance().getDeviceUIController();

		this.addActionsWithSeparator(duic.getGraphViewEditActions(parentTab, false), builder);
		this.addActionsWithSeparator(duic.getGraphViewExtActions(parentTab), builder);

		builder.add(MainResources.getAction("graphview.editGraphPrefs"));

		builder.add(MainActions.getAction("openUnitsPreferences"));
		builder.add(MainActions.getAction("displayValues"));
		builder.add(MainActions.getAction("capturedValues"));
	}

	/**
	 * A null or empty list adds neither items nor a separator, so no stray separator appears.
	 */
	private void addActionsWithSeparator(List actions, PopupMenuBuilder builder) {
		if ((actions != null) && (actions.size() != 0)) {
			for (Action a : (List<Action>) actions)
				builder.add(a);
			builder.addSeparator();
		}

	}

	/**
	 * Register the main actions handled by this view with DatalogTab, which
	 * uses them to intercept action events.
	 */
	private static synchronized void registerActions() {

		// The static flag, guarded by the class lock, makes registration happen once for all
		// GraphView instances.
		if (actionsRegistered)
			return;

		// user actions
		DatalogTab.registerMainAction("graphview.editGraphPrefs");
		DatalogTab.registerMainAction("graphview.hideAll");
		DatalogTab.registerMainAction("graphview.showAll");

		DatalogTab.registerMainAction("datalog.averageSelection");
		DatalogTab.registerMainAction("datalog.minSelection");
		DatalogTab.registerMainAction("datalog.maxSelection");

		actionsRegistered = true;
	}

	/**
	 * Preference, hide/show and default-zoom commands are handled even while streaming. The
	 * selection statistics are declined (false) while streaming, and any other command goes to the
	 * superclass.
	 */
	boolean dispatchActionEvent(String command, ActionEvent event) {

		if (command == "graphview.editGraphPrefs") {
			doEditPrefs();
			return true;
		} else if (command == "graphview.hideAll") {
			hideAll();
			return true;
		} else if (command == "graphview.showAll") {
			showAll();
			return true;
		} else if (command == "datalog.zoomDefault") {
			zoomDefault();
			return true;
		} else if (parentTab.isStreaming())
			return false;
		else if (command == "datalog.averageSelection") {
			doSelectionOp(OP_TYPE_AVERAGE);
		} else if (command == "datalog.minSelection") {
			doSelectionOp(OP_TYPE_MIN);
		} else if (command == "datalog.maxSelection") {
			doSelectionOp(OP_TYPE_MAX);
		} else
			return super.dispatchActionEvent(command, event);
		return true;
	}

	static final int OP_TYPE_AVERAGE = 0;

	static final int OP_TYPE_MIN = 1;

	static final int OP_TYPE_MAX = 2;

	/**
	 * Needs a range selection; with no selection, or a single-moment one, the method returns at
	 * once. It holds the display set's lock for the whole pass, the same lock hideAll, showAll and
	 * export take. For one channel with selected values 2, 4, blank, 6, the blank is skipped, so
	 * the sum is 12 over 3 samples, giving average 4, min 2 and max 6.
	 */
	private void doSelectionOp(int opType) {
		if (!selectionModel.isSelectionActive() || selectionModel.isMomentSelection())
			return;
		synchronized (displaySet) {
			DisplayChainDesc[] descs = getDescs();
			// Flags are copied once so the inner loop does not call isDisplayable for every
			// sample.
			boolean[] displayable = new boolean[descs.length];
			for (int i = 0; i < descs.length; i++)
				displayable[i] = descs[i].isDisplayable();

			double[] sums = new double[descs.length];
			Arrays.fill(sums, 0.0);
			int[] counts = new int[descs.length];
			Arrays.fill(counts, 0);

			float[] mins = new float[descs.length];
			float[] maxes = new float[descs.length];

			Arrays.fill(mins, Float.MAX_VALUE);
			// A channel with no value in the selection reports the blank marker as its min and
			// max below.
			Arrays.fill(maxes, -Float.MAX_VALUE);

			List packets = displaySet.getDisplayPackets();
			for (Iterator ii = packets.iterator(); ii.hasNext();) {
				TSDataPacket p = (TSDataPacket) ii.next();
				// Packets are filtered by selection time, so the result covers exactly the
				// selected span.
				if (!selectionModel.isTimeInSelection(p.timestampMicros))
					continue;
				float[] data = p.data;
				for (int i = 0; i < data.length; i++) {
					// Samples equal to Float.MIN_VALUE are blanks and are left out of the sum,
					// count, min and max.
					if (displayable[i] && data[i] != Float.MIN_VALUE) {
						sums[i] += data[i];
						counts[i]++;
						if (data[i] > maxes[i])
							maxes[i] = data[i];
						if (data[i] < mins[i])
							mins[i] = data[i];
					}
				}
			}
			float[] ret = new float[descs.length];
			Arrays.fill(ret, 0.0f);
			// Channels with no counted sample keep an average of 0.
			for (int i = 0; i < ret.length; i++) {
				if (counts[i] > 0)
					ret[i] = (float) (sums[i] / counts[i]);
				else
					mins[i] = maxes[i] = Float.MIN_VALUE;
			}
			// The result replaces the legend values; nothing is stored in the data.
			if (opType == OP_TYPE_AVERAGE)
				legend.updateData(ret);
			else if (opType == OP_TYPE_MIN)
				legend.updateData(mins);
			else if (opType == OP_TYPE_MAX)
				legend.updateData(maxes);
		}
	}

	/**
	 * Alternates between two actions. The first call hides every current item, and the next
	 * restores each item to its default show-in-graph setting. doHide is flipped after each call,
	 * so repeated use of the same menu entry toggles the view.
	 */
	private void hideAll() {

		// we do not care if we get new descs - the point is to clear
		// out the visibility for the ones that do exist
		DisplayChainDesc[] currentDescs;
		synchronized (displaySet) {
			// Takes the display-set lock only to get a consistent descriptor array. The preference
			// updates run outside it.
			currentDescs = getDescs();
		}
		if (currentDescs != null) {
			for (int i = 0; i < currentDescs.length; i++) {
				if (currentDescs[i] != null) {
					boolean setToTrue = doHide ? false : viewPrefs.getDefaultShowInGraph(currentDescs[i]);
					viewPrefs.setShowInGraph(currentDescs[i], setToTrue);
				}
			}
			doHide = !doHide;
		}
	}

	/**
	 * Starts true, so the first hideAll call hides.
	 */
	boolean doHide = true;

	/**
	 * Generates every displayable chain, starting from the defaults. Chains past the default count
	 * survive only if their "display on all" preference is set. With 5 defaults and 20 generated
	 * chains, chains 1–5 are always kept and chains 6–20 are filtered.
	 */
	private void showAll() {
		List defaultDisplayChains = viewPrefs.getDefaultDisplayChains();
		int numDefaultDisplayChains = defaultDisplayChains.size();
		List newDisplayChains;
		synchronized (displaySet) {
			newDisplayChains = displaySet.generateAllDisplayable(defaultDisplayChains);
			// loop through the generated chains beyond the default ones,
			// removing those which are not set to display on all
			int numGenerated = 0;
			for (Iterator ii = newDisplayChains.iterator(); ii.hasNext();) {
				DisplayChain dc = (DisplayChain) ii.next();
				numGenerated++;
				if (numGenerated > numDefaultDisplayChains) {
					DisplayChainDesc dcd = dc.getCurrentChainDesc();
					if (!viewPrefs.getDisplayOnAll(dcd))
						ii.remove();
				}
			}

		}
		// Applied after the lock is released; the list was finished while it was held.
		displaySet.setDisplayChains(newDisplayChains);
	}

	/**
	 * Open and respond to the edit user preferences dialog
	 */
	private void doEditPrefs() {

		// The "use as default" box starts checked only in the live view. Settings are persisted
		// only when the dialog is not canceled and that box stays checked; otherwise the changes
		// stay in the cached preferences for this view.
		JFrame pf = MainModel.getDefaultParentFrame();
		GraphViewPrefsDialog dlg = new GraphViewPrefsDialog(pf, viewPrefs);
		dlg.setUseAsDefault(parentTab.isLiveView());
		dlg.open();
		if (!dlg.hasBeenCanceled() && dlg.useAsDefaultSelected())
			viewPrefs.persistCachedViewPrefs();
	}

	// //////////////////////////////////////////////////////////
	// /
	// / Methods related to view menu management
	// /
	// ////////////////////////////////////////////////////////////

	protected List viewMenuItems = new ArrayList();

	/**
	 * Builds the list once per view, checking the size again under the lock. Device edit actions
	 * are read only on that first build.
	 */
	protected void initViewMenuItems() {
		if (viewMenuItems.size() == 0) {
			synchronized (viewMenuItems) {
				if (viewMenuItems.size() == 0) {

					DeviceUIController duic = MainModel.getInstance().getDeviceUIController();
					List actions = duic.getGraphViewEditActions(parentTab, false);
					if (actions.size() > 0) {
						viewMenuItems.addAll(actions);
						// The separator after the device actions is added only when there are any.
						viewMenuItems.add(new JPopupMenu.Separator());
					}

					viewMenuItems.add(MainResources.getAction("datalog.zoomAll"));
					viewMenuItems.add(MainResources.getAction("datalog.zoomSelection"));
					viewMenuItems.add(MainResources.getAction("datalog.zoomDefault"));
					viewMenuItems.add(new JPopupMenu.Separator());

					viewMenuItems.add(MainResources.getAction("selectAll"));
					viewMenuItems.add(MainResources.getAction("selectNone"));
					viewMenuItems.add(MainActions.getAction("clipSelection"));
					viewMenuItems.add(MainResources.getAction("datalog.centerSelection"));
					viewMenuItems.add(new JPopupMenu.Separator());

					viewMenuItems.add(MainResources.getAction("graphview.hideAll"));
					viewMenuItems.add(MainResources.getAction("graphview.showAll"));
					viewMenuItems.add(new JPopupMenu.Separator());

					viewMenuItems.add(MainResources.getAction("graphview.editGraphPrefs"));
					viewMenuItems.add(new JPopupMenu.Separator());
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////
	// /
	// / Methods related to toolbar management
	// /
	// ////////////////////////////////////////////////////////////

	protected List toolbarItems = new ArrayList();

	/**
	 * Built once per view and kept. builder.add creates the button components that are stored and
	 * later added to the shared main toolbar.
	 */
	protected void initToolbarItems() {
		if (toolbarItems.size() == 0) {
			synchronized (toolbarItems) {
				if (toolbarItems.size() == 0) {
					ToolBarBuilder builder = new ToolBarBuilder();

					toolbarItems.add(DialogUtil.createToolbarSeparator());
					toolbarItems.add(builder.add(MainResources.getAction("datalog.zoomAll")));
					toolbarItems.add(builder.add(MainResources.getAction("datalog.zoomSelection")));
					toolbarItems.add(builder.add(MainResources.getAction("datalog.zoomDefault")));

					toolbarItems.add(DialogUtil.createToolbarSeparator());
					toolbarItems.add(builder.add(MainResources.getAction("graphview.editGraphPrefs")));
				}
			}
		}
	}

	/**
	 * This method is called when a tab makes this view active. The action
	 * hooks are installed and the view's menu and toolbar items are pushed.
	 */
	protected void viewShown() {
		// Installs file and selection hooks on the main actions first, then pushes menu items and
		// toolbar buttons. The superclass runs next, after which the time panel and scroll bar are
		// connected to this view's models. viewHidden undoes these steps in reverse order.
		MainActions mainActions = MainModel.getInstance().getMainActions();

		mainActions.installActionHook("saveFile", parentTab.getSaveAction(), "Saves datalog to disk");
		mainActions.installActionHook("saveFileAs", parentTab.getSaveAsAction(), "Saves datalog to disk as new file");
		mainActions.installActionHook("exportFile", this.doExportAction,
				"Export the current display to disk in CSV format for import into Excel");
		mainActions.installActionHook("closeFile", MainActions.CLOSE_TAB_ACTION, "Close current tab");

		mainActions.installActionHook("selectAll", MainResources.getAction("datalog.selectAll"));
		mainActions.installActionHook("selectNone", MainResources.getAction("datalog.selectNone"));
		mainActions.installActionHook("clipSelection", MainResources.getAction("datalog.clipToSelection"));
		mainActions.installActionHook("displayValues", new EditDisplayedValuesAction(this));

		MainView mainView = MainModel.getInstance().getMainView();

		initViewMenuItems();
		pushComponentsToMenu(mainView.getMenuBarView().getViewMenu(), viewMenuItems);
		// The edit-preferences action is shared, so it is enabled only while a graph view is
		// shown. viewHidden disables it again.
		MainResources.getAction("graphview.editGraphPrefs").setEnabled(true);

		initToolbarItems();
		JToolBar mainToolbar = mainView.getToolBarView().getToolBar();
		for (int i = 0; i < toolbarItems.size(); i++) {
			mainToolbar.add((Component) toolbarItems.get(i));
		}
		mainToolbar.repaint();

		super.viewShown();

		if (this.firstTimeShown) {
			// Deferred so focus is requested once the tab is actually visible.
			SwingInvokeUtils.requestFocusInWindowLater(graph);
			this.firstTimeShown = false;
		}

		timePanel.connect(textDisplayTimeModel, selectionModel);
		graphScrollBar.connect(navModel);
	}

	protected void viewHidden() {
		// The superclass is undone first, then the component connections. The hooks are removed in
		// the reverse of their install order.
		super.viewHidden();

		graphScrollBar.disconnect();
		timePanel.disconnect();

		MainActions mainActions = MainModel.getInstance().getMainActions();

		mainActions.uninstallActionHook("displayValues");
		mainActions.uninstallActionHook("clipSelection");
		mainActions.uninstallActionHook("selectNone");
		mainActions.uninstallActionHook("selectAll");
		mainActions.uninstallActionHook("closeFile");
		mainActions.uninstallActionHook("exportFile");
		mainActions.uninstallActionHook("saveFileAs");
		mainActions.uninstallActionHook("saveFile");

		MainView mainView = MainModel.getInstance().getMainView();

		popComponentsFromMenu(mainView.getMenuBarView().getViewMenu(), viewMenuItems);

		JToolBar mainToolbar = mainView.getToolBarView().getToolBar();
		// Removed from the end, matching how viewShown appended them to the shared toolbar.
		for (int i = toolbarItems.size() - 1; i >= 0; i--) {
			mainToolbar.remove((Component) toolbarItems.get(i));
		}
		mainToolbar.repaint();
		MainResources.getAction("graphview.editGraphPrefs").setEnabled(false);
	}

	// //////////////////////////////////////////////////////////
	// /
	// / Inner classes for listeners, event handling, models
	// /
	// ////////////////////////////////////////////////////////////

	final class GraphMouseListener implements MouseMotionListener, MouseListener, MouseWheelListener {

		/**
		 * A drag stays in STATE_NONE until it passes the 2-pixel threshold. It then picks select
		 * or move/zoom once and keeps that mode until release.
		 */
		static final int STATE_NONE = 0;

		static final int STATE_DRAG_SELECT = 1;

		static final int STATE_DRAG_MOVE_ZOOM = 2;

		int mouseState;

		/**
		 * Null after clearState, and only a new press sets it again.
		 */
		Point lastMousePressedPoint;

		Point lastMouseDragPoint;

		/**
		 * The y baseline for drag-zoom steps. It moves only when a whole step has been taken.
		 */
		int lastMouseZoomy;

		double centerTimeWhenPressed;

		/**
		 * True when this press moved focus to the graph. mouseClicked then skips creating a moment
		 * selection, so the focusing click does not disturb an existing selection.
		 */
		public boolean pressGainedFocus;

		public boolean pressWasPopup;

		/**
		 * Reset on each press and read by the graph popup listener to suppress the menu after a
		 * drag.
		 */
		public boolean mouseWasDragged;

		public GraphMouseListener() {
			clearState();
		}

		/**
		 * Resets only the drag mode and press point; the press and drag flags keep their values.
		 */
		public synchronized void clearState() {
			setMouseState(STATE_NONE);
			lastMousePressedPoint = null;
		}

		private void setMouseState(int newState) {
			this.mouseState = newState;
		}

		/**
		 * Records where the press happened and the current center, and notes whether the press
		 * moved focus or was a popup trigger. These values are the baseline for the click and drag
		 * handlers.
		 */
		public final synchronized void mousePressed(MouseEvent event) {
			lastMousePressedPoint = event.getPoint();
			lastMouseZoomy = event.getPoint().y;
			centerTimeWhenPressed = navModel.getCenterTime();

			if (graph.isFocusOwner())
				pressGainedFocus = false;
			else {
				graph.requestFocusInWindow();
				pressGainedFocus = true;
			}

			pressWasPopup = event.isPopupTrigger();
			mouseWasDragged = false;
			if (parentTab.isStreaming())
				return;
		}

		/**
		 * Every release ends a drag mode, so the next drag chooses its mode afresh.
		 */
		public final synchronized void mouseReleased(MouseEvent event) {
			setMouseState(STATE_NONE);
			if (parentTab.isStreaming())
				return;
		}

		public final synchronized void mouseClicked(MouseEvent event) {
			if (parentTab.isStreaming()) {
			}
			// Click count modulo 2 separates odd clicks (first of a pair) from even ones (the
			// double click). A triple click is therefore handled like a single click.
			if (!pressWasPopup && SwingUtilities.isLeftMouseButton(event)) {
				// here is where we check the event, and see if it was the first click of a double click
				int clickCount = event.getClickCount() % 2;

				if (clickCount == 1) {
					// this might be the first click of a double-click - but we are not sure
					double clickTime = graph.convertXToTime(event.getPoint().x);

					// A single click outside the current selection replaces it with a moment
					// selection at the clicked time. A click inside it leaves it alone, so a
					// following double click can zoom to it.
					if (!pressGainedFocus && !selectionModel.isTimeInSelection(clickTime)) {
						// this was not the click that gave focus.
						// if the click is outside the selection - make this a moment selection
						// as this is presumably a single click to set a selection
						// if this click was to give focus, then we want to ensure double-click:
						// selection / centering works
						selectionModel.setMomentSelection(graph.convertXToTime(event.getPoint().x));
					}
				} else if (clickCount == 0) {
					// second click of a double click

					// what we did on the first click is irrelevant,
					// because the first click happened for sure
					// this is a DOUBLE-click - center or zoom
					double clickTime = graph.convertXToTime(event.getPoint().x);
					// A double click on a moment selection centers the view on it and clears it. A
					// double click inside a range selection zooms to that range. Anywhere else it
					// does nothing.
					if (selectionModel.isMomentSelection()) {
						navModel.setCenterTime(selectionModel.getAnchorTime());
						selectionModel.clearSelection();
					} else if (selectionModel.isTimeInSelection(clickTime)) {
						parentTab.zoomToSelection();
					}
				}
			}
		}

		public final synchronized void mouseEntered(MouseEvent e) {
		}

		public final synchronized void mouseExited(MouseEvent e) {
		}

		public final synchronized void mouseDragged(MouseEvent event) {
			if (parentTab.isStreaming()) {
			}
			if (pressWasPopup)
				return;

			// Movement counts as a drag once x or y has moved more than 2 pixels from the press
			// point, and it stays a drag until the next press. Pressing at (100, 50) and moving to
			// (102, 53) crosses the threshold through dy = 3.
			mouseWasDragged = mouseWasDragged || Math.abs(event.getPoint().x - lastMousePressedPoint.x) > 2
					|| Math.abs(event.getPoint().y - lastMousePressedPoint.y) > 2;

			if (!mouseWasDragged)
				return;

			boolean leftClick = SwingUtilities.isLeftMouseButton(event);
			boolean rightClick = SwingUtilities.isRightMouseButton(event);

			if (mouseState == STATE_NONE) {
				// ONLY in this block are drag mode changes detected and processed
				boolean dragMove = leftClick && event.isControlDown() || leftClick && event.isShiftDown() || rightClick;
				boolean dragSelect = leftClick && !event.isControlDown() && !event.isShiftDown();

				if (lastMousePressedPoint != null) {
					if (dragMove) {
						// Moving right shifts the center earlier, so the plot follows the pointer.
						// With a pan factor of 1 and 50 pixels equal to 0.5 s, the center drops by
						// 500,000 µs.
						int dragX = event.getPoint().x - lastMousePressedPoint.x;
						navModel.setCenterTime(navModel.getCenterTime()
								- viewPrefs.getDragPanFactor() * graph.convertXDiffToTime(dragX));
						setMouseState(STATE_DRAG_MOVE_ZOOM);
					} else if (dragSelect) {
						// Both ends are clipped to the graph area, so dragging past the edge
						// selects up to the visible boundary.
						int x1 = graph.clipXToGraphBounds(lastMousePressedPoint.x);
						int x2 = graph.clipXToGraphBounds(event.getPoint().x);
						selectionModel.setSelectionTime(graph.convertXToTime(x1), graph.convertXToTime(x2));
						setMouseState(STATE_DRAG_SELECT);
					}
				}
			} else if (mouseState == STATE_DRAG_MOVE_ZOOM) {
				// Later pans use the distance from the previous drag event, not from the press, so
				// each event moves only by its own delta.
				int dragX = event.getPoint().x - lastMouseDragPoint.x;
				navModel.setCenterTime(navModel.getCenterTime()
						- viewPrefs.getDragPanFactor() * graph.convertXDiffToTime(dragX));

				// Integer division gives whole zoom steps. With a trigger of 20 pixels, moving 45
				// pixels down gives 2 steps, so the zoom factor is 0.2. The baseline then jumps to
				// the current y, dropping the leftover 5 pixels. Moving up gives negative steps.
				int numTriggers = (event.getPoint().y - lastMouseZoomy) / viewPrefs.getDragZoomTrigger();
				if (numTriggers != 0) {
					lastMouseZoomy = event.getPoint().y;
					parentTab.zoomByFactor(0.10f * numTriggers);
				}

			} else if (mouseState == STATE_DRAG_SELECT) {
				// Only the end is moved; the anchor set when the drag started stays fixed.
				int x2 = graph.clipXToGraphBounds(event.getPoint().x);
				selectionModel.setExtentTime(graph.convertXToTime(x2));
			}
			// Set on every drag event, including the first one that picks a mode, so the move/zoom
			// branch always has a previous point.
			lastMouseDragPoint = event.getPoint();
		}

		public final synchronized void mouseMoved(MouseEvent event) {
		}

		/**
		 * Without modifiers, each wheel notch pans by 3% of the width; with a width of 10,000,000
		 * and rotation 2, the center moves forward 600,000 µs. If the left button is held, the
		 * event is also handled as a drag, so a selection or pan continues with the scroll. With
		 * Ctrl or Shift, each notch zooms by a factor of 0.1.
		 */
		public void mouseWheelMoved(MouseWheelEvent e) {
			if (parentTab.isStreaming()) {
			}
			if (e.getWheelRotation() == 0)
				return;
			if (!e.isControlDown() && !e.isShiftDown()) {
				double time = 0.03 * navModel.getWidthTime();
				navModel.setCenterTime(navModel.getCenterTime() + time * e.getWheelRotation());
				if (SwingUtilities.isLeftMouseButton(e))
					mouseDragged(e);
			} else {
				float factor = e.getWheelRotation() * 0.1f;
				parentTab.zoomByFactor(factor);
			}
		}

	} // end of graphMouseListener

	// /////////////////////////////////////////////////
	//
	// Various DisplaySetListener and buddies
	//
	// /////////////////////////////////////////////////

	DisplaySetListener dsListener = new DisplaySetListener() {

		// A reset may bring data from a different device, so the device check and default-chain
		// assignment run again.
		public void displayReset() {
			getAndSetDefaultDisplayChains();
		}

		public void displayTimeChanged() {
		}

		public void displayValuesAdded() {
		}

		public void displayChainsOrValuesChanged() {

			// Check whether this view shows the last live device/serial.
			int currentLiveDeviceId = viewPrefs.getLastLiveDeviceId();
			int currentLiveSerialNum = viewPrefs.getLastLiveSerialNum();

			// In the live view, or in a view whose cached device matches the last live device, any
			// change to the displayed chains becomes the new default list. Other views change only
			// their own display.
			if (parentTab.isLiveView() || ((lastSerialNum == currentLiveSerialNum) && (lastDeviceId == currentLiveDeviceId))) {

				// we are the current live view or we are a shadow view on the current live view

				// at this point the only time we change is if they explicitly update the displayed items,
				// and we should set them as if they were selected in the default view now
				DisplayChain[] chains;
				// The chain array is read under the display-set lock; the preference is written
				// after the lock is released.
				synchronized (displaySet) {
					chains = displaySet.getDisplayChains();
				}
				viewPrefs.setDefaultDisplayChains(Arrays.asList(chains));
			}
		}

	};

	// highlights the graph border while it has the focus
	FocusListener graphFocusListener = new FocusListener() {

		public void focusGained(FocusEvent e) {
			// Falls back to white when the look and feel defines no "Button.focus" colour.
			Color focusColor = UIManager.getColor("Button.focus");
			if (focusColor == null)
				focusColor = Color.white;
			graph.setBorder(BorderFactory.createLineBorder(focusColor, 2));
		}

		public void focusLost(FocusEvent e) {
			graph.setBorder(BorderFactory.createLineBorder(graph.getBackground().darker(), 2));
		}
	};

	// ///////////////////////////////////////////////
	//
	// MENU ACTIONS
	//
	// ///////////////////////////////////////////////

	/**
	 * An action which removes an item from the legend.
	 */
	static class RemoveItemAction extends AbstractAction {

		final DisplayChainDesc descToRemove;

		private final GraphView graphView;

		/**
		 * The configured action name is used as a MessageFormat pattern, with the item's display
		 * name as argument 0.
		 */
		RemoveItemAction(GraphView graphView, DisplayChainDesc descToRemove) {
			this.graphView = graphView;
			this.descToRemove = descToRemove;
			MainResources.configureAction(this, "graphview.removeItem");
			String name = getValue(NAME).toString();
			name = new MessageFormat(name).format(new String[] { descToRemove.getDisplayName() });
			putValue(NAME, name);
		}

		/**
		 * Descriptors and chains are treated as parallel arrays, so the item is matched by
		 * reference identity and its chain dropped by index. If the lengths differ, or the
		 * descriptors were rebuilt after the menu was made so nothing matches, the display is left
		 * unchanged.
		 */
		public void actionPerformed(ActionEvent e) {
			DisplayChain[] chains = graphView.displaySet.getDisplayChains();
			DisplayChainDesc[] descs = graphView.getDescs();

			if ((descs == null) || (chains == null) || (descs.length != chains.length))
				return;
			List newChains = new ArrayList();

			boolean modified = false;
			for (int i = 0; i < descs.length; i++) {
				if (descs[i] == descToRemove) {
					modified = true;
				} else {
					newChains.add(chains[i]);
				}
			}

			// The chain list is set only when something was removed, so no needless change event
			// is fired.
			if (modified)
				graphView.displaySet.setDisplayChains(newChains);

		}

	} // end RemoveItemAction

	/**
	 * An action allowing for the editing of prefs of a single legend item.
	 */
	static class EditItemPrefsAction extends AbstractAction {

		final DisplayChainDesc desc;

		private final GraphView graphView;

		public EditItemPrefsAction(GraphView graphView, DisplayChainDesc desc) {
			this.graphView = graphView;
			this.desc = desc;
			MainResources.configureAction(this, "graphview.editItemPrefs");
			String name = getValue(NAME).toString();
			name = new MessageFormat(name).format(new String[] { desc.getDisplayName() });
			putValue(NAME, name);
		}

		/**
		 * The per-item dialog edits the cached preferences directly. Only a confirmed dialog with
		 * "use as default" checked writes them to the persisted store.
		 */
		public void actionPerformed(ActionEvent e) {
			JFrame pf = MainModel.getDefaultParentFrame();
			GraphViewItemPrefsDialog dlg = new GraphViewItemPrefsDialog(pf, graphView.viewPrefs, desc,
					graphView.parentTab.getConverterPrefs());
			dlg.setUseAsDefault(graphView.parentTab.isLiveView());
			dlg.open();
			if (!dlg.hasBeenCanceled() && dlg.useAsDefaultSelected()) {
				graphView.viewPrefs.persistCachedDescPrefs(desc);
			}
		}
	} // end EditItemPrefsAction

	/**
	 * An action which saves the current display configuration as the default.
	 */
	static class SaveDefaultConfiguration extends AbstractAction {

		/**
		 * TYPE_ALL saves the view and per-item preferences as well as the chain list;
		 * TYPE_LIST_ONLY saves only the chain list.
		 */
		static final int TYPE_ALL = 0;

		static final int TYPE_LIST_ONLY = 1;

		final int type;

		private final GraphView graphView;

		public SaveDefaultConfiguration(GraphView graphView, int type) {
			this.graphView = graphView;
			this.type = type;
			// Any other type leaves the action without configured name or icon, but it still saves
			// the chain list.
			if (type == TYPE_ALL)
				MainResources.configureAction(this, "graphview.saveAllDefaults");
			else if (type == TYPE_LIST_ONLY)
				MainResources.configureAction(this, "graphview.saveDefaultList");
		}

		/**
		 * Chains and descriptors are read together under the display-set lock so they describe the
		 * same state. Persisting happens outside the lock, and both types end by making the
		 * current chains the default.
		 */
		public void actionPerformed(ActionEvent e) {
			DisplayChain[] currentChains;
			DisplayChainDesc[] currentDescs;
			synchronized (graphView.displaySet) {
				currentChains = graphView.displaySet.getDisplayChains();
				currentDescs = graphView.getDescs();
			}

			if (type == TYPE_ALL) {
				graphView.viewPrefs.persistCachedViewPrefs();

				if (currentDescs != null) {
					for (int i = 0; i < currentDescs.length; i++) {
						if (currentDescs[i] != null)
							graphView.viewPrefs.persistCachedDescPrefs(currentDescs[i]);
					}
				}

			}
			// make this set of chains the default
			graphView.viewPrefs.setDefaultDisplayChains(Arrays.asList(currentChains));
		}
	} // end SaveDefaultConfiguration

	private static final class EditDisplayedValuesAction extends AbstractAction {

		private final GraphView graphView;

		private EditDisplayedValuesAction(GraphView graphView) {
			this.graphView = graphView;
		}

		/**
		 * Shows an optional notice first; if the user cancels it, the dialog is not opened.
		 */
		public void actionPerformed(ActionEvent e) {
			JFrame pf = MainModel.getDefaultParentFrame();
			boolean showNotice = OptionalMessageDialog.isShowingMsg("displayvalues.editnotice.msg");
			if (showNotice) {
				OptionalMessageDialog d = new OptionalMessageDialog(pf, "displayvalues.editnotice.msg",
						MainResources.getResourceBundle());
				d.setDoCancel(false);
				d.setOkText("Continue");
				DialogUtil.safeDispatchThreadCall(d, "open");
				if (d.hasBeenCanceled())
					return;
			}

			GraphDisplayedValuesDialog dlg = new GraphDisplayedValuesDialog(pf, graphView.dataset, graphView.displaySet
					.getDisplayChains());
			// need to recompute here if we are the current live view
			int currentLiveDeviceId = graphView.viewPrefs.getLastLiveDeviceId();
			int currentLiveSerialNum = graphView.viewPrefs.getLastLiveSerialNum();
			// Uses the same live-or-shadow-of-live test as dsListener to decide whether "use as
			// default" starts checked.
			boolean liveViewFlag = graphView.parentTab.isLiveView()
					|| ((graphView.lastSerialNum == currentLiveSerialNum) && (graphView.lastDeviceId == currentLiveDeviceId));
			dlg.setUseAsDefault(liveViewFlag);
			dlg.open();
			if (!dlg.hasBeenCanceled()) {
				DisplayChain[] chainsToDisplay = dlg.getChainsToDisplay();
				// A null result from the dialog leaves the display unchanged. A non-null result is
				// applied, and also saved as the default when requested.
				if (chainsToDisplay != null) {
					graphView.displaySet.setDisplayChains(chainsToDisplay);
					if (dlg.useAsDefaultSelected())
						graphView.viewPrefs.setDefaultDisplayChains(Arrays.asList(chainsToDisplay));
				}
			}
		}
	}

	private AbstractAction doExportAction = new AbstractAction() {

		public void actionPerformed(ActionEvent e) {
			// The export runs as a foxtrot Task through the main frame's task handler rather than
			// directly in the action.
			MainActions.handleMainFrameTask(exportTask, false);
		}
	};

	Task exportTask = new Task() {

		// Suggests a file name from the last saved datalog by swapping its .elg extension for
		// .csv, so /data/run1.elg becomes /data/run1.csv. Any other name, or no saved file, falls
		// back to the tab's default csv file.
		public Object run() throws Exception {
			if (!checkExportData())
				return null;

			DatalogFile saveFile = parentTab.getLastSavedDatalog();
			File f = null;
			if (saveFile != null) {
				String name = saveFile.getSaveFile().getAbsolutePath();
				if (name.endsWith("elg")) {
					name = BasicStrings.replace(name, ".elg", ".csv");
					f = new File(name);
				}
			}
			if (f == null)
				f = parentTab.createDefaultFile("csv");

			JFileChooser chooser = new JFileChooser();

			chooser.setSelectedFile(f);
			chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());
			chooser.addChoosableFileFilter(FilenameModel.getDatalogExportFileFilter());
			chooser.setDialogTitle("Export Datalog");

			chooser.setMultiSelectionEnabled(false);
			// A null result means the chooser was dismissed, and nothing is written.
			f = DialogUtil.invokeSaveAsChooser(chooser, parentTab, "csv");

			if (f != null) {
				// Where the locale writes decimals with a comma, fields are separated by
				// semicolons so numbers stay intact.
				char delim = (new DecimalFormatSymbols().getDecimalSeparator() == ',') ? ';' : ',';

				synchronized (displaySet) {
					// The whole file is written under the display-set lock, so descriptors and
					// packets stay consistent while exporting.
					DisplayChainDesc[] descs = getDescs();
					BufferedWriter writer = new BufferedWriter(new FileWriter(f));

					StringBuffer lineBuffer = new StringBuffer();
					// Column Headers
					lineBuffer.append("Timestamp (us)");
					for (int i = 0; i < descs.length; i++) {
						DisplayChainDesc desc = descs[i];
						// A column is written only for a displayable item that is shown in the
						// graph. The row loop below applies the same filter, so headers and values
						// stay aligned.
						if (!desc.isDisplayable() || !viewPrefs.getShowInGraph(desc))
							continue;
						lineBuffer.append(delim);
						lineBuffer.append(desc.getDisplayName());
						lineBuffer.append(" (");
						lineBuffer.append(desc.getUnits());
						lineBuffer.append(')');
					}

					writer.write(lineBuffer.toString());
					writer.newLine();

					List packets = displaySet.getDisplayPackets();
					for (Iterator ii = packets.iterator(); ii.hasNext();) {
						TSDataPacket pack = (TSDataPacket) ii.next();
						float[] data = pack.data;
						lineBuffer.setLength(0);
						// Timestamp column
						lineBuffer.append(XFormatter.format(pack.timestampMicros, 0));
						for (int j = 0; j < descs.length; j++) {
							DisplayChainDesc desc = descs[j];
							if (!desc.isDisplayable() || !viewPrefs.getShowInGraph(desc))
								continue;
							lineBuffer.append(delim);
							// blank values will be gaps
							if (data[j] != Float.MIN_VALUE)
								lineBuffer.append(desc.format(data[j]));
						}
						writer.write(lineBuffer.toString());
						writer.newLine();
					}
					writer.close();
				}
			}
			return null;
		}

		// Export needs at least one column that is displayable and shown in the graph, and at
		// least two packets. Otherwise an error dialog is shown and run writes nothing.
		private boolean checkExportData() {
			DisplayChainDesc[] descs = getDescs();

			boolean hasData = false;

			// make sure we have something displayed in graph, so it makes sense for the user
			for (int i = 0; !hasData && i < descs.length; i++) {
				if (!descs[i].isDisplayable() || !viewPrefs.getShowInGraph(descs[i]))
					continue;
				hasData = true;
			}

			List packets = displaySet.getDisplayPackets();
			if (!hasData || (packets.size() < 2)) {
				JOptionPane.showMessageDialog(MainModel.getDefaultParentFrame(), "No displayable data to export.", "Export Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}
	};

}
