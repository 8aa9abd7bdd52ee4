/*
 * Builds and maintains a grid legend panel for the graph view, with one cell per display chain
 * holding a line sample box, name, value and units, spread over the configured number of columns
 * with separators between cells. scheduleReconfig and scheduleUpdateUI merge repeated requests
 * into one run on the Swing event thread. reconfigureLayout recreates legendItems from the view's
 * descs and then restyles them. updateData fills the value labels from an array that must match
 * legendItems in length and order. Line boxes toggle their chain's graph visibility by click or
 * space, and arrow keys move focus around the grid; most methods lock the legend so the item array
 * is not swapped while it is read.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.device.data.DisplayChainDesc;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class GraphLegend extends JPanel {

    private final GraphView view;
    private final GraphViewPrefs viewPrefs;

    /**
     * One entry per desc of the view, in view.getDescs() order as of the last rebuild;
     * _reconfigureLayout replaces the array rather than resizing it.
     */
    LegendItem[] legendItems = new LegendItem[0];
	/**
	 * Vertical separators between legend columns, columnCount-1 of them after a rebuild;
	 * findDescAt treats their x positions as column boundaries.
	 */
	ArrayList columnSeparators = new ArrayList();
	/**
	 * Horizontal separators between legend rows, rowCount-1 of them after a rebuild; findDescAt
	 * treats their y positions as row boundaries.
	 */
	ArrayList rowSeparators = new ArrayList();

    /**
     * True while a reconfigure is posted but has not started, so repeated scheduleReconfig calls
     * post only one runnable; reconfigureLayout clears it when it begins.
     */
    boolean reconfigScheduled = false;
    Runnable reconfigRunnable = new Runnable() {
		public void run() {
			reconfigureLayout();
		}
	};
    /**
     * Separate lock for the flag, so scheduling does not wait on the legend's own monitor while a
     * rebuild holds it.
     */
    Object reconfigMutex = new Object();

    /**
     * Same coalescing scheme as reconfigScheduled, for restyling the existing items without
     * rebuilding the layout.
     */
    boolean updateUIScheduled = false;
    Runnable updateUIRunnable = new Runnable() {
		public void run() {
			updateLegendUI();
		}
	};
    Object updateUIMutex = new Object();

	/**
	 * Action map keys linking each line box's arrow and space keystrokes to the focus and toggle
	 * actions bound in _reconfigureLayout.
	 */
	public static final String SELECT_PREVIOUS = "selectPrevious";
	public static final String SELECT_NEXT = "selectNext";
	public static final String SELECT_UP = "selectUp";
	public static final String SELECT_DOWN = "selectDown";
	public static final String TOGGLE_SHOW_IN_GRAPH = "toggleShowInGraph";

	Action toggleShowInGraphAction = new AbstractAction() {
		public void actionPerformed(ActionEvent actionevent) {
			// The source is the focused line box, because the action is reached through that box's
			// WHEN_FOCUSED input map.
			GraphLineBox glb = (GraphLineBox)actionevent.getSource();
			toggleShowInGraph(glb);
		}
	};

	/**
	 * An action that attempts to transfer focus in the cardinal direction according to the
	 * offsets provided.  Grid wrapping is performed when focus is currently on edges along the
	 * longitudinal axis.  An attempt is made to skip components that are disabled.
	 */
	class FocusTransferAction extends AbstractAction {
		final int xoff;
		final int yoff;
		
		public FocusTransferAction(int xoff, int yoff) {
			this.xoff = xoff;
			this.yoff = yoff;
		}

		public void actionPerformed(ActionEvent e) {
			synchronized(GraphLegend.this) {
				int nItems = legendItems.length;
				int ncols = viewPrefs.getLegendColumnCount();
				// Ceiling division, e.g. 7 items in 3 columns give 2+1 = 3 rows, the last row
				// holding one item.
				int nrows = (nItems/ncols) + ((nItems%ncols==0)?0:1);
				int idx = -1;
				for(int i=0; i<nItems; ++i) {
					if(legendItems[i].lineBox==e.getSource()) {
						idx = i;
						break;
					}
				}
				// The source box is not in the current array, e.g. it belongs to a layout that has
				// already been replaced.
				if(idx == -1) {
					return;
				}
				int currIdx;
				int col = (idx) % ncols;
				int row = (idx) / ncols;
				int newCol;
				int newRow;
				newCol = col;
				newRow = row;
				// MAX_VALUE only forces entry into the loop; the first step overwrites it.
				currIdx = Integer.MAX_VALUE;
				// Steps repeatedly in the offset direction, wrapping within the row or column,
				// until it lands on an existing enabled item; coming back to the start ends the
				// loop, and focus is then requested on the start box itself. Example with 7 items
				// in 3 columns: pressing right on index 6 tries index 7, then 8, both past the
				// end, then wraps to index 6.
				while(currIdx!=idx) {
					newCol += xoff;
					newRow += yoff;
					// Adding ncols first keeps the value non-negative, because Java's % keeps the
					// sign of the dividend.
					while(newCol<0) {
						newCol += ncols;
					}
					while(newRow<0) {
						newRow += nrows;
					}
					newCol %= ncols;
					newRow %= nrows;
					currIdx = (newRow * ncols) + newCol;
					// Skips empty slots in the last row (currIdx >= nItems) and disabled boxes.
					if(currIdx<nItems && legendItems[currIdx].lineBox.isEnabled()) {
						break;
					}
				}
				JComponent jc = legendItems[currIdx].lineBox;
				jc.requestFocusInWindow();
			}
		}
		
	}
	private final Action selectPreviousAction = new FocusTransferAction(-1, 0);
	private final Action selectNextAction = new FocusTransferAction(1, 0);
	private final Action selectUpAction = new FocusTransferAction(0, -1);
	private final Action selectDownAction = new FocusTransferAction(0, 1);

	/**
	 * Renders the legend item depressed when space is held.
	 */
	KeyListener lineBoxKeyListener = new KeyListener() {
		boolean spaceDown;
		
		public void keyTyped(KeyEvent keyevent) {
		}

		public void keyPressed(KeyEvent keyevent) {
			process(keyevent);
		}

		public void keyReleased(KeyEvent keyevent) {
			process(keyevent);
		}

		@SuppressWarnings("synthetic-access")
		protected void process(KeyEvent keyevent) {
			if(keyevent.getID() == KeyEvent.KEY_PRESSED) {
				// Any key press sets the flag; a press of any key but space clears it and the
				// pressed look.
				spaceDown = keyevent.getKeyChar() == ' ';
				GraphLineBox glb = (GraphLineBox)keyevent.getSource();
				glb.setDrawAsPressed(spaceDown);
				glb.repaint();
			} else if(keyevent.getID() == KeyEvent.KEY_RELEASED) {
				// A release un-presses the box only if the last press was space.
				if(spaceDown) {
					char ch = keyevent.getKeyChar();
					if(ch == ' ') {
						spaceDown = false;
						GraphLineBox glb = (GraphLineBox)keyevent.getSource();
						glb.setDrawAsPressed(spaceDown);
						glb.repaint();
					}
				}
			}
		}
	};

    /**
     * Handles updating each line box as the mouse is moved over and off them,
     * and toggles the line when a box is clicked.
     */
	MouseAdapter lineBoxMouseListener = new MouseAdapter() {
		public void mouseExited(MouseEvent e) {
			((GraphLineBox)e.getSource()).setDrawAsFocused(false);
		}
		public void mouseEntered(MouseEvent e) {
			((GraphLineBox)e.getSource()).setDrawAsFocused(true);
		}
		public void mousePressed(MouseEvent e) {
			GraphLineBox graphLineBox = (GraphLineBox)e.getSource();
			// Other buttons and popup triggers never show the pressed state.
			if(SwingUtilities.isLeftMouseButton(e)&&!e.isPopupTrigger()) {
				graphLineBox.setDrawAsPressed(true);
			}
		}
		public void mouseReleased(MouseEvent e) {
			if(SwingUtilities.isLeftMouseButton(e)&&!e.isPopupTrigger()) {
				GraphLineBox graphLineBox = (GraphLineBox)e.getSource();
				graphLineBox.setDrawAsPressed(false);
				// Toggles only when the button is released over the box, so dragging off before
				// release cancels the click.
				if(graphLineBox.contains(e.getPoint())) {
					toggleShowInGraph(graphLineBox);
				}
			}
		}
	};

	GraphLegend(GraphView view) {
		this.view = view;
		this.viewPrefs = view.getViewPrefs();
	}

	/**
	 * Blanks every value label and leaves names and units as they are.
	 */
	synchronized void clearData() {
		int nItems = legendItems.length;
		for(int i=0; i<nItems; ++i) {
			legendItems[i].valueLbl.setText("");
		}
	}

	/**
	 * Matches by identity and returns null for boxes that are not in the current array.
	 */
	synchronized LegendItem findLegendItem(GraphLineBox graphlinebox) {
		int i = 0;
		for(i=0; i<legendItems.length; ++i) {
			LegendItem legendItem = legendItems[i];
			if(legendItem.lineBox==graphlinebox) {
				return legendItem;
			}
		}
		return null;
	}
	
    /**
     * Maps a point to a legend cell using the positions of the separators.
     */
    synchronized DisplayChainDesc findDescAt(Point point) {
		int legendColumn = 0;
		for(int i=0; i<columnSeparators.size(); ++i) {
			JSeparator sep = (JSeparator)columnSeparators.get(i);
			if(point.x >= sep.getX()) {
				legendColumn = i+1;
			}
		}
		int legendRow = 0;
		for(int i=0; i<rowSeparators.size(); ++i) {
			JSeparator sep = (JSeparator)rowSeparators.get(i);
			if(point.y >= sep.getY()) {
				legendRow = i+1;
			}
		}
		int idx = (legendRow * (columnSeparators.size()+1)) + legendColumn;
		if(idx < legendItems.length) {
            return legendItems[idx].desc;
        }
		return null;
	}

    /**
     * Callable from any thread; the rebuild always runs later on the event thread.
     */
    void scheduleReconfig() {
        synchronized(reconfigMutex) {
            if(!reconfigScheduled) {
				SwingUtilities.invokeLater(reconfigRunnable);
				reconfigScheduled = true;
            }
        }
    }
    void scheduleUpdateUI() {
        synchronized(updateUIMutex) {
            if(!updateUIScheduled) {
				SwingUtilities.invokeLater(updateUIRunnable);
				updateUIScheduled = true;
            }
        }
    }

	/**
	 * A length mismatch, such as data for a layout that has not been rebuilt yet, is ignored.
	 * Disabled items and values equal to Float.MIN_VALUE show a blank label; all other values are
	 * formatted by the item's desc.
	 */
	synchronized void updateData(float[] values) {
		if(values.length!=legendItems.length) {
			return;
		}
		if(legendItems.length==0) {
			return;
		}
		int nItems = legendItems.length;
		for(int i=0; i<nItems; ++i) {
			LegendItem legendItem = legendItems[i];
			if(legendItem.enabled && values[i]!=Float.MIN_VALUE) {
				legendItem.valueLbl.setText(legendItem.desc.format(values[i]));
			} else {
				legendItem.valueLbl.setText("");
			}
		}
	}
	
	
	
	synchronized void reconfigureLayout() {
		// Cleared before rebuilding, so a request that arrives during the rebuild posts another
		// run instead of being dropped.
		reconfigScheduled = false;
		removeAll();
		// Holds the view's monitor across the rebuild, so getDescs is read under one lock for both
		// the item count and the restyle.
		synchronized(view) {
			_reconfigureLayout();
		}
		repaint();
	}
	private void _reconfigureLayout() {
		final int nItems = view.getDescs().length;
		
		legendItems = new LegendItem[nItems];
		// With no descs the panel stays empty and the styling pass is skipped.
		if(nItems==0){
			return;
		}
		
		for(int i=0; i<legendItems.length; ++i) {
			legendItems[i] = new LegendItem();
		}
		// Each new box gets bindings that are active while it has focus: arrows move focus through
		// the grid and space toggles graph visibility.
		for(int i=0; i<legendItems.length; ++i) {
			final GraphLineBox glbox = legendItems[i].lineBox;
			ActionMap actionMap = glbox.getActionMap();
			actionMap.put(SELECT_NEXT, selectNextAction);
			actionMap.put(SELECT_PREVIOUS, selectPreviousAction);
			actionMap.put(SELECT_UP, selectUpAction);
			actionMap.put(SELECT_DOWN, selectDownAction);
			actionMap.put(TOGGLE_SHOW_IN_GRAPH,toggleShowInGraphAction);
			InputMap inputMap = glbox.getInputMap(JComponent.WHEN_FOCUSED);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0), SELECT_NEXT);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0), SELECT_PREVIOUS);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,0), SELECT_UP);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0), SELECT_DOWN);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0), TOGGLE_SHOW_IN_GRAPH);
		}
		final int columnCount = viewPrefs.getLegendColumnCount();
		final ColumnSpec fixedGapCSpec = FormFactory.createGapColumnSpec(Sizes.DLUX2);
        final RowSpec fixedGapRSpec = FormFactory.createGapRowSpec(Sizes.DLUY2);
		// Collects the value column of each legend column so the column group gives them all one
		// width.
		final int[] cgroupX = new int[columnCount];
		ArrayList cspecs = new ArrayList();
		// Each legend column uses ten form columns: gap, 16-dlu line box, gap, name, gap, growing
		// value, gap, units, gap and a separator column; the last legend column drops the
		// separator column. Form columns are 1-based, so legend column i has its line box at
		// 2+10i, value at 6+10i and separator at 10+10i.
		for(int i=0; i<columnCount; ++i) {
			cspecs.add(fixedGapCSpec);
			//line
			cspecs.add(new ColumnSpec(Sizes.dluX(16)));
			// label
			cspecs.add(fixedGapCSpec);
			cspecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
			//value
			cspecs.add(fixedGapCSpec);
			cspecs.add(DialogUtil.FILL_MIN_GROW_COLSPEC);
			//units
			cspecs.add(fixedGapCSpec);
			cspecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
			if(i==columnCount-1) {
				cspecs.add(fixedGapCSpec);
			} else {
				cspecs.add(fixedGapCSpec);
				cspecs.add(DialogUtil.CENTERED_PREF_NOGROW_COLSPEC);
			}
			cgroupX[i] = 6+(i*10);
		}
		ArrayList rspecs = new ArrayList();
		// Ceiling division, valid because nItems is at least 1 here; e.g. 7 items in 3 columns
		// give 1+6/3 = 3 rows.
		final int rowCount = 1+((nItems-1)/columnCount);
		// Each legend row uses four form rows: 3-dlu gap, content, 2-dlu gap and a separator row;
		// the last row drops the separator row. Content of row i sits at form row 2+4i and the
		// separator after it at 4+4i.
		for (int i = 0; i < rowCount; ++i) {
			rspecs.add(FormFactory.createGapRowSpec(Sizes.DLUY3));
			rspecs.add(DialogUtil.CENTER_PREF_NOGROW_ROWSPEC);
			if(i==rowCount-1) {
				rspecs.add(fixedGapRSpec);
			} else {
				rspecs.add(fixedGapRSpec);
				rspecs.add(DialogUtil.CENTER_PREF_NOGROW_ROWSPEC);
			}
		}
		FormLayout layout = DialogUtil.createFormLayout(cspecs,rspecs);
		layout.setColumnGroups(new int[][]{ cgroupX });
		PanelBuilder builder = new PanelBuilder(layout,this);
		CellConstraints cc = new CellConstraints();
		columnSeparators.clear();
		// Vertical separators span all form rows and horizontal ones span all form columns, so
		// they cross to form the grid.
		for(int i=0; i<columnCount-1; ++i) {
			JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
			columnSeparators.add(separator);
			builder.add(separator,cc.xywh(10+(i*10),1,1,rspecs.size()));
		}
		rowSeparators.clear();
		for(int i=0; i<rowCount-1; ++i) {
			JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
			rowSeparators.add(separator);
			builder.add(separator,cc.xyw(1,4+(i*4),cspecs.size()));
		}
		for(int i=0; i<nItems; ++i) {
			// Example with 3 columns: item 4 is in legend column 1 and row 1, so x = 12 and y = 6,
			// with name, value and units at columns 14, 16 and 18.
			final int x = 2+((i%columnCount)*10);
			final int y = 2+((i/columnCount)*4);
			final LegendItem legendItem = legendItems[i];
			builder.add(legendItem.lineBox,cc.xy(x,y,CellConstraints.FILL,CellConstraints.FILL));
			builder.add(legendItem.nameLbl,cc.xy(x+2,y));
			builder.add(legendItem.valueLbl,cc.xy(x+4,y));
			builder.add(legendItem.unitsLbl,cc.xy(x+6,y));
		}
		// The new labels are still blank, so they are styled right away, still under the view's
		// lock.
		updateLegendUI();
	}

	

	public synchronized void updateLegendUI() {
		updateUIScheduled = false;
		_updateLegendUI();
	}

	/**
	 * Restyles nothing when the descs count no longer matches the items, until the next rebuild
	 * makes them match.
	 */
	private void _updateLegendUI() {
		DisplayChainDesc[] currentDescs = view.getDescs();
		Font namesFont = viewPrefs.getLegendFont().deriveFont(Font.BOLD);
		Font valuesFont = viewPrefs.getLegendFont().deriveFont(Font.ITALIC);
		if(currentDescs==null || namesFont==null || valuesFont==null || legendItems==null ||
				currentDescs.length!=legendItems.length) {
			return;
		}

		for(int i=0; i<legendItems.length; ++i) {
			
			GraphLegend.LegendItem legendItem = legendItems[i];
			legendItem.updateLegendUI(currentDescs[i],namesFont,valuesFont);
		}

        // Called after restyling, which has blanked every value label.
        view.setDisplayedLegendValues();
	}

	protected void paintComponent(Graphics graphics) {
		// The hint is set before the superclass paints, so that painting uses it.
		if(this.viewPrefs.getAntialiasedText()) {
			((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		super.paintComponent(graphics);
	}
	
	/**
	 * Flips the box and stores the new state in the prefs for the item's desc; boxes that are not
	 * in the current legend are ignored.
	 */
	void toggleShowInGraph(GraphLineBox graphlinebox) {
		LegendItem legendItem = findLegendItem(graphlinebox);
		if(legendItem!=null) {
			graphlinebox.setShowInGraph(!graphlinebox.showInGraph);
			viewPrefs.setShowInGraph(legendItem.desc,graphlinebox.showInGraph);
		}
	}
	
	/**
	 * The components of one legend cell, together with the desc state applied by the last
	 * updateLegendUI.
	 */
	private class LegendItem {
		final JLabel nameLbl = new JLabel();
		final JLabel valueLbl = new JLabel();
		final JLabel unitsLbl = new JLabel();
		final GraphLineBox lineBox = new GraphLineBox();
		
		//as shown on "last update"
		boolean enabled;
		DisplayChainDesc desc;
		boolean showInGraph;
		
		{
			// Every box shares the same two listeners, which find their box through the event
			// source.
			lineBox.addMouseListener(lineBoxMouseListener);
			lineBox.addKeyListener(lineBoxKeyListener);
		}
		
		/**
		 * Re-reads all per-desc style from the prefs. A size override of -1 means none; any other
		 * value resizes both fonts. Raw chains use the italic font for name and value, other
		 * chains the bold one; units are always italic.
		 */
		void updateLegendUI(DisplayChainDesc desc,Font namesFont,Font valuesFont) {
			this.desc = desc;
			enabled = desc.isDisplayable();
			showInGraph = viewPrefs.getShowInGraph(desc);
			int osize;
			if(-1!=(osize=viewPrefs.getLegendFontSizeOverride(desc))) {
				valuesFont = (Font)valuesFont.deriveFont((float)osize);
				namesFont = (Font)namesFont.deriveFont((float)osize);
			}
            Color labelColor = viewPrefs.getLabelColor(desc);
			nameLbl.setText(desc.getDisplayName());
			nameLbl.setFont(desc.isRawChain()?valuesFont:namesFont);
			nameLbl.setEnabled(enabled);
            nameLbl.setForeground(labelColor);
			// Blanked so that no stale value shows until the next updateData.
			valueLbl.setText("");
			valueLbl.setFont(desc.isRawChain()?valuesFont:namesFont);
			valueLbl.setEnabled(enabled);
			valueLbl.setHorizontalAlignment(SwingConstants.RIGHT);
            valueLbl.setForeground(labelColor);
			unitsLbl.setText(desc.getUnits());
			unitsLbl.setFont(valuesFont);
			unitsLbl.setEnabled(enabled);
            unitsLbl.setForeground(labelColor);

			lineBox.setGraphBGColor(viewPrefs.getGraphBackgroundColor());
			lineBox.setLineColor(viewPrefs.getLineColor(desc));
			lineBox.setThickLine(viewPrefs.getThickLine(desc));
			lineBox.setDashedLine(viewPrefs.getDashedLine(desc));
			lineBox.setEnabled(enabled);
			lineBox.setShowInGraph(showInGraph);
		}
	}
}
