/*
 * Draws one or more Y series against a shared list of X values as an interactive Swing component,
 * and lets the user select points of one editable series and drag them to change their values.
 * paintComponent maps the viewport, padded by 5% on every side, to pixels and caches the X pixel
 * positions, the edited series' Y pixel positions and its marker size; the mouse handlers hit-test
 * against those cached arrays, so hit-testing always reflects the last paint. Mouse drags, the
 * wheel and key actions change the viewport through zoomByFactor and moveViewport, which clip
 * against the model's maximum viewport and hand the result to setViewport, which repaints.
 * Listeners on the chart model, on each plot description, on list-model Y values and on the
 * selection model trigger full or partial repaints.
 */
package com.daldeno.ecmlink.gui.chart;

import com.daldeno.ecmlink.gui.FloatRect;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.beans.ExtendedPropertyChangeSupport;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Chart extends JComponent {
	/**
	 * Names under which this chart fires its own property changes, so listeners can subscribe to a
	 * single property.
	 */
	public static final String PROPERTYNAME_CHART_MODEL = "chartModel";
	public static final String PROPERTYNAME_SELECTION_MODEL = "selectionModel";
	public static final String PROPERTYNAME_SELECTION_RECT = "selectionRect";
	public static final String PROPERTYNAME_VIEWPORT = "viewport";

	/**
	 * Supplies the X values, plot descriptions, edit series index, grid and maximum viewport;
	 * while it is null nothing but the background is painted.
	 */
	ChartModel chartModel;
	ListSelectionModel selectionModel;
	/**
	 * Only stored and announced to listeners; neither the painting code nor the mouse code here
	 * reads it.
	 */
	FloatRect selectionRect;
	/**
	 * Visible range in data units; when it is null or has zero width or height, painting, zooming
	 * and keyboard moves are skipped.
	 */
	FloatRect viewport;

	/**
	 * Sentinel meaning that no axis line is drawn; renderXYAxes compares against it with exact
	 * equality, and both locations start at it.
	 */
	public static final float AXIS_LOC_NONE = Float.MIN_VALUE;
	/**
	 * xAxisLoc is an X data value where a vertical line is drawn, and yAxisLoc is a Y data value
	 * where a horizontal line is drawn.
	 */
	float yAxisLoc = AXIS_LOC_NONE, xAxisLoc = AXIS_LOC_NONE;

	/**
	 * Created by the first addPropertyChangeListener call; until then, both firePropertyChange
	 * overloads return without doing anything.
	 */
	protected transient ExtendedPropertyChangeSupport changeSupport;

	/**
	 * Chart display properties that can be calculated during paintComponent()
	 * and referenced by various methods.  Calculated during paintComponent().
	 */
	boolean displayDone;
	/**
	 * Origin and size of the padded visible area in data units, set by paintComponent and reused
	 * by the grid, axis and drag code.
	 */
	private float unitPanelStartX, unitPanelStartY, unitPanelWidth, unitPanelHeight;
	/**
	 * Component size in pixels as of the last paint; right and bottom are the last usable pixel
	 * column and row.
	 */
	private int pixelPanelWidth, pixelPanelHeight, pixelPanelRight, pixelPanelBottom;
	/**
	 * Scale from data units to pixels as of the last paint; the drag handlers divide pixel
	 * distances by these to get data distances.
	 */
	private float pixelsPerUnitX, pixelsPerUnitY;
	/**
	 * Pixel X of every model X value from the last paint, shared by the markers, the lines,
	 * hit-testing and the partial repaint in yValuesListener.
	 */
	int pixelXValuesInt[]; //All Y series use the same independent variable values
	/**
	 * Pixel Y of the edit series from the last paint, or null when that series was hidden or had
	 * no values, in which case no point can be hit.
	 */
	int pixelYEditValuesInt[];

	/**
	 * Calculated during render.  Used to determine which point(s) have been selected.
	 */
	int editPixelMarkerSize;

	private static final float LINE_SIZE_XY = (float) 1.3;
	private static final float LINE_SIZE_GRID = (float) 1.0;

	/**
	 * When the whole list of plot descriptions is replaced, moves the per-description listeners
	 * from the old list to the new one, so the new series trigger repaints and the old ones stop.
	 */
	PropertyChangeListener chartModelListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			if ("plotDescs".equals(event.getPropertyName())) {
				deregisterDescListeners((List) event.getOldValue());
				registerDescListeners((List) event.getNewValue());
			}

			//Re-render entire chart.. more specific detection of change can
			//be added in the future if needed
			repaint();
		}
	};

	PropertyChangeListener plotDescListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			//Re-render entire chart.. more specific detection of change can
			//be added in the future if needed
			repaint();
		}
	};

	/**
	 * Registered only on Y value lists that are also ListModels; only contentsChanged acts,
	 * repainting the columns around the changed elements instead of the whole chart.
	 */
	ListDataListener yValuesListener = new ListDataListener() {
		public void intervalAdded(ListDataEvent event) {
			// Only interested in edits to existing data
		}

		public void intervalRemoved(ListDataEvent event) {
			// Only interested in edits to existing data
		}

		public void contentsChanged(ListDataEvent event) {
			//NOTE: For the chart to show significant improvement over a repaint(),
			//      repaint() calls for each element changed should be delayed until
			//      after the entire series has been updated, then repaint should
			//      be requested for the bounds of the series. or possibly for each
			//      individual element.  Currently, if many successive entries are
			//      changed, the screen will flicker and lag behind updates.

			// If called too early, displayDone will not have been set.. if so, ignore
			if (!displayDone) {
				// The pixel arrays are being rebuilt, or have never been built, so indexes can't
				// be mapped to pixels yet.
				return;
			}

			int startIndex = event.getIndex0();
			int endIndex = event.getIndex1();

			// A -1 index carries no range, so nothing is repainted.
			if (startIndex == -1 || endIndex == -1) {
				return;
			}

			// Example: a change to elements 3 to 5 repaints from the pixel X of element 2 to that
			// of element 6, because the line segments joining the changed points to their
			// neighbours move too; the ends clamp to the left edge and to pixelPanelRight.
			int startX, endX;
			if (startIndex == 0) {
				startX = 0;
			} else {
				startX = pixelXValuesInt[startIndex - 1];
			}
			if (endIndex >= pixelXValuesInt.length - 1) {
				endX = pixelPanelRight;
			} else {
				endX = pixelXValuesInt[endIndex + 1];
			}

			// The +1 includes the endX column, and the full height is used because the new values
			// may lie anywhere vertically.
			Chart.this.repaint(new Rectangle(startX, 0, endX - startX + 1, pixelPanelHeight));
		}
	};

	private MouseWheelListener mouseWheelListener = new MouseWheelListener() {
		public void mouseWheelMoved(MouseWheelEvent event) {
			// A zero rotation would give a zero factor, so the event is ignored.
			if (event.getWheelRotation() == 0) {
				return;
			}

			// Negative rotation zooms in, positive rotation zooms out, by a factor of .1 per step
			float zoomFactor = .1f * event.getWheelRotation();

			zoomByFactor(zoomFactor);
		}
	};

	private MouseListener mouseListener = new MouseListener() {
		// Set by mousePressed and read by mouseClicked of the same click; true when that press
		// gave the chart focus, so a first click into the chart does not clear an existing
		// selection.
		boolean clickGainedFocus = false;

		public void mouseClicked(MouseEvent event) {
			if (event.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(event)) {

				// Hit-tests against the pixel arrays of the last paint; -1 means no edit-series
				// marker lies under the cursor.
				int pointIndex = getNearestValidEditIndex(event.getPoint());

				if (pointIndex == -1) {
					if (clickGainedFocus == false) {
						// If click missed any element, and was previously in focus, clear selection
						getSelectionModel().clearSelection();
					}
				} else {
					if ((event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) {
						//Shift + click extends selection
						changeSelection(EXTEND_SELECTION, pointIndex);
					} else {
						changeSelection(CHANGE_SELECTION, pointIndex);
					}
				}
			}

			// Every click ends whatever drag mode its press started.
			mouseMode = MOUSE_MODE_NONE;
		}

		public void mousePressed(MouseEvent event) {
			// Focus is needed for the WHEN_FOCUSED key bindings and for the focus border painted
			// in paintComponent.
			if (!isFocusOwner()) {
				//Clicking on chart should give it focus
				Chart.this.requestFocusInWindow();
				clickGainedFocus = true;
			} else {
				clickGainedFocus = false;
			}

			if (SwingUtilities.isLeftMouseButton(event)) {
				// A press away from every point starts panning; a press on a point selects it and
				// starts a value drag.
				int pointIndex = getNearestValidEditIndex(event.getPoint());

				if (pointIndex == -1) {
					mouseMode = MOUSE_MODE_MOVE;
					// The pan origin and the shift-drag zoom reference both start at the press,
					// and the copied viewport is the base that every later pan offset is applied
					// to, so the offsets don't accumulate rounding.
					initialMovePoint = prevZoomPoint = event.getPoint();
					initialMoveViewport = new FloatRect(getViewport());
					Chart.this.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				} else {
					ChartModel model = getChartModel();
					ListSelectionModel selectionModel = getSelectionModel();
					if (model != null && selectionModel != null) {
						int editIndex = model.getEditDescIndex();
						List plotDescs = model.getPlotDescs();

						// The value drag is only armed when the edit series index points into the
						// list of plot descriptions; otherwise the press just changes the cursor.
						if (editIndex != -1 && plotDescs != null && plotDescs.size() > editIndex) {
							// Pressing an already selected point keeps the whole selection, so
							// several points can be dragged together.
							if (!selectionModel.isSelectedIndex(pointIndex)) {
								if ((event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) {
									//Shift + click extends selection
									changeSelection(EXTEND_SELECTION, pointIndex);
								} else {
									changeSelection(CHANGE_SELECTION, pointIndex);
								}
							}

							mouseMode = MOUSE_MODE_SELECT;
							dragStartPoint = event.getPoint();
							dragSelectIndex = pointIndex;

							//Save the currently selected indices, so that they can be used
							//as a reference point to adjust multiple points while dragging
							ChartPlotDesc desc = (ChartPlotDesc) plotDescs.get(editIndex);
							// Snapshot of the selected indices and their values at press time;
							// each drag event rebuilds the values from this snapshot.
							dragSelectedIndices = ListUtil.generateSelectedIndicesList(selectionModel);
							dragSelectedValues = ListUtil.generateIndexedValuesList(desc.getYValues(), dragSelectedIndices);
						}

						Chart.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}
				}
			}
		}

		public void mouseReleased(MouseEvent event) {
			// Ends any drag and picks the cursor for whatever lies under the pointer now.
			mouseMode = MOUSE_MODE_NONE;
			setCursorForPoint(event.getPoint());
		}

		public void mouseEntered(MouseEvent event) {
			setCursorForPoint(event.getPoint());
		}

		public void mouseExited(MouseEvent event) {
			// A null cursor makes the component use its parent's cursor.
			Chart.this.setCursor(null);
		}
	};

	/**
	 * Drag modes: SELECT drags edit series values, MOVE pans or, with shift held, zooms.
	 */
	static final int MOUSE_MODE_NONE = 0;
	static final int MOUSE_MODE_SELECT = 1;
	static final int MOUSE_MODE_MOVE = 2;
	/**
	 * State of a value drag, valid only while mouseMode is MOUSE_MODE_SELECT.
	 */
	Point dragStartPoint = null;
	int dragSelectIndex = -1;
	List dragSelectedIndices;
	List dragSelectedValues;

	Point initialMovePoint = null;
	/**
	 * Reference point for shift-drag zoom; it advances by whole zoom steps so leftover pixels
	 * carry into the next event.
	 */
	Point prevZoomPoint = null;
	FloatRect initialMoveViewport = null;
	int mouseMode = MOUSE_MODE_NONE;

	/**
	 * Used both as the zoom factor of one shift-drag step and as the fraction of the component
	 * height that one step needs.
	 */
	static final float MOUSE_MOVE_ZOOM_FACTOR = .05f;
	
	private MouseMotionListener mouseMotionListener = new MouseMotionListener() {
		public void mouseDragged(MouseEvent event) {
			ListSelectionModel selectionModel = getSelectionModel();
			ChartModel model = getChartModel();

			// mousePressed only enters this mode after checking the model, the selection model and
			// the edit series index, so they are not rechecked here.
			if (mouseMode == MOUSE_MODE_SELECT) {
				//Adjust changed line points
				int editIndex = model.getEditDescIndex();
				ChartPlotDesc desc = (ChartPlotDesc) model.getPlotDescs().get(editIndex);
				List values = desc.getYValues();

				// Screen Y grows downward, so start minus current is positive when dragging up.
				// Example: start Y 200, current Y 180 and 4 pixels per unit give +5 units added to
				// each snapshot value.
				float dragYDiff = (float)(dragStartPoint.getY() - event.getPoint().getY()) / pixelsPerUnitY;

				// A fresh copy of the snapshot is adjusted on every event, so the total offset
				// since the press is applied instead of being added to the previous event's
				// result.
				List adjustedValues = new ArrayList(dragSelectedValues);
				ListUtil.adjustValuesList(adjustedValues, dragYDiff);
				ListUtil.setIndexedValues(values, dragSelectedIndices, adjustedValues);

				//If the point under the cursor has not been selected, deselect everything else
				if (!selectionModel.isSelectedIndex(dragSelectIndex)) {
					ListUtil.selectIndicesInList(dragSelectedIndices, selectionModel);
				}

				//Because the cursor may have been changed during a drag/reposition operation, restore it
				Chart.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			} else if (mouseMode == MOUSE_MODE_MOVE) {

				if ((event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) {
					Chart.this.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));

					//Zoom functionality
					int zoomPixelDiff = (int) Math.round(event.getPoint().getY() - prevZoomPoint.getY());
					// The goal is at least 1 pixel, so the loop below always ends.
					int zoomPixelGoal = Math.max(1, (int) Math.round(MOUSE_MOVE_ZOOM_FACTOR * getSize().getHeight()));
					// Dragging up calls zoomByFactor with a negative factor, which shrinks the
					// viewport; dragging down enlarges it.
					boolean zoomOut = zoomPixelDiff < 0;
					zoomPixelDiff = Math.abs(zoomPixelDiff);
					while (zoomPixelDiff >= zoomPixelGoal) {
						if (zoomOut) {
							zoomByFactor(-MOUSE_MOVE_ZOOM_FACTOR);
							prevZoomPoint.y -= zoomPixelGoal;
						} else {
							zoomByFactor(MOUSE_MOVE_ZOOM_FACTOR);
							prevZoomPoint.y += zoomPixelGoal;
						}
						prevZoomPoint.x = event.getPoint().x;

						zoomPixelDiff -= zoomPixelGoal;
					}

					//Re-initialize the move variables, as the viewport has changed
					initialMovePoint = event.getPoint();
					initialMoveViewport = new FloatRect(getViewport());
				} else {
					Chart.this.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

					// X is start minus current and Y is current minus start, because screen Y is
					// inverted: dragging right moves the viewport left and dragging down moves it
					// up in data units, so the content follows the pointer.
					float moveDiffX = (float)(initialMovePoint.getX() - event.getPoint().getX());
					float moveDiffY = (float)(event.getPoint().getY() - initialMovePoint.getY());

					float adjDiffX = moveDiffX / pixelsPerUnitX;
					float adjDiffY = moveDiffY / pixelsPerUnitY;

					// The offset is always applied to the viewport saved at press time, not to the
					// current one.
					moveViewport(initialMoveViewport, adjDiffX, adjDiffY);
					
					// Keeps the zoom reference at the pointer, so holding shift mid-drag does not
					// count the pan distance as zoom.
					prevZoomPoint = event.getPoint(); //Keeps zoom point current
				}
			}
		}

		public void mouseMoved(MouseEvent event) {
			setCursorForPoint(event.getPoint());
		}
	};

	ListSelectionListener selectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent event) {
			// Selection changes affect only the marker fill, yet the whole chart is repainted.
			Chart.this.repaint();
		}
	};

	public Chart() {
		// Single-interval mode matches changeSelection, which always sets one contiguous interval.
		ListSelectionModel selectionModel = new DefaultListSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		setSelectionModel(selectionModel);
		this.addMouseListener(mouseListener);
		this.addMouseMotionListener(mouseMotionListener);
		DialogUtil.addRepaintFocusListener(this);
		this.addMouseWheelListener(mouseWheelListener);
		// Needed for the WHEN_FOCUSED key bindings and for requestFocusInWindow in mousePressed.
		this.setFocusable(true);

		//Set actions for keys used to control chart display
		ActionMap actionMap = getActionMap();
		actionMap.put("selectPrevious", new Actions("selectPrevious"));
		actionMap.put("selectPreviousExtendSelection", new Actions("selectPreviousExtendSelection"));
		actionMap.put("selectNext", new Actions("selectNext"));
		actionMap.put("selectNextExtendSelection", new Actions("selectNextExtendSelection"));
		actionMap.put("selectFirst", new Actions("selectFirst"));
		actionMap.put("selectFirstExtendSelection", new Actions("selectFirstExtendSelection"));
		actionMap.put("selectLast", new Actions("selectLast"));
		actionMap.put("selectLastExtendSelection", new Actions("selectLastExtendSelection"));
		actionMap.put("selectAll", new Actions("selectAll"));
		actionMap.put("clearSelection", new Actions("clearSelection"));
		actionMap.put("zoomInByFactor", new Actions("zoomInByFactor"));
		actionMap.put("zoomOutByFactor", new Actions("zoomOutByFactor"));
		actionMap.put("moveLeftByFactor", new Actions("moveLeftByFactor"));
		actionMap.put("moveRightByFactor", new Actions("moveRightByFactor"));
		actionMap.put("moveUpByFactor", new Actions("moveUpByFactor"));
		actionMap.put("moveDownByFactor", new Actions("moveDownByFactor"));

		// Bindings act only while the chart owns the focus.
		InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "selectNext");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), "selectNextExtendSelection");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "selectPrevious");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), "selectPreviousExtendSelection");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "selectFirst");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK), "selectFirstExtendSelection");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "selectLast");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK), "selectLastExtendSelection");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "selectAll");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, InputEvent.CTRL_DOWN_MASK), "selectAll");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, InputEvent.CTRL_DOWN_MASK), "clearSelection");
		// Shift with up or down zooms; adding ctrl to shift with an arrow key pans instead.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), "zoomInByFactor");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), "zoomOutByFactor");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "moveUpByFactor");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "moveDownByFactor");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "moveLeftByFactor");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "moveRightByFactor");
	}

	public Chart(ChartModel newChartModel) {
		// Calls the default constructor first so the selection model and listeners exist before
		// setChartModel sets the viewport.
		this();

		setChartModel(newChartModel);
	}

	public Chart(ChartModel newChartModel, ListSelectionModel newSelectionModel) {
		this();

		setChartModel(newChartModel);
		// Replaces the default selection model; setSelectionModel unhooks the selection listener
		// from it.
		setSelectionModel(newSelectionModel);
	}

	protected void paintComponent(Graphics renderGraphics) {
		// Works on a copy so the hints, stroke and colour set here don't leak into other painting;
		// the copy is disposed in the outer finally.
		Graphics2D g2 = (Graphics2D) renderGraphics.create();
		try {
			Dimension currentSize = this.getSize();

			g2.setColor(getBackground());
			g2.fillRect(0, 0, currentSize.width, currentSize.height);
			g2.setColor(getForeground());

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			ChartModel model = getChartModel();
			FloatRect viewport = getViewport();

			//Reasons for no display
			if (model == null || currentSize.width < 10 || currentSize.height < 10) {
				return;
			}
			if (viewport == null || viewport.getHeight() == 0 || viewport.getWidth() == 0) {
				return;
			}

			try {
				// Until the finally block runs, yValuesListener ignores change events because the
				// pixel arrays are in flux.
				displayDone = false; //Listeners will know that display isn't ready yet
				pixelPanelWidth = currentSize.width;
				pixelPanelHeight = currentSize.height;
				pixelPanelRight = pixelPanelWidth - 1;
				pixelPanelBottom = pixelPanelHeight - 1;
				// Pads the viewport by 5% on every side. Example: a viewport 0 to 100 wide gives a
				// unit panel from -5 to 105, 110 units; a 550 pixel wide chart then has 5 pixels
				// per unit.
				float extraDelta = viewport.getWidth() * .05f;
				float extraVelta = viewport.getHeight() * .05f;
				unitPanelStartX = viewport.getX() - extraDelta;
				unitPanelStartY = viewport.getY() - extraVelta;
				unitPanelWidth = viewport.getWidth() + 2 * extraDelta;
				unitPanelHeight = viewport.getHeight() + 2 * extraVelta;
				pixelsPerUnitX = pixelPanelWidth / unitPanelWidth;
				pixelsPerUnitY = pixelPanelHeight / unitPanelHeight;

				//Convert independent variable values to pixels once, since
				//every plotted series uses them
				List l_xValues = model.getXValues();
				List l_pixelXValuesInt = new ArrayList();
				for (Iterator i_xValues = l_xValues.iterator(); i_xValues.hasNext(); ) {
					float xValue = ((Number) i_xValues.next()).floatValue();
					// Example with the numbers above: X value 0 maps to round((0 - -5) * 5) = 25
					// pixels.
					l_pixelXValuesInt.add(new Integer(Math.round((xValue - unitPanelStartX) * pixelsPerUnitX)));
				}
				pixelXValuesInt = ListUtil.convertToIntArray(l_pixelXValuesInt);

				//Will be generated when Y series are plotted
				pixelYEditValuesInt = null;
				editPixelMarkerSize = -1;
			} finally {
				// Runs even if the conversion throws, so the change listener does not stay
				// blocked.
				displayDone = true;
			}

			//Draw grid, if applicable
			renderGrid(g2, model);

			//Draw X and Y axes
			renderXYAxes(g2);

			List plotDescs = model.getPlotDescs();
			if (plotDescs != null) {
				// Counts hidden descriptions too, so the counter matches the model's edit series
				// index.
				int i_plotDesc = -1;
				for (Iterator i_plotDescs = plotDescs.iterator(); i_plotDescs.hasNext(); ) {
					ChartPlotDesc desc = (ChartPlotDesc) i_plotDescs.next();
					i_plotDesc++;
					if (!desc.getDoDisplay()) {
						continue;
					}
					List pointValues = desc.getYValues();
					if (pointValues != null) {

						List l_pixelYValuesInt = new ArrayList();
						for (Iterator i_yValues = pointValues.iterator(); i_yValues.hasNext(); ) {
							float yValue = ((Number) i_yValues.next()).floatValue();
							// Screen Y grows downward, so the offset is taken from the bottom row;
							// a value at the bottom of the padded panel lands on pixelPanelBottom.
							l_pixelYValuesInt.add(new Integer(pixelPanelBottom - Math.round((yValue - unitPanelStartY) * pixelsPerUnitY)));
						}
						int pixelYValuesInt[] = ListUtil.convertToIntArray(l_pixelYValuesInt);

						//Keep the pixel values of the edited series for locating points under the mouse
						boolean isEditValueSeries = (model.getEditDescIndex() == i_plotDesc);
						// The copy outlives this paint and is what hit-testing uses until the next
						// paint.
						if (isEditValueSeries) {
							pixelYEditValuesInt = new int[pixelYValuesInt.length];
							System.arraycopy(pixelYValuesInt, 0, pixelYEditValuesInt, 0, pixelYValuesInt.length);
						}

						Color drawColor = desc.getLineColor();

						// Lines are drawn before markers so the markers sit on top.
						renderPlotLines(g2, desc, pixelYValuesInt, drawColor);
						renderMarkers(g2, desc, pixelYValuesInt, drawColor, isEditValueSeries);
					}
				}
			}

			if (isFocusOwner()) {
				Color focusColor;

				//Draw a focus border using the look and feel's focus color, if any
				focusColor = UIManager.getColor("Button.focus");

				if (focusColor != null) {
					g2.setColor(focusColor);
					g2.setStroke(new BasicStroke(LINE_SIZE_GRID));
					int offset = 0;
					// With offset 0 this outlines the component, 2 pixels narrower and shorter
					// than its size.
					g2.drawRect(offset, offset, currentSize.width - 2 - 2 * offset, currentSize.height - 2 - 2 * offset);
				}
			}
		} finally {
			if (g2 != null) {
				g2.dispose();
			}
		}
	}

	/**
	 * Draws a circle for every X value; fill and outline are separate and each may be absent.
	 * Marker and outline sizes of 0 mean none and -1 means a default; other values are in X data
	 * units.
	 */
	private void renderMarkers(Graphics2D g2, ChartPlotDesc desc, int pixelYValuesInt[], Color drawColor, boolean isEditValueSeries) {
		Color markerFillColor = desc.getMarkerFillColor();
		float markerSize = desc.getMarkerSize();
		float outlineSize = desc.getOutlineSize();

		if (markerSize != 0) {
			int pixelSize;
			if (markerSize == -1) { //Defaultly-sized
				// The default is four horizontal dialog units of this component, in pixels.
				pixelSize = Sizes.DLUX4.getPixelSize(this);
			} else {
				pixelSize = Math.round(markerSize * pixelsPerUnitX);
			}

			//Make sure it's big enough to mouse click on
			if (pixelSize < 4) {
				pixelSize = 4;
			}

			// Hit-testing uses this size as the diameter within which a click counts.
			if (isEditValueSeries) {
				editPixelMarkerSize = pixelSize;
			}

			if (markerFillColor != null) {
				for (int j = 0; j < pixelXValuesInt.length; j++) {
					g2.setColor(markerFillColor);

					// Only selected points of the edit series get the darker fill; the other
					// series ignore the selection.
					if (selectionModel.isSelectedIndex(j) && isEditValueSeries) {
						g2.setColor(markerFillColor.darker());
					}

					g2.fillOval(pixelXValuesInt[j] - (pixelSize / 2),
							pixelYValuesInt[j] - (pixelSize / 2),
							pixelSize, pixelSize);
				}
			}
			if (drawColor != null && outlineSize != 0) {
				float strokeWidth;
				if (outlineSize == -1) { //Defaultly-sized
					strokeWidth = 1.0f;
				} else {
					// Scaled by the X scale, so the outline thickens as the chart zooms in.
					strokeWidth = outlineSize * pixelsPerUnitX;
				}

				g2.setStroke(new BasicStroke(strokeWidth));
				g2.setColor(drawColor);
				for (int j = 0; j < pixelXValuesInt.length; j++) {
					g2.drawOval(pixelXValuesInt[j] - (pixelSize / 2),
							pixelYValuesInt[j] - (pixelSize / 2),
							pixelSize, pixelSize);
				}
			}
		}
	}

	/**
	 * Joins all points with a polyline; a line size of 0 or a null colour draws no line, -1 gives
	 * a 2 pixel stroke, and other sizes are in X data units.
	 */
	private void renderPlotLines(Graphics2D g2, ChartPlotDesc desc, int pixelYValuesInt[], Color drawColor) {
		float lineSize = desc.getLineSize();

		if (drawColor != null && lineSize != 0) {
			//Adjust line width
			float strokeWidth;

			if (lineSize == -1) {
				strokeWidth = 2.0f;
			} else {
				strokeWidth = lineSize * pixelsPerUnitX;
			}

			g2.setStroke(new BasicStroke(strokeWidth));
			g2.setColor(drawColor);
			// Uses the shared X pixel array's length, so each series' Y list is expected to have
			// at least as many values as there are X values.
			g2.drawPolyline(pixelXValuesInt, pixelYValuesInt, pixelXValuesInt.length);
		}
	}

	private void renderXYAxes(Graphics2D g2) {
		if (getXAxisLoc() != AXIS_LOC_NONE || getYAxisLoc() != AXIS_LOC_NONE) {
			g2.setColor(UIManager.getColor("Label.foreground"));
			g2.setStroke(new BasicStroke(LINE_SIZE_XY));

			if (getXAxisLoc() != AXIS_LOC_NONE) {
				// Data value to pixel column, with the same mapping as the X values in
				// paintComponent.
				int pixelX = Math.round((getXAxisLoc() - unitPanelStartX) * pixelsPerUnitX);
				g2.drawLine(pixelX, 0, pixelX, pixelPanelBottom);
			}

			if (getYAxisLoc() != AXIS_LOC_NONE) {
				// Inverted against the bottom row, as for the plotted Y values.
				int pixelY = pixelPanelBottom - Math.round((getYAxisLoc() - unitPanelStartY) * pixelsPerUnitY);
				g2.drawLine(0, pixelY, pixelPanelRight, pixelY);
			}
		}
	}

	/**
	 * The grid rectangle gives one line position through its X and Y and the spacing through its
	 * width and height; a spacing of 0 or less skips that direction.
	 */
	private void renderGrid(Graphics2D g2, ChartModel model) {
		FloatRect grid = model.getGrid();

		if (grid != null) {
			//FIXME - Let grid color be user-definable
			Color gridColor = getBackground().darker();

			if (grid.getWidth() > 0) {
				//Render grid lines (vertical)
				float offsetX = Math.abs(grid.getX() - unitPanelStartX);
				offsetX = offsetX - (int) (offsetX / grid.getWidth()) * grid.getWidth();

				//If the grid starts to the left, flip offset
				if (grid.getX() < unitPanelStartX) {
					offsetX = grid.getWidth() - offsetX;
				}

				g2.setColor(gridColor);
				g2.setStroke(new BasicStroke(LINE_SIZE_GRID));
				// Offsets are measured from the panel's left edge, so every line up to the panel
				// width is drawn.
				while (offsetX < unitPanelWidth) {
					int pixelX = Math.round(offsetX * pixelsPerUnitX);
					g2.drawLine(pixelX, 0, pixelX, pixelPanelBottom);
					offsetX += grid.getWidth();
				}
			}

			if (grid.getHeight() > 0) {
				//Render grid lines (horizontal)
				float offsetY = Math.abs(grid.getY() - unitPanelStartY);
				offsetY = offsetY - (int) (offsetY / grid.getHeight()) * grid.getHeight();

				//If the grid starts to the "below" .. flip offset
				if (grid.getY() < unitPanelStartY) {
					offsetY = grid.getHeight() - offsetY;
				}

				g2.setColor(gridColor);
				g2.setStroke(new BasicStroke(LINE_SIZE_GRID));
				while (offsetY < unitPanelHeight) {
					// Horizontal lines are placed from the bottom row upward, matching the
					// inverted Y mapping.
					int pixelY = pixelPanelBottom - Math.round(offsetY * pixelsPerUnitY);
					g2.drawLine(0, pixelY, pixelPanelRight, pixelY);
					offsetY += grid.getHeight();
				}
			}
		}
	}

	/**
	 * Pans the viewport just far enough that the point at editIndex of the edit series lies inside
	 * it, along each axis independently; editIndex must be a valid index into both the X values
	 * and the edit series values.
	 */
	public void ensureEditIndexIsVisible(int editIndex) {
		ChartModel model = getChartModel();
		int i_plotDesc = model.getEditDescIndex();
		List plotDescs = model.getPlotDescs();

		if (i_plotDesc == -1 || plotDescs == null || plotDescs.size() <= i_plotDesc) {
			return;
		}

		List yValues = ((ChartPlotDesc) plotDescs.get(i_plotDesc)).getYValues();

		float xValue = ((Number) model.getXValues().get(editIndex)).floatValue();
		float yValue = ((Number) yValues.get(editIndex)).floatValue();

		FloatRect viewport = getViewport();
		// Example: a point at X 120 with a viewport from 0 to 100 gives +20, shifting the viewport
		// to 20 to 120.
		float deltaX = calcScrollOffset(xValue, viewport.getX(), viewport.getMaxX());
		float deltaY = calcScrollOffset(yValue, viewport.getY(), viewport.getMaxY());

		if (deltaX != 0 || deltaY != 0) {
			moveViewport(null, deltaX, deltaY);
		}
	}

	/**
	 * Returns how far a range must move so pointVal lies inside it: negative below the range,
	 * positive above it, and 0 inside or on an edge.
	 */
	private static float calcScrollOffset(float pointVal, float startVal, float maxVal) {
		if (pointVal < startVal) {
			return (pointVal - startVal);
		} else if (pointVal > maxVal) {
			return (pointVal - maxVal);
		} else {
			return 0;
		}
	}

	public float getXAxisLoc() {
		return xAxisLoc;
	}

	/**
	 * Passing AXIS_LOC_NONE hides this axis line again.
	 */
	public void setXAxisLoc(float xAxisLoc) {
		this.xAxisLoc = xAxisLoc;
		repaint();
	}

	public float getYAxisLoc() {
		return yAxisLoc;
	}

	public void setYAxisLoc(float yAxisLoc) {
		this.yAxisLoc = yAxisLoc;
		repaint();
	}

	public ChartModel getChartModel() {
		return chartModel;
	}

	/**
	 * The old model's listeners are removed before the change is fired and the new model's
	 * listeners are added after, so no repaint arrives from a model that is no longer shown.
	 */
	public void setChartModel(ChartModel chartModel) {
		ChartModel oldValue = this.chartModel;
		this.chartModel = chartModel;

		if (oldValue != null) {
			oldValue.removePropertyChangeListener(this.chartModelListener);
			deregisterDescListeners(oldValue.getPlotDescs());
		}

		this.firePropertyChange(PROPERTYNAME_CHART_MODEL, oldValue, this.chartModel, true);

		if (this.chartModel != null) {
			this.chartModel.addPropertyChangeListener(this.chartModelListener);
			registerDescListeners(this.chartModel.getPlotDescs());

			// Each new model resets the view to its full maximum viewport.
			setViewport(this.chartModel.getMaximumViewport());
		}

		this.repaint();
	}

	/**
	 * Needs a chart model to be set.
	 */
	public void resetViewport() {
		setViewport(chartModel.getMaximumViewport());
	}

	/**
	 * Hooks every plot description for property changes, and only list-model Y values for
	 * per-element changes; other Y lists repaint only through the description's events.
	 */
	private void registerDescListeners(List plotDescs) {
		if (plotDescs != null) {
			for (Iterator i_plotDescs = plotDescs.iterator(); i_plotDescs.hasNext(); ) {
				ChartPlotDesc newPlotDesc = (ChartPlotDesc) i_plotDescs.next();
				newPlotDesc.addPropertyChangeListener(plotDescListener);

				List yValues = newPlotDesc.getYValues();
				if (yValues != null) {
					// Y lists that are ListModels also get yValuesListener for partial repaints.
					if (yValues instanceof ListModel) {
						((ListModel) yValues).addListDataListener(yValuesListener);
					}
				}

			}
		}
	}

	/**
	 * Mirror of registerDescListeners; it needs the same list that was registered so every
	 * listener is removed.
	 */
	private void deregisterDescListeners(List plotDescs) {
		if (plotDescs != null) {
			for (Iterator i_plotDescs = plotDescs.iterator(); i_plotDescs.hasNext(); ) {
				ChartPlotDesc oldPlotDesc = (ChartPlotDesc) i_plotDescs.next();
				oldPlotDesc.removePropertyChangeListener(plotDescListener);

				List yValues = oldPlotDesc.getYValues();
				if (yValues != null) {
					if (yValues instanceof ListModel) {
						((ListModel) yValues).removeListDataListener(yValuesListener);
					}
				}
			}
		}
	}

	/**
	 * Returns the index of the edit series point whose centre lies nearest the pointer and within
	 * half the marker size, or -1; it only uses the arrays of the last paint.
	 */
	private int getNearestValidEditIndex(Point mousePoint) {
		// Example: an 8 pixel marker gives a 4 pixel radius, so a click 3 pixels from a point's
		// centre hits it.
		int pixelMarkerSize = editPixelMarkerSize / 2; //Half-way from center
		int pixelYValuesInt[] = pixelYEditValuesInt;
		int pixelXValuesInt[] = this.pixelXValuesInt;

		if (pixelXValuesInt == null || pixelYValuesInt == null || pixelXValuesInt.length != pixelYValuesInt.length || pixelMarkerSize == -1) {
			return -1; //No data
		}

		int nearestIndex = -1;
		// Starts above any possible distance so the first point within the radius wins.
		double smallestDistance = Float.MAX_VALUE;
		for (int i = 0; i < pixelXValuesInt.length; i++) {
			double deltaX = mousePoint.getX() - pixelXValuesInt[i];
			double deltaY = mousePoint.getY() - pixelYValuesInt[i];
			double distance = Math.pow((deltaX * deltaX) + (deltaY * deltaY), .5);

			// On equal distances the earlier index is kept.
			if (distance <= pixelMarkerSize && distance < smallestDistance) {
				nearestIndex = i;
				smallestDistance = distance;
			}
		}

		return nearestIndex;
	}

	/**
	 * The hand cursor shows only over an edit series point; elsewhere the parent's cursor is used.
	 */
	private void setCursorForPoint(Point point) {
		if (getNearestValidEditIndex(point) != -1) {
			Chart.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			Chart.this.setCursor(null);
		}
	}

	public ListSelectionModel getSelectionModel() {
		return selectionModel;
	}

	/**
	 * Moves the repaint listener from the old model to the new one before announcing the change.
	 */
	public void setSelectionModel(ListSelectionModel selectionModel) {
		ListSelectionModel oldValue = this.selectionModel;
		this.selectionModel = selectionModel;

		if (oldValue != null) {
			oldValue.removeListSelectionListener(selectionListener);
		}
		if (selectionModel != null) {
			selectionModel.addListSelectionListener(selectionListener);
		}

		this.firePropertyChange(PROPERTYNAME_SELECTION_MODEL, oldValue, this.selectionModel, true);
	}

	public FloatRect getSelectionRect() {
		return selectionRect;
	}

	public void setSelectionRect(FloatRect selectionRect) {
		FloatRect oldValue = this.selectionRect;
		this.selectionRect = selectionRect;
		this.firePropertyChange(PROPERTYNAME_SELECTION_RECT, oldValue, this.selectionRect);
	}

	public FloatRect getViewport() {
		return viewport;
	}

	/**
	 * Every viewport change, from any source, goes through here and repaints.
	 */
	public void setViewport(FloatRect viewport) {
		FloatRect oldValue = this.viewport;
		this.viewport = viewport;
		this.firePropertyChange(PROPERTYNAME_VIEWPORT, oldValue, this.viewport);

		this.repaint();
	}

	/**
	 * Indexes outside the model's X range are ignored, which is how keyboard steps past either end
	 * do nothing. Extending runs from the anchor to the index: anchor 2 and index 5 select 2 to 5.
	 */
	public void changeSelection(int selectType, int selectIndex) {
		if (selectIndex < 0 || selectIndex >= getChartModel().getXCount()) {
			return;
		}

		ListSelectionModel selectionModel = getSelectionModel();
		if (selectType == EXTEND_SELECTION) {
			int anchor = selectionModel.getAnchorSelectionIndex();

			// Without an anchor, extend from the requested index itself
			if (anchor == -1) {
				// With no anchor the extension collapses to the single requested index.
				anchor = selectIndex;
			}
			selectionModel.setSelectionInterval(anchor, selectIndex);
		} else {
			selectionModel.setSelectionInterval(selectIndex, selectIndex);
		}
	}

	public static final int CHANGE_SELECTION = 1;
	public static final int EXTEND_SELECTION = 2;

	//Property change support
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new ExtendedPropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null || changeSupport == null) {
			return;
		}
		changeSupport.removePropertyChangeListener(listener);
	}

	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new ExtendedPropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (listener == null || changeSupport == null) {
			return;
		}
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Does nothing while no listener has ever been added.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		if (changeSupport == null) {
			return;
		}
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Passes the boolean through to the change support unchanged.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue, boolean vetoable) {
		if (changeSupport == null) {
			return;
		}
		changeSupport.firePropertyChange(propertyName, oldValue, newValue, vetoable);
	}

	/**
	 * Shifts a viewport by data unit offsets; a null base means the current viewport. When the
	 * model has a maximum viewport, the shifted rectangle goes through its shiftAndClipRect before
	 * being set.
	 */
	private void moveViewport(FloatRect initialMoveViewport, float adjDiffX, float adjDiffY) {
		ChartModel model = getChartModel();

		if (initialMoveViewport == null) {
			initialMoveViewport = getViewport();
		}

		// Copies the base so the saved press-time viewport used by panning is never changed.
		FloatRect newViewport = new FloatRect(initialMoveViewport);

		newViewport.setX(newViewport.getX() + adjDiffX);
		newViewport.setY(newViewport.getY() + adjDiffY);

		FloatRect maxViewport = model.getMaximumViewport();

		if (maxViewport != null) {
			newViewport = maxViewport.shiftAndClipRect(newViewport);
		}

		setViewport(newViewport);
	}

	/**
	 * Offsets are fractions of the current viewport size. Example: 0.08 of a viewport 100 wide
	 * moves it 8 units.
	 */
	private void moveViewportByFactor(float deltaX, float deltaY) {
		ChartModel model = getChartModel();
		FloatRect viewport = getViewport();

		if (model == null || viewport == null || viewport.getHeight() == 0 || viewport.getWidth() == 0) {
			return;
		}

		float widthMove = viewport.getWidth() * deltaX;
		float heightMove = viewport.getHeight() * deltaY;

		moveViewport(null, widthMove, heightMove);
	}

	/**
	 * Negative factors shrink the viewport and positive ones enlarge it, keeping its centre; the
	 * result is clipped to the model's maximum viewport when there is one.
	 */
	private void zoomByFactor(float deltaFactor) {
		ChartModel model = getChartModel();
		FloatRect viewport = getViewport();

		if (model == null || viewport == null || viewport.getHeight() == 0 || viewport.getWidth() == 0) {
			return;
		}

		float widthVal = viewport.getWidth();
		float heightVal = viewport.getHeight();

		float newWidth, newHeight;
		// Zooming in divides by 1 plus the factor, so a step in and a step out of the same size
		// cancel: 100 / 1.1 is about 90.9, and 90.9 * 1.1 is 100.
		if (deltaFactor < 0) {
			float posFactor = Math.abs(deltaFactor);
			newWidth = widthVal / (1 + posFactor);
			newHeight = heightVal / (1 + posFactor);
		} else {
			newWidth = widthVal * (1 + deltaFactor);
			newHeight = heightVal * (1 + deltaFactor);
		}

		// Recentres the viewport. Example: width 100 growing to 110 moves X back by 5 units.
		float newX = viewport.getX() + (widthVal / 2) - (newWidth / 2);
		float newY = viewport.getY() + (heightVal / 2) - (newHeight / 2);

		FloatRect newViewport = new FloatRect(newX, newY, newWidth, newHeight);

		FloatRect maxViewport = model.getMaximumViewport();

		if (maxViewport != null) {
			newViewport = maxViewport.clipRect(newViewport);
		}

		setViewport(newViewport);
	}

	//Keyboard zoom and move steps, as a fraction (8%) of the viewable area
	static final float STEP_ZOOM_FACTOR = .08f;
	static final float STEP_MOVE_FACTOR = .08f;

	//Actions class
	private static class Actions extends AbstractAction {
		private static final String SELECT_PREVIOUS = "selectPrevious";
		private static final String SELECT_PREVIOUS_EXTEND = "selectPreviousExtendSelection";
		private static final String SELECT_NEXT = "selectNext";
		private static final String SELECT_NEXT_EXTEND = "selectNextExtendSelection";
		private static final String SELECT_FIRST = "selectFirst";
		private static final String SELECT_FIRST_EXTEND = "selectFirstExtendSelection";
		private static final String SELECT_LAST = "selectLast";
		private static final String SELECT_LAST_EXTEND = "selectLastExtendSelection";
		private static final String SELECT_ALL = "selectAll";
		private static final String CLEAR_SELECTION = "clearSelection";

		private static final String ZOOM_IN_BY_FACTOR = "zoomInByFactor";
		private static final String ZOOM_OUT_BY_FACTOR = "zoomOutByFactor";
		private static final String MOVE_RIGHT_BY_FACTOR = "moveRightByFactor";
		private static final String MOVE_LEFT_BY_FACTOR = "moveLeftByFactor";
		private static final String MOVE_UP_BY_FACTOR = "moveUpByFactor";
		private static final String MOVE_DOWN_BY_FACTOR = "moveDownByFactor";

		/**
		 * The name is stored as the action's NAME value and later selects the behaviour in
		 * actionPerformed.
		 */
		public Actions(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
			String name = (String) getValue(Action.NAME);
			// The event source is taken to be the chart whose ActionMap holds this action.
			Chart chart = (Chart) e.getSource();
			// Compares by identity, which holds because the constructor registers each action with
			// the same string literals as these constants, and Java interns equal literals.
			if (name == SELECT_PREVIOUS) {
				chart.changeSelection(CHANGE_SELECTION, getNextIndex(chart, -1));
			} else if (name == SELECT_NEXT) {
				chart.changeSelection(CHANGE_SELECTION, getNextIndex(chart, +1));
			} else if (name == SELECT_PREVIOUS_EXTEND) {
				chart.changeSelection(EXTEND_SELECTION, getNextIndex(chart, -1));
			} else if (name == SELECT_NEXT_EXTEND) {
				chart.changeSelection(EXTEND_SELECTION, getNextIndex(chart, +1));
			} else if (name == SELECT_FIRST) {
				chart.changeSelection(CHANGE_SELECTION, 0);
			} else if (name == SELECT_FIRST_EXTEND) {
				chart.changeSelection(EXTEND_SELECTION, 0);
			} else if (name == SELECT_LAST) {
				// The last index is the X count minus one; with no X values this is -1, which
				// changeSelection ignores.
				chart.changeSelection(CHANGE_SELECTION, chart.getChartModel().getXCount() - 1);
			} else if (name == SELECT_LAST_EXTEND) {
				chart.changeSelection(EXTEND_SELECTION, chart.getChartModel().getXCount() - 1);
			} else if (name == SELECT_ALL) {
				selectAll(chart);
			} else if (name == CLEAR_SELECTION) {
				clearSelection(chart);
			} else if (name == ZOOM_IN_BY_FACTOR) {
				chart.zoomByFactor(-STEP_ZOOM_FACTOR);
			} else if (name == ZOOM_OUT_BY_FACTOR) {
				chart.zoomByFactor(STEP_ZOOM_FACTOR);
			} else if (name == MOVE_LEFT_BY_FACTOR) {
				chart.moveViewportByFactor(-STEP_MOVE_FACTOR, 0);
			} else if (name == MOVE_RIGHT_BY_FACTOR) {
				chart.moveViewportByFactor(STEP_MOVE_FACTOR, 0);
			} else if (name == MOVE_UP_BY_FACTOR) {
				// Up adds to the viewport Y, because Y values grow upward on screen.
				chart.moveViewportByFactor(0, STEP_MOVE_FACTOR);
			} else if (name == MOVE_DOWN_BY_FACTOR) {
				chart.moveViewportByFactor(0, -STEP_MOVE_FACTOR);
			}
		}

		private void clearSelection(Chart table) {
			table.getSelectionModel().clearSelection();
		}

		/**
		 * Multi-selection modes select every X index inside a single adjusting event;
		 * single-selection mode keeps the lead point, or selects index 0 when nothing is selected.
		 */
		private void selectAll(Chart table) {
			int rowCount = table.getChartModel().getXCount();
			if (rowCount > 0) {
				ListSelectionModel lsm = table.getSelectionModel();
				// In single selection mode, only keep (or establish) the lead selection
				if (lsm.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION) {
					int leadIndex = lsm.getLeadSelectionIndex();
					if (lsm.getLeadSelectionIndex() != -1) {
						lsm.setSelectionInterval(leadIndex, leadIndex);
					} else if (lsm.getMinSelectionIndex() == -1) {
						lsm.setSelectionInterval(0, 0);
					}
				} else {
					// Marking the change as adjusting lets listeners tell an in-progress change
					// from the final one.
					lsm.setValueIsAdjusting(true);
					lsm.setSelectionInterval(0, rowCount - 1);
					lsm.setValueIsAdjusting(false);
				}
			}
		}

		/**
		 * Steps the lead index by dir. With no lead, it starts at the first point going forward or
		 * the last going back; a single point always gives 0. Stepping past either end gives -1 or
		 * the X count, which changeSelection ignores.
		 */
		private int getNextIndex(Chart chart, int dir) {
			ListSelectionModel lsm = chart.getSelectionModel();
			int leadIndex = lsm.getLeadSelectionIndex();
			int rowCount = chart.getChartModel().getXCount();
			if (leadIndex == -1) {
				if (rowCount > 0) {
					if (dir > 0) {
						leadIndex = 0;
					} else {
						leadIndex = rowCount - 1;
					}
				}
			} else if (rowCount == 1) {
				leadIndex = 0;
			} else {
				leadIndex += dir;
			}
			return leadIndex;
		}
	}
}
