/*
 * A Swing tab that shows a dataset through a GraphView and handles time navigation, selection,
 * zoom, clipping and saving to a datalog file. The private constructor builds the single live tab,
 * which follows the dataset manager's "streaming" property; the public constructor wraps an
 * existing DatalogFile for offline viewing. Each tab owns a TimeNavModel, a selection model and a
 * text-display time model, and the view reads them through getters when it is created. Keyboard
 * and menu actions are shared Actions instances that act on whichever tab was last shown, kept in
 * a static current-tab field.
 */
package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.DatalogFile;
import com.daldeno.ecmlink.device.data.Dataset;
import com.daldeno.ecmlink.device.data.DatasetManager;
import com.daldeno.ecmlink.device.data.DisplaySet;
import com.daldeno.ecmlink.device.data.TimeNavModel;
import com.daldeno.ecmlink.device.data.TimeSelectionModel;
import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.SwingInvokeUtils;
import com.daldeno.ecmlink.view.main.tabs.MainTabPanel;
import com.jgoodies.forms.factories.Borders;

import foxtrot.Task;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

/**
 * View for Data previously logged to a file or that has been logged during the
 * current ECMLink session.
 */

public class DatalogTab extends MainTabPanel {
  /**
   * Action IDs handled in Actions.actionPerformed; each plain variant replaces the selection with
   * a moment at the new time, and each _EXTEND variant moves only the selection extent so the
   * anchor stays put.
   */
  public static final String SELECT_PREVIOUS = "selectPrevious";
  public static final String SELECT_PREVIOUS_EXTEND = "selectPreviousExtendSelection";
  public static final String SELECT_NEXT = "selectNext";
  public static final String SELECT_NEXT_EXTEND = "selectNextExtendSelection";
  public static final String SELECT_PREVIOUS_BY_FACTOR = "selectPreviousByFactor";
  public static final String SELECT_PREVIOUS_BY_FACTOR_EXTEND = "selectPreviousExtendSelectionFactor";
  public static final String SELECT_NEXT_BY_FACTOR = "selectNextFactor";
  public static final String SELECT_NEXT_BY_FACTOR_EXTEND = "selectNextExtendSelectionFactor";
  public static final String SELECT_PREVIOUS_BY_PAGE = "selectPreviousByPage";
  public static final String SELECT_PREVIOUS_BY_PAGE_EXTEND = "selectPreviousExtendSelectionPage";
  public static final String SELECT_NEXT_BY_PAGE = "selectNextPage";
  public static final String SELECT_NEXT_BY_PAGE_EXTEND = "selectNextExtendSelectionPage";
  public static final String SELECT_FIRST = "selectFirst";
  public static final String SELECT_FIRST_EXTEND = "selectFirstExtendSelection";
  public static final String SELECT_LAST = "selectLast";
  public static final String SELECT_LAST_EXTEND = "selectLastExtendSelection";
  public static final String SELECT_SCREEN_FIRST = "selectScreenFirst";
  public static final String SELECT_SCREEN_FIRST_EXTEND = "selectScreenFirstExtendSelection";
  public static final String SELECT_SCREEN_LAST = "selectScreenLast";
  public static final String SELECT_SCREEN_LAST_EXTEND = "selectScreenLastExtendSelection";

  /**
   * Zoom IDs that use twice ZOOM_FACTOR, so zoom-in divides the visible width by 1.2 and zoom-out
   * multiplies it by 1.2.
   */
  public static final String ZOOM_IN_BY_LARGE_FACTOR = "zoomInByLargeFactor";
  public static final String ZOOM_OUT_BY_LARGE_FACTOR = "zoomOutByLargeFactor";

  /**
   * Fractions of the visible width: with 20 s on screen a jump moves 0.6 s and a page moves 3 s;
   * ZOOM_FACTOR 0.1 widens the view to 22 s or narrows it to about 18.18 s.
   */
  public static final double MOVE_JUMP_FACTOR = 0.03;
  public static final double MOVE_PAGE_FACTOR = 0.15;
  public static final double ZOOM_FACTOR = 0.1;

  private final Dataset dataset;
  private final DataPreferences converterPrefs;

  /**
   * Package-visible so the display view and Actions can reach them; created in construct before
   * the view, which pulls them through the getters below.
   */
  TimeNavModel navModel;
  TimeSelectionModel selectionModel;
  TimeSelectionModel textDisplayTimeModel;

  /**
   * Target of Save; while it is null, Save goes through Save As. The live tab points it at the
   * live datalog whenever streaming starts.
   */
  private DatalogFile lastSavedDatalog;

  private DisplaySetView displaySetView;
  private DisplaySet displaySet;

  private boolean liveViewInd;
  private boolean streamingInd;

  /**
   * Only one live tab is kept; actionsRegistered makes registerActions run once for the whole
   * class.
   */
  private static DatalogTab liveTabInstance;
  private static boolean actionsRegistered;

  /**
   * Runs for the live tab only. When streaming starts it drops the selection and makes the live
   * datalog the save target, which also renames the tab; in both cases the view is told the new
   * state. The new value must be a Boolean.
   */
  private final PropertyChangeListener streamStateListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent evt) {
      streamingInd = ((Boolean) evt.getNewValue()).booleanValue();
      if (streamingInd) {
        selectionModel.clearSelection();
        setLastSavedDatalog(dataset.getLiveDatalog());
      }
      displaySetView.setStreamState(streamingInd);
    }
  };

  /**
   * Construct a Live view tab. This is private to allow the creation of only
   * a single live view tab.
   */
  private DatalogTab() {
    DatasetManager dsManager = DatasetManager.getInstance();
    this.dataset = dsManager.getLiveDataset();
    this.converterPrefs = DataPreferences.getConverterPreferences();
    // Called before construct, while liveViewInd is still false, so the branch in setLiveView that
    // needs displaySetView is skipped; with no datalog yet the tooltip is the fixed live text.
    setLiveView(true);
    construct();

    // we want to keep track of data streams in on the live data set
    dsManager.addPropertyChangeListener("streaming", streamStateListener);
  }

  /**
   * Construct a view for offline viewing of a previously logged datalog.
   * 
   * @param datalogFile the datalog file.
   */
  public DatalogTab(DatalogFile datalogFile) {
    // Set before setLiveView(false) runs, because assignNameAndTipText builds the tab name and
    // tooltip from it.
    this.lastSavedDatalog = datalogFile;
    this.dataset = lastSavedDatalog.getDataset();
    this.converterPrefs = lastSavedDatalog.getConverterPrefs();
    setLiveView(false);
    construct();
    // Centers on half the visible width, so the window starts at time 0; for example, a width of
    // 60 gives a center of 30.
    navModel.setCenterTime(navModel.getWidthTime() / 2);
  }

  /**
   * The three models must exist before GraphView is built, because the DisplaySetView constructor
   * copies them from this tab. The total navigable width is taken from the new display set's
   * maximum packet time, and build then adds the view's component.
   */
  private void construct() {
    registerActions();
    navModel = new TimeNavModel();
    selectionModel = new TimeSelectionModel();
    textDisplayTimeModel = new TimeSelectionModel();

    displaySetView = new GraphView(this);
    displaySet = displaySetView.getDisplaySet();
    navModel.setTotalWidthTime(displaySet.getDisplayPacketMaxTime());
    build();
  }

  // Use weak references here?
  private static Hashtable actionCache = new Hashtable();

  /**
   * Registers the main-frame actions once, under the class lock; each one routes through Actions
   * to the current tab.
   */
  private static synchronized void registerActions() {
    if (actionsRegistered)
      return;

    registerMainAction("datalog.zoomSelection");
    registerMainAction("datalog.zoomAll");
    registerMainAction("datalog.zoomDefault");
    registerMainAction("datalog.zoomInByFactor");
    registerMainAction("datalog.zoomOutByFactor");
    registerMainAction("datalog.selectAll");
    registerMainAction("datalog.selectNone");
    registerMainAction("datalog.centerSelection");
    registerMainAction("datalog.clipToSelection");

    actionsRegistered = true;
  }

  /**
   * Hands a new Actions for the ID to MainResources.registerLazyAction and returns whatever that
   * call returns.
   */
  static Action registerMainAction(String actionID) {
    Action action = new Actions(actionID);
    return MainResources.registerLazyAction(actionID, action);
  }

  protected void build() {
    setLayout(new BorderLayout(0, 0));
    setBorder(Borders.TABBED_DIALOG_BORDER);
    add(displaySetView.build(), BorderLayout.CENTER);
  }

  /**
   * Get the live Data tab instance. If the instance does not already exist it
   * is created. You can then check the isLiveView() to determine if this is
   * the active live view or just a view of previously logged data.
   * 
   * @return the "live" view tab
   */
  public static synchronized DatalogTab getOrCreateLiveTab() {
    // A new live tab is made when none exists or when the cached one was switched to offline by
    // setLiveView(false).
    if (liveTabInstance == null || !liveTabInstance.isLiveView())
      liveTabInstance = new DatalogTab();
    return liveTabInstance;
  }

  /**
   * Drop the live Data tab instance.
   */
  public static synchronized void dropLiveTab() {
    // The next getOrCreateLiveTab call then builds a fresh live tab.
    liveTabInstance = null;
  }

  /**
   * Stops being the action target only if it is the current tab. A live tab only clears the main
   * model's shown flag and keeps its view listeners, while an offline tab has its view detach them
   * through viewRemoved.
   */
  public void tabRemoved() {
    super.tabRemoved();
    clearCurrentTab(this);
    if (isLiveView())
      mainModel.setLiveDatalogTabShown(false);
    else
      displaySetView.viewRemoved();
  }

  public void tabHidden() {
    super.tabHidden();
    clearCurrentTab(this);
    displaySetView.viewHidden();
  }

  /**
   * Makes this tab the target of the shared actions. When the parent lacks focus, focus is
   * requested later through SwingInvokeUtils and not during this call.
   */
  public void tabShown() {
    super.tabShown();
    setCurrentTab(this);
    displaySetView.viewShown();
    Container parent = getParent();
    if (parent != null && !parent.hasFocus() && displaySetView != null
        && displaySetView.getDefaultFocusComponent() != null) {
      SwingInvokeUtils.requestFocusInWindowLater(displaySetView.getDefaultFocusComponent());
    }
  }

  /*
   * Helper method to derive tab name from datalog file.
   */
  private void assignNameAndTipText() {
    // A live tab has a fixed title, and its tooltip becomes the file path once a datalog is
    // assigned. An offline tab without a datalog gets one bound to a new default file, and its
    // title is that file's name without extension, clipped to 25 characters.
    if (isLiveView()) {
      setTabName(MainResources.getString(getResourcePrefix(), "liveTitle"));
      if (lastSavedDatalog == null)
        setToolTip(MainResources.getString(getResourcePrefix(), "liveToolTip"));
      else
        setToolTip(lastSavedDatalog.getSaveFile().getAbsolutePath());
    }
    else {
      if (lastSavedDatalog == null)
        lastSavedDatalog = createDatalogFile(createDefaultFile("elg"));
      setTabName(XFormatter.clipAndPrefixWithEllipses(FilenameModel
          .getFilenameNoExt(lastSavedDatalog.getSaveFile()), 25));
      setToolTip(lastSavedDatalog.getSaveFile().getAbsolutePath());
    }
  }

  File createDefaultFile(String extension) {
    // The file name comes from the main model's FilenameModel.
    return MainModel.getInstance().getFilenameModel().createNewDatalogFile();
  }

  public DatalogFile getLastSavedDatalog() {
    return lastSavedDatalog;
  }

  /**
   * Stores the datalog's parent folder as the last access directory for later file choosers, then
   * renames the tab. A null value is allowed and only resets the name and tooltip.
   */
  public void setLastSavedDatalog(DatalogFile datalogFile) {
    this.lastSavedDatalog = datalogFile;
    if (lastSavedDatalog != null)
      mainModel.getFilenameModel().setLastAccessDirectory(
          lastSavedDatalog.getSaveFile().getParent());
    assignNameAndTipText();
  }

  public DatalogFile createDatalogFile(File saveFile) {
    // The datalog is stamped with the current time in milliseconds and shares this tab's dataset
    // and converter preferences.
    return new DatalogFile(dataset, converterPrefs, System.currentTimeMillis(), saveFile);
  }

  /**
   * Returns the resource prefix for strings specific to this tab.
   * 
   * @return the resource prefix of this tab
   */
  private String getResourcePrefix() {
    return "datalogTab";
  }

  /**
   * When switching from live to offline, the tab stops following the streaming property and, if it
   * was streaming, tells the view that streaming has ended. The name and tooltip are then rebuilt
   * for the new mode.
   */
  public void setLiveView(boolean liveViewInd) {
    if (this.liveViewInd && !liveViewInd) {
      DatasetManager.getInstance().removePropertyChangeListener(
          "streaming", streamStateListener);
      if (streamingInd) {
        displaySetView.setStreamState(false);
        streamingInd = false;
      }
    }
    this.liveViewInd = liveViewInd;
    assignNameAndTipText();
  }

  public Dataset getDataset() {
    return dataset;
  }

  public DataPreferences getConverterPrefs() {
    return converterPrefs;
  }

  public TimeSelectionModel getSelectionModel() {
    return selectionModel;
  }

  public TimeSelectionModel getTextDisplayTimeModel() {
    return textDisplayTimeModel;
  }

  public TimeNavModel getNavModel() {
    return navModel;
  }

  /**
   * One Actions per ID is cached and shared by every tab, since each call resolves its target
   * through getCurrentTab.
   */
  public static synchronized Action getLocalAction(String actionID) {
    Action action = (Action) actionCache.get(actionID);
    if (action == null) {
      // cache actions for reuse
      action = new Actions(actionID);
      actionCache.put(actionID, action);
    }
    return action;
  }

  /**
   * Both save actions pass their foxtrot Task to MainActions.handleMainFrameTask.
   */
  private AbstractAction doSaveAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      MainActions.handleMainFrameTask(saveTask, false);
    }
  };

  private AbstractAction doSaveAsAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      MainActions.handleMainFrameTask(saveAsTask, false);
    }
  };

  Action getSaveAction() {
    return doSaveAction;
  }

  Action getSaveAsAction() {
    return doSaveAsAction;
  }

  /**
   * With no save target it runs the Save As task inline; otherwise it writes to the existing
   * datalog file.
   */
  private Task saveTask = new Task() {
    public Object run() throws Exception {
      if (lastSavedDatalog == null) {
        saveAsTask.run();
      }
      else {
        lastSavedDatalog.save();
      }
      return null;
    }
  };

  /**
   * The chooser starts on a new default file name and offers both the accept-all filter and the
   * datalog filter. A null result means the user cancelled, so nothing is saved. If no datalog
   * exists yet, one is created for the chosen file, which also renames the tab, before saveAs
   * writes it.
   */
  Task saveAsTask = new Task() {
    public Object run() throws Exception {
      File theFile = createDefaultFile("elg");
      JFileChooser fc = new JFileChooser();
      fc.setSelectedFile(theFile);
      fc.addChoosableFileFilter(fc.getAcceptAllFileFilter());
      fc.addChoosableFileFilter(FilenameModel.getDatalogFileFilter());
      fc.setDialogTitle("Save Datalog");
      theFile = DialogUtil.invokeSaveAsChooser(fc, DatalogTab.this,
          "elg");
      if (theFile != null) {
        if (lastSavedDatalog == null)
          setLastSavedDatalog(createDatalogFile(theFile));
        lastSavedDatalog.saveAs(theFile);
      }
      return null;
    }
  };

  /**
   * A moment selection only recenters the view. A range is cleared and the view is fitted to it:
   * anchor 40 and extent 10 give center 25 and width 30, whichever way the range was dragged.
   */
  public void zoomToSelection() {
    if (selectionModel.isSelectionActive()) {
      if (selectionModel.isMomentSelection()) {
        centerSelection();
      }
      else {
        double start = selectionModel.getAnchorTime();
        double end = selectionModel.getExtentTime();
        selectionModel.clearSelection();
        navModel.setCenterAndWidthTime((start + end) / 2, Math.abs(start - end));
      }
    }
  }

  public void zoomAll() {
    zoomAll(displaySet);
  }

  /**
   * Shows the whole display set: a maximum time of 120 gives center 60 and width 120.
   */
  void zoomAll(DisplaySet ds) {
    double width = ds.getDisplayPacketMaxTime();
    navModel.setCenterAndWidthTime(width / 2, width);
  }

  /**
   * A negative factor divides the width and a positive factor multiplies it, so zooming in and
   * then out by the same amount returns the same width: 10 / 1.1 * 1.1 = 10. A factor of 0 leaves
   * the width unchanged.
   */
  public void zoomByFactor(double zoomFactor) {
    double visible = navModel.getWidthTime();
    if (zoomFactor < 0)
      visible /= (1 + Math.abs(zoomFactor));
    else if (zoomFactor > 0)
      visible *= (1 + zoomFactor);
    navModel.setWidthTime(visible);
  }

  public void selectAll() {
    double length = displaySet.getDisplayPacketMaxTime();
    selectionModel.setSelectionTime(0, length);
  }

  public void selectNone() {
    selectionModel.clearSelection();
  }

  /**
   * The anchor can lie after the extent when a range was selected backwards, so the two are put in
   * order before clipping. zoomAll runs after clipData so that it reads the clipped maximum time.
   */
  public void clipToSelection() {
    if (selectionModel.isSelectionActive() && !selectionModel.isMomentSelection()) {
      double start = selectionModel.getAnchorTime();
      double end = selectionModel.getExtentTime();
      if (start > end) {
        double temp = start;
        start = end;
        end = temp;
      }
      displaySet.clipData(start, end);
      selectionModel.clearSelection();
      zoomAll();
    }
  }

  public void centerSelection() {
    if (selectionModel.isSelectionActive()) {
      navModel.setCenterTime((selectionModel.getAnchorTime() + selectionModel
          .getExtentTime()) / 2);
    }
  }

  /**
   * Modes for changeSelection; any value other than EXTEND_SELECTION replaces the selection.
   */
  public static final int CHANGE_SELECTION = 1;
  public static final int EXTEND_SELECTION = CHANGE_SELECTION + 1;

  /**
   * Clamps the time to the range from 0 to the maximum packet time; for example, -3 becomes 0. It
   * then scrolls the view so the time is visible.
   */
  public final void changeSelection(int mode, double time) {
    if (time < 0)
      time = 0;
    else if (time > displaySet.getDisplayPacketMaxTime())
      time = displaySet.getDisplayPacketMaxTime();
    if (mode == EXTEND_SELECTION)
      selectionModel.setExtentTime(time);
    else
      selectionModel.setMomentSelection(time);
    displaySetView.ensureVisible(time);
  }

  /**
   * Steps from the selection extent, or from the view center when nothing is selected. Direction
   * ±1 moves by one packet, ±2 by a jump and ±3 by a page; with width 20 and extent 5, direction 3
   * gives 8. Other directions return the current time. Direction -1 returns the previous packet
   * time without clamping, while every other result is clamped to the range from 0 to the maximum.
   */
  public final double getNextTime(int direction) {
    double maxTime = displaySet.getDisplayPacketMaxTime();
    double current;
    if (!selectionModel.isSelectionActive())
      current = navModel.getCenterTime();
    else
      current = selectionModel.getExtentTime();
    double next = current;

    if (direction == 1)
      next = displaySet.getNextPacketTime(current);
    else if (direction == 2)
      next = current + (navModel.getWidthTime() * MOVE_JUMP_FACTOR);
    else if (direction == 3)
      next = current + (navModel.getWidthTime() * MOVE_PAGE_FACTOR);
    else if (direction == -1)
      return displaySet.getPreviousPacketTime(current);
    else if (direction == -2)
      next = current - (navModel.getWidthTime() * MOVE_JUMP_FACTOR);
    else if (direction == -3)
      next = current - (navModel.getWidthTime() * MOVE_PAGE_FACTOR);

    if (next < 0)
      next = 0;
    else if (next > maxTime)
      next = maxTime;
    return next;
  }

  public boolean isLiveView() {
    return liveViewInd;
  }

  public boolean isStreaming() {
    return streamingInd;
  }

  /**
   * One action class for every datalog ID. With no current tab it does nothing, and the current
   * view gets the first chance to consume the event through dispatchActionEvent.
   */
  static final class Actions extends javax.swing.AbstractAction {
    private final String id;

    private Actions(String id) {
      this.id = id;
    }

    public void actionPerformed(ActionEvent evt) {
      DatalogTab tab = getCurrentTab();
      if (tab == null)
        return;
      if (tab.displaySetView.dispatchActionEvent(id, evt))
        return;

      if (tab.isStreaming()) {
        // Wire for keyboard events during streaming, if any
      }

      // IDs are compared by reference, so an Actions instance reacts only when it was built from
      // these same constants or literals. Zoom-in passes a negative factor to zoomByFactor.
      if (id == DatalogTab.SELECT_PREVIOUS)
        tab.changeSelection(DatalogTab.CHANGE_SELECTION, tab.getNextTime(-1));
      else if (id == DatalogTab.SELECT_NEXT)
        tab.changeSelection(DatalogTab.CHANGE_SELECTION, tab.getNextTime(1));
      else if (id == DatalogTab.SELECT_PREVIOUS_EXTEND)
        tab.changeSelection(DatalogTab.EXTEND_SELECTION, tab.getNextTime(-1));
      else if (id == DatalogTab.SELECT_NEXT_EXTEND)
        tab.changeSelection(DatalogTab.EXTEND_SELECTION, tab.getNextTime(1));
      else if (id == DatalogTab.SELECT_PREVIOUS_BY_FACTOR)
        tab.changeSelection(DatalogTab.CHANGE_SELECTION, tab.getNextTime(-2));
      else if (id == DatalogTab.SELECT_NEXT_BY_FACTOR)
        tab.changeSelection(DatalogTab.CHANGE_SELECTION, tab.getNextTime(2));
      else if (id == DatalogTab.SELECT_PREVIOUS_BY_FACTOR_EXTEND)
        tab.changeSelection(DatalogTab.EXTEND_SELECTION, tab.getNextTime(-2));
      else if (id == DatalogTab.SELECT_NEXT_BY_FACTOR_EXTEND)
        tab.changeSelection(DatalogTab.EXTEND_SELECTION, tab.getNextTime(2));
      else if (id == DatalogTab.SELECT_PREVIOUS_BY_PAGE)
        tab.changeSelection(DatalogTab.CHANGE_SELECTION, tab.getNextTime(-3));
      else if (id == DatalogTab.SELECT_NEXT_BY_PAGE)
        tab.changeSelection(DatalogTab.CHANGE_SELECTION, tab.getNextTime(3));
      else if (id == DatalogTab.SELECT_PREVIOUS_BY_PAGE_EXTEND)
        tab.changeSelection(DatalogTab.EXTEND_SELECTION, tab.getNextTime(-3));
      else if (id == DatalogTab.SELECT_NEXT_BY_PAGE_EXTEND)
        tab.changeSelection(DatalogTab.EXTEND_SELECTION, tab.getNextTime(3));
      else if (id == DatalogTab.SELECT_FIRST)
        tab.changeSelection(DatalogTab.CHANGE_SELECTION, 0);
      else if (id == DatalogTab.SELECT_FIRST_EXTEND)
        tab.changeSelection(DatalogTab.EXTEND_SELECTION, 0);
      else if (id == DatalogTab.SELECT_LAST)
        tab.changeSelection(DatalogTab.CHANGE_SELECTION,
            tab.displaySet.getDisplayPacketMaxTime());
      else if (id == DatalogTab.SELECT_LAST_EXTEND)
        tab.changeSelection(DatalogTab.EXTEND_SELECTION,
            tab.displaySet.getDisplayPacketMaxTime());
      else if (id == DatalogTab.SELECT_SCREEN_FIRST)
        tab.changeSelection(DatalogTab.CHANGE_SELECTION, tab.navModel.getDisplayStartTime());
      else if (id == DatalogTab.SELECT_SCREEN_FIRST_EXTEND)
        tab.changeSelection(DatalogTab.EXTEND_SELECTION, tab.navModel.getDisplayStartTime());
      else if (id == DatalogTab.SELECT_SCREEN_LAST)
        tab.changeSelection(DatalogTab.CHANGE_SELECTION, tab.navModel.getDisplayEndTime());
      else if (id == DatalogTab.SELECT_SCREEN_LAST_EXTEND)
        tab.changeSelection(DatalogTab.EXTEND_SELECTION, tab.navModel.getDisplayEndTime());
      else if (id == "datalog.zoomSelection")
        tab.zoomToSelection();
      else if (id == "datalog.zoomAll")
        tab.zoomAll();
      else if (id == "datalog.selectAll")
        tab.selectAll();
      else if (id == "datalog.selectNone")
        tab.selectNone();
      else if (id == "datalog.centerSelection")
        tab.centerSelection();
      else if (id == "datalog.clipToSelection")
        tab.clipToSelection();
      else if (id == "datalog.zoomInByFactor")
        tab.zoomByFactor(-ZOOM_FACTOR);
      else if (id == "datalog.zoomOutByFactor")
        tab.zoomByFactor(ZOOM_FACTOR);
      else if (id == "zoomInByLargeFactor")
        tab.zoomByFactor(-ZOOM_FACTOR * 2);
      else if (id == "zoomOutByLargeFactor")
        tab.zoomByFactor(ZOOM_FACTOR * 2);
    }
  }

  // maintain the current tab that is displayed on the user interface.
  private static DatalogTab currentTab = null;

  /**
   * Shared action state, guarded by the class lock.
   */
  protected static synchronized DatalogTab getCurrentTab() {
    return currentTab;
  }

  protected static synchronized void setCurrentTab(DatalogTab aTab) {
    currentTab = aTab;
  }

  /**
   * Clears only when the given tab is still current, so hiding or removing one tab does not unset
   * a different tab that is now shown.
   */
  protected static synchronized void clearCurrentTab(DatalogTab theTab) {
    if (currentTab == theTab) {
      currentTab = null;
    }
  }
}
