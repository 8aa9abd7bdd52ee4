package com.daldeno.ecmlink.control;

import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.data.DatalogFile;
import com.daldeno.ecmlink.device.data.DatasetManager;
import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.TrackedTabPanel;
import com.daldeno.ecmlink.view.main.CapturedValuesDialog;
import com.daldeno.ecmlink.view.main.DatalogTab;
import com.daldeno.ecmlink.view.main.MainAboutToolPanel;
import com.daldeno.ecmlink.view.main.MainResources;
import com.daldeno.ecmlink.view.preferences.PreferencesDialog;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.uif.AbstractDialog;
import com.jgoodies.uif.action.ActionManager;
import com.jgoodies.uif.action.ToggleAction;
import com.jgoodies.uif.application.Application;
import com.jgoodies.uif.lazy.Preparable;
import com.jgoodies.uifextras.convenience.DefaultAboutDialog;
import com.jgoodies.uifextras.convenience.DefaultAboutToolPanel;

import foxtrot.Task;
import foxtrot.Worker;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Provides controller services for opening and loading files,
 * viewing/editing preferences, displaying dialogs, and toggling the tabs.
 */
public class MainActions
{
  // Constants ****************************************************************

  // ACTION IDS ---------------------------------------

  // File Menu
  public static final String OPEN_FILE_ID = "openFile";
  public static final String EXPORT_FILE_ID = "exportFile";
  public static final String SAVE_FILE_ID = "saveFile";
  public static final String SAVE_FILE_AS_ID = "saveFileAs";
  public static final String CLOSE_FILE_ID = "closeFile";
  public static final String EXIT_APP_ID = "exitApp";

  // Edit Menu
  public static final String CLIP_SELECTION_ID = "clipSelection";
  public static final String SELECT_ALL_ID = "selectAll";
  public static final String SELECT_NONE_ID = "selectNone";
  public static final String FIND_ID = "find";
  public static final String FIND_NEXT_ID = "findNext";
  public static final String OPEN_PREFERENCES_ID = "openPreferences";
  public static final String OPEN_FILENAME_PREFERENCES_ID = "openFilenamePreferences";
  public static final String OPEN_UNITS_PREFERENCES_ID = "openUnitsPreferences";
  public static final String EDIT_DISPLAY_VALUES_ID = "displayValues";
  public static final String EDIT_CAPTURED_VALUES_ID = "capturedValues";

  // View Menu
  public static final String SHOW_MAIN_DEVICE_TAB_ID = "showMainDeviceTab";
  public static final String SHOW_AUX_DEVICE_TAB_ID = "showAuxDeviceTab";

  // Help Menu
  public static final String OPEN_HELP_CONTENTS_ID = "openHelpContents";
  public static final String OPEN_ABOUT_DIALOG_ID = "openAboutDialog";

  // Toolbar buttons
  public static final String START_CAPTURE_ID = "startCapture";
  public static final String STOP_CAPTURE_ID = "stopCapture";
  public static final String START_STREAM_ID = "startStream";
  public static final String STOP_STREAM_ID = "stopStream";
  public static final String SHOW_LIVE_DATALOG_TAB_ID = "showLiveDatalogTab";
  public static final String SHOW_TOOLBAR_ID = "showToolbar";

  // Tab-only actions
  public static final String PREV_TAB_ID = "prevTab";
  public static final String NEXT_TAB_ID = "nextTab";
  public static final String CLOSE_TAB_ID = "closeTab";


  // MEMBERS ******************************************************************

  protected MainModel mainModel;

  /**
   * Warnings from failed tasks go to this logger along with the stack trace.
   */
  private static final Logger logger = Logger.getLogger(MainActions.class.getName());


  // Currently-registered action hooks.

  Hashtable actionHooks = new Hashtable();
  /**
   * Holds the tooltip an action id had before a hook replaced it, so uninstallActionHook can put
   * it back.
   */
  Hashtable actionHooksRestoreText = new Hashtable();


  // Action hook convenience method.

  public static Action getAction(String _actionId)
  {
    return ActionManager.get(_actionId);
  }


  // CONSTRUCTORS *************************************************************

  public MainActions()
  {
    mainModel = MainModel.getInstance();
    mainModel.getTabPanelSelectionModel().addChangeListener(tabSelectionListener);

    // Listen for streaming status to update the UI action states
    DatasetManager.getInstance().addPropertyChangeListener("streaming", streamListener);

    registerActions();
  }


  // Exposed for the EagerInitializer

  public Preparable createInitializer()
  {
    return new EagerInitializer(this);
  }


  // Preferences API **********************************************************

  String openDirectoryPropName = "lastAccessDirectory";

  /** Returns the previous directory name. */
  public String setOpenDirectoryPropName(String _openDirectoryPropName)
  {
    String prevName = openDirectoryPropName;
    openDirectoryPropName = _openDirectoryPropName;
    return prevName;
  }


  // Action Hook Management API ***********************************************

  /** Connects the first argument action id to the given action. */
  public void installActionHook(String _actionId,
                                Action _installerAction,
                                String _description)
  {
    // A null hook is ignored, leaving the existing hook, enabled state and tooltip as they were.
    if (_installerAction == null)
    {
      return;
    }

    actionHooks.put(_actionId, _installerAction);

    // The id must already be registered, because the action fetched here is dereferenced without a
    // null check.
    Action action = getAction(_actionId);
    action.setEnabled(true);
    Object s = action.getValue(Action.SHORT_DESCRIPTION);
    // When the action has no tooltip nothing is saved, and uninstalling later sets the tooltip to
    // an empty string.
    if (s != null)
    {
      actionHooksRestoreText.put(_actionId, s);
    }
    action.putValue(Action.SHORT_DESCRIPTION, (_description == null) ? "" : _description);
  }

  public void installActionHook(String _actionId, Action _installerAction)
  {
    // The hook's own tooltip wins; only a null or blank one falls back to the registered action's
    // tooltip.
    String desc = (String) _installerAction.getValue(Action.SHORT_DESCRIPTION);
    if ((desc == null) || (desc.trim().length() == 0))
    {
      Action existingAction = getAction(_actionId);
      if (existingAction != null)
      {
        desc = (String) existingAction.getValue(Action.SHORT_DESCRIPTION);
      }
    }

    installActionHook(_actionId, _installerAction, (desc == null) ? "" : desc);
  }

  /** Disconnects any of the non-default actions for the given action id. */
  public void uninstallActionHook(String _actionId)
  {
    // Only ids that actually had a hook get disabled and restored, so calling this for an unhooked
    // id does nothing.
    Object o = actionHooks.remove(_actionId);
    if (o != null)
    {
      Action action = getAction(_actionId);
      // Hooked ids are disabled on removal whatever their registered state was, so an id
      // registered as enabled stays off afterwards.
      action.setEnabled(false);
      o = actionHooksRestoreText.remove(_actionId);
      action.putValue(Action.SHORT_DESCRIPTION, (o == null) ? "" : o.toString());
    }
  }


  // Public Task runner *******************************************************

  /**
   * Handle a Task by disabling input on the given Component, and either run
   * it on the host side or by deferring it to a background Worker.
   *
   * @param _task the Task to run
   * @param _runInBackground if true then run on background, otherwise on host
   * @param _blockingComp the Component upon which to block input
   */
  public static void handleTask(Task _task,
                                boolean _runInBackground,
                                Component _blockingComp)
  {
    // Input stays blocked for the whole task, and the finally block always re-enables it, even
    // when the task throws.
    DialogUtil.disableAllInput(_blockingComp);
    try
    {
      if (_runInBackground)
      {
        // Worker.post blocks the calling thread until the task finishes while events keep being
        // pumped, so exceptions still reach the catch below.
        Worker.post(_task);
      }
      else
      {
        _task.run();
      }
    }
    catch (Exception e)
    {
      // These runtime types get a fixed numbered message instead of their raw text, which is
      // usually empty or cryptic for them.
      if (e instanceof ClassCastException)
      {
        logger.log(Level.WARNING, "Unexpected exception", e);
        JOptionPane.showMessageDialog(_blockingComp, "An unexpected error occurred: 100");
      }
      else
      if (e instanceof NullPointerException)
      {
        logger.log(Level.WARNING, "Unexpected exception", e);
        JOptionPane.showMessageDialog(_blockingComp, "An unexpected error occurred: 101");
      }
      else
      if (e instanceof IndexOutOfBoundsException)
      {
        logger.log(Level.WARNING, "Unexpected exception", e);
        JOptionPane.showMessageDialog(_blockingComp, "An unexpected error occurred: 102");
      }
      else
      if (e instanceof EOFException)
      {
        logger.log(Level.WARNING, "Unexpected exception", e);
        JOptionPane.showMessageDialog(_blockingComp, "An unexpected end of file was reached.");
      }
      else
      {
        // Any other exception shows its localized message to the user; a null message gives an
        // empty dialog.
        logger.log(Level.WARNING, "Action raised exception", e);
        JOptionPane.showMessageDialog(_blockingComp, e.getLocalizedMessage());
      }
    }
    finally
    {
      DialogUtil.reenableAllInput(_blockingComp);
    }
  }

  /**
   * Handle a Task by disabling input on the glass pane of the main frame,
   * and either run it on the host side or by deferring it to a background
   * Worker.
   *
   * @param _task the Task to run
   * @param _runInBackground if true then run on background, otherwise on host
   */
  public static void handleMainFrameTask(Task _task,
                                         boolean _runInBackground)
  {
    handleTask(_task,
                 _runInBackground,
                 MainModel.getDefaultParentFrame().getGlassPane());
  }


  // File open/save services **************************************************

  /** Chooser handed out by getSharedChooser. */
  JFileChooser chooser = null;


  /**
   * Create a JFileChooser set up for loading ECMLink files.  The local
   * reference is set to null once this method hands the chooser out, so
   * each call builds a new one starting in the given directory.
   */
  public JFileChooser getSharedChooser(String _initialDirectory)
  {
    // The field is cleared below every time, so this branch runs on every call and each caller
    // gets its own chooser.
    if (chooser == null)
    {
      chooser = new JFileChooser(_initialDirectory);
      // The accept-all filter is added before the supported ones so it comes first in the filter
      // list.
      chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());
      FileFilter filters[] = FilenameModel.getSupportedFileFilters();
      for (int ii=0; ii<filters.length; ii++)
      {
        chooser.addChoosableFileFilter(filters[ii]);
      }
      chooser.setDialogTitle("Load ECMLink File");
      chooser.setMultiSelectionEnabled(true);
      // Clears any preselected file so the dialog opens with no file chosen in the starting
      // directory.
      chooser.setSelectedFile(null);
    }
    JFileChooser jfc = chooser;
    chooser = null;
    return jfc;
  }


  // Action Handling **********************************************************

  /**
   * Recall the last accessed directory, create a JFileChooser with that
   * directory and a suitable file filter and then show an open dialog.
   */
  protected void doOpenFile()
  {
    // The chooser starts in the directory where a file was last recognized; see openFiles.
    JFileChooser chooser = getSharedChooser(mainModel.getFilenameModel().getLastAccessDirectory());
    if (chooser.showOpenDialog(MainModel.getDefaultParentFrame()) == JFileChooser.APPROVE_OPTION)
    {
      openFiles(chooser.getSelectedFiles(), false);
    }
  }


  /**
   * Data-driven approach to opening supported files.
   *
   * @param _files the File array to open
   * @param _isAutoOpen whether the files are being opened automatically
   */
  public void openFiles(File[] _files, boolean _isAutoOpen)
  {
    FilenameModel filenameModel = mainModel.getFilenameModel();
    StringBuffer urs = new StringBuffer();  // unrecognized files

    for (int ii=0; ii<_files.length; ii++)
    {
      File file = _files[ii];
      // Matching ignores case and surrounding spaces, so "Run.ELG" counts as a datalog.
      String f = file.getName().trim().toLowerCase();
      boolean recognized = false;

      // The check is only a suffix test without a dot, so any name ending in "elg" is treated as a
      // datalog.
      if (f.endsWith("elg"))
      {
        // Datalogs load on the calling thread, one at a time, each blocking the main frame until
        // its tab is added.
        handleMainFrameTask(new OpenDatalogTask(file), false);
        recognized = true;
      }
      else
      if (mainModel.getDeviceUIController().openFile(file))
      {
        // Recognized and handled by the device UI controller.
        recognized = true;
      }
      else
      {
        // Collect the name for the unrecognized files message.
        if (urs.length() > 0) {urs.append(", ");}
        urs.append(file.getName());
      }

      if (recognized)
      {
        // Auto-opened files update the last directory only when the preference allows it; files
        // chosen by the user always do.
        if (!_isAutoOpen ||
            filenameModel.getRememberLastAutoOpen())
        {
          filenameModel.setLastAccessDirectory(file.getParent());
        }
      }
    }

    if (urs.length() > 0)
    {
      // The list is cut at 40 characters, which can split a name, and an ellipsis is added; a
      // 55-character list shows its first 40 characters followed by "...".
      if (urs.length() > 40)
      {
        urs.setLength(40);
        urs.append("...");
      }
      MainModel.showInfoMessage("Unrecognized: " + urs.toString());
    }
  }


  /**
   * Use the PreferencesDialog to open up the preferences.
   */
  protected void doOpenPreferencesDialog()
  {
    PreferencesDialog dlg = new PreferencesDialog(
                                  Application.getDefaultParentFrame());
    dlg.open();
  }

  protected void doOpenFilenamePreferencesDialog()
  {
    // Opens the preferences dialog with index 2 passed to its constructor, as used for the
    // filename preferences entry.
    PreferencesDialog dlg = new PreferencesDialog(
                                  Application.getDefaultParentFrame(), 2);
    dlg.open();
  }

  protected void doOpenUnitsPreferencesDialog()
  {
    // Opens the preferences dialog with index 1 passed to its constructor, as used for the units
    // preferences entry.
    PreferencesDialog dlg = new PreferencesDialog(
                                  Application.getDefaultParentFrame(), 1);
    dlg.open();
  }

  protected void doEditCapturedValues() throws Exception
  {
    DatasetManager dsMgr = DatasetManager.getInstance();
    // Refused while streaming; the stream listener also disables this action for the same state.
    if (dsMgr.isStreaming())
    {
      String msg = "Can't edit captured values while streaming data.";
      JOptionPane.showMessageDialog(MainModel.getDefaultParentFrame(),
                                    msg);
      return;
    }

    ((AbstractDialog)Worker.post(new Task()
    {
      public Object run() throws Exception
      {
        return new CapturedValuesDialog(Application.getDefaultParentFrame());
      }
    })).open();
  }


  /**
   * Create and open up the About dialog.
   */
  protected void doOpenAboutDialog()
  {
    DefaultAboutDialog dlg = buildAboutDialog();
    dlg.open();
  }


  /** Build and initialize a default About Dialog. */
  protected DefaultAboutDialog buildAboutDialog()
  {
    // The tool panel is built before the dialog is made around it.
    DefaultAboutToolPanel toolPanel = new MainAboutToolPanel(mainModel);
    toolPanel.build();
    return new DefaultAboutDialog(MainModel.getDefaultParentFrame(),
                                  toolPanel)
                  {
                    // Animation in the tool panel is stopped before closing so it does not keep
                    // running after the dialog is gone.
                    public void close()
                    {
                      ((MainAboutToolPanel)toolTab).stopAnimation();
                      super.close();
                    }
                    protected void setResizable()
                    {
                      setResizable(true);
                    }
                  };
  }


  /**
   * The respondent for unknown action ids.
   *
   * @param _actionId the id of the action that wasn't handled
   */
  protected void doUnknown(String _actionId)
  {
    // Shows the class name and the id, for ids the dispatcher does not handle.
    MainModel.showInfoMessage(getClass().getName() + "." + _actionId);
  }


  protected void doStartStream() throws IOException, DeviceException
  {
    DatasetManager dsMgr = DatasetManager.getInstance();
    // A second start while streaming is logged and ignored, so repeated clicks do nothing.
    if (dsMgr.isStreaming())
    {
      logger.warning("Start stream attempted while data was already streaming from device");
      return;
    }
   
    // Issue the TOC requests
    dsMgr.getLiveMainTOC();
    dsMgr.getLiveAuxTOC();

    // Once each TOC has been returned, set up the live tab.
    mainModel.setLiveDatalogTabShown(true);

    // Initiate the data streaming only once both TOCs have been returned
    dsMgr.setStreaming(true);
  }

  protected void doStopStream() throws IOException, DeviceException
  {
    DatasetManager.getInstance().setStreaming(false);
  }

  protected void doStopCapture() throws IOException, DeviceException
  {
    // Stopping always happens in the finally block, even when creating the fallback datalog
    // throws.
    try
    {
      // If the capture has no live datalog yet, a new auto file is set up first so the capture
      // still ends up in a file.
      if (DatasetManager.getInstance().getLiveDataset().getLiveDatalog() == null)
      {
        establishNewStreamFile(createAndTestNewAutoDatalogFile());
      }
    }
    finally
    {
      doStopStream();
    }
  }

  protected void doStartCapture() throws IOException, DeviceException
  {
    DatasetManager dsMgr = DatasetManager.getInstance();
    if (dsMgr.isStreaming())
    {
      logger.warning("Start capture attempted while data was already streaming from device");
      return;
    }
   
    // Create the auto datalog file
    File file = createAndTestNewAutoDatalogFile();

    dsMgr.resetLiveDataset();
    establishNewStreamFile(file);
    mainModel.setLiveDatalogTabShown(true);

    // Initiate the data streaming; close the file stream if that fails.
    boolean startedStreaming = false;
    // The flag is set only after setStreaming returns, so the finally block closes the file stream
    // only when starting failed.
    try
    {
      dsMgr.setStreaming(true);
      startedStreaming = true;
    }
    finally
    {
      if (!startedStreaming)
      {
        dsMgr.getLiveDataset().closeFileStream();
      }
    }
  }


  private void establishNewStreamFile(File _file) throws IOException
  {
    DatalogTab liveTab = DatalogTab.getOrCreateLiveTab();
    // The new datalog becomes the live tab's last-saved file, so later saves go to this auto file.
    DatalogFile datalog = liveTab.createDatalogFile(_file);
    liveTab.setLastSavedDatalog(datalog);

    // Write the initial file contents.
    datalog.writeToFile(null);
  }


  /**
   * Generate a new auto datalog file name, checking that the file can be
   * created, then removing the test file again.
   * @return File object
   * @throws IOException if there are problems
   */
  private File createAndTestNewAutoDatalogFile() throws IOException
  {
    File file = MainModel.getInstance().getFilenameModel()
                         .createNewAutoDatalogFile(true, "elg");

    try
    {
      // Creating and closing an empty stream proves the path is writable; FileNotFoundException
      // covers a missing directory or no permission.
      FileOutputStream fos = new FileOutputStream(file);
      fos.close();
    }
    catch (FileNotFoundException e)
    {
      throw new IOException("Failed to create new file: " + e.getLocalizedMessage());
    }

    try
    {
      // The test file is removed again and failure to delete is ignored; the caller only needs the
      // path.
      file.delete();
    }
    catch (Exception e)
    {
      // Ignore
    }

    return file;
  }

  // Helper code **************************************************************

  /**
   * Adds the given TrackedTabPanel to the main model's tabs.
   */
  private void addNewTab(TrackedTabPanel _trackedTab)
  {
    // The tab is added with true passed as the second argument.
    mainModel.addTab(_trackedTab, true);
  }


  // Registration *************************************************************

  void registerActions()
  {
    registerEnabled(OPEN_FILE_ID);
    registerDisabled(EXPORT_FILE_ID);
    registerDisabled(SAVE_FILE_ID);
    registerDisabled(SAVE_FILE_AS_ID);
    registerDisabled(CLOSE_FILE_ID);
    registerEnabled(EXIT_APP_ID);

    registerDisabled(CLIP_SELECTION_ID);
    registerDisabled(SELECT_ALL_ID);
    registerDisabled(SELECT_NONE_ID);
    registerDisabled(FIND_ID);
    registerDisabled(FIND_NEXT_ID);
    registerEnabled(OPEN_PREFERENCES_ID);
    registerEnabled(OPEN_FILENAME_PREFERENCES_ID);
    registerEnabled(OPEN_UNITS_PREFERENCES_ID);
    registerDisabled(EDIT_DISPLAY_VALUES_ID);
    registerEnabled(EDIT_CAPTURED_VALUES_ID);

    // Main toolbar actions
    registerEnabled(START_CAPTURE_ID, true);
    registerEnabled(STOP_CAPTURE_ID, true);
    registerEnabled(START_STREAM_ID, true);
    registerEnabled(STOP_STREAM_ID, true);
    registerEnabled(OPEN_HELP_CONTENTS_ID);

    // Tab toggles in the View menu
    ActionManager.register(SHOW_MAIN_DEVICE_TAB_ID,
                    ToggleAction.createCheck(
                    new PropertyAdapter(mainModel, "mainDeviceTabShown", true)));
    ActionManager.register(SHOW_AUX_DEVICE_TAB_ID,
                    ToggleAction.createCheck(
                    new PropertyAdapter(mainModel, "auxDeviceTabShown", true)));
    ActionManager.register(SHOW_LIVE_DATALOG_TAB_ID,
                    ToggleAction.createCheck(
                    new PropertyAdapter(mainModel, "liveDatalogTabShown", true)));

    // Main toolbar toggle to hide/show the toolbar.
    ActionManager.register(SHOW_TOOLBAR_ID,
                    ToggleAction.createCheck(
                    new PropertyAdapter(mainModel, "showToolbar", true)));

    registerEnabled(OPEN_ABOUT_DIALOG_ID);

    // Programmatic tab-only actions
    registerDisabled(PREV_TAB_ID);
    registerDisabled(NEXT_TAB_ID);
    registerDisabled(CLOSE_TAB_ID);
  }

  /**
   * Creates the instance of DispatchingAction that is registered by
   * the given id and assigned to be enabled when inserted into the
   * ActionManager.
   */
  Action registerEnabled(String _actionId)
  {
    return register(_actionId, true /*enabled*/, false /*runInBackground*/);
  }

  /**
   * Creates the instance of DispatchingAction that is registered by
   * the given id and assigned to be not enabled when inserted into the
   * ActionManager.
   */
  Action registerDisabled(String _actionId)
  {
    return register(_actionId, false /*enabled*/, false /*runInBackground*/);
  }

  /**
   * Creates the instance of DispatchingAction that is registered by
   * the given id and assigned to be enabled when inserted into the
   * ActionManager.
   */
  Action registerEnabled(String _actionId, boolean _runInBackground)
  {
    return register(_actionId, true /*enabled*/, _runInBackground);
  }

  /**
   * Creates the instance of DispatchingAction that is registered by
   * the given id and assigned to be not enabled when inserted into the
   * ActionManager.
   */
  Action registerDisabled(String _actionId, boolean _runInBackground)
  {
    return register(_actionId, false /*enabled*/, _runInBackground);
  }

  /**
   * Creates the DispatchingAction that is registered by the given id, and
   * assigned a block/wait disposition.
   */
  Action register(String _actionId, boolean _enabled, boolean _runInBackground)
  {
    // Labels, icons and tooltips for the id come from the action bundle, and the Action returned
    // by the manager is the one enabled here.
    Action action = ActionManager.register(_actionId,
                          new DispatchingAction(_actionId, _runInBackground),
                          MainResources.getActionBundle());
    action.setEnabled(_enabled);
    return action;
  }


  /**
   * Route action events: an installed action hook for the id takes
   * precedence, otherwise the default handler for the id is invoked.
   *
   * @param _actionId the unique case-sensitive identifier
   * @param _actionEvent the ActionEvent just fired
   */
  void dispatchActionEvent(String _actionId,
                           ActionEvent _actionEvent) throws Exception
  {
    // An installed hook takes the event completely, and the default handler for that id is
    // skipped.
    Action action = (Action) actionHooks.get(_actionId);
    if (action != null)
    {
      action.actionPerformed(_actionEvent);
      return;
    }

    if (_actionId.equals(OPEN_FILE_ID))
    {
      doOpenFile();
    }
    else
    if (_actionId.equals(START_STREAM_ID))
    {
      doStartStream();
    }
    else
    if (_actionId.equals(STOP_STREAM_ID))
    {
      doStopStream();
    }
    else
    if (_actionId.equals(START_CAPTURE_ID))
    {
      doStartCapture();
    }
    else
    if (_actionId.equals(STOP_CAPTURE_ID))
    {
      doStopCapture();
    }
    else
    if (_actionId.equals(OPEN_PREFERENCES_ID))
    {
      doOpenPreferencesDialog();
    }
    else
    if (_actionId.equals(OPEN_FILENAME_PREFERENCES_ID))
    {
      doOpenFilenamePreferencesDialog();
    }
    else
    if (_actionId.equals(OPEN_UNITS_PREFERENCES_ID))
    {
      doOpenUnitsPreferencesDialog();
    }
    else
    if (_actionId.equals(EDIT_CAPTURED_VALUES_ID))
    {
      doEditCapturedValues();
    }
    else
    if (_actionId.equals(EXIT_APP_ID))
    {
      mainModel.aboutToExitApplication();
    }
    else
    if (_actionId.equals(OPEN_ABOUT_DIALOG_ID))
    {
      doOpenAboutDialog();
    }
    else
    if (_actionId.equals(OPEN_HELP_CONTENTS_ID))
    {
      // Nothing to do by default.
    }
    else
    if (_actionId.equals(PREV_TAB_ID))
    {
      mainModel.advanceTabSelection(false);
    }
    else
    if (_actionId.equals(NEXT_TAB_ID))
    {
      mainModel.advanceTabSelection(true);
    }
    else
    if (_actionId.equals(CLOSE_TAB_ID))
    {
      mainModel.closeCurrentTab();
    }
    else
    {
      doUnknown(_actionId);
    }
  }


  // Inner Classes ************************************************************

  /**
   * An action that hands its id to dispatchActionEvent, either on the
   * current thread or in the background.
   */
  private final class DispatchingAction extends AbstractAction
  {
    /**
     * Not final, because the stream listener changes the id when the button changes between start
     * and stop.
     */
    private String id;
    private final boolean background;

    private DispatchingAction(String _id, boolean _runInBackground)
    {
      id = _id;
      background = _runInBackground;
    }

    /** Used to update the state after registration. */
    public void setId(String _id)
    {
      id = _id;
    }

    /** Run the dispatch task, in the background if so registered. */
    public void actionPerformed(final ActionEvent _actionEvent)
    {
      // The id is read when the event fires, so a button changed by setId dispatches to its
      // current start or stop handler.
      BackgroundTask task = new BackgroundTask(id, _actionEvent);
      handleMainFrameTask(task, background);
    }

    public class BackgroundTask extends Task
    {
      final String id;
      final ActionEvent event;

      BackgroundTask(String _id, ActionEvent _event)
      {
        id = _id;
        event = _event;
      }
      public Object run() throws Exception
      {
        dispatchActionEvent(id, event);
        return null;
      }
    }
  }


  // Task *********************************************************************

  /**
   * Loads a datalog file and opens it in a new tab.
   */
  class OpenDatalogTask extends Task
  {
    final File file;
    public OpenDatalogTask(File _file)
    {
      file = _file;
    }

    public Object run() throws Exception
    {
      DatalogFile datalogFile = DatalogFile.load(file);
      // The return value of this call is not used.
      mainModel.getFilenameModel();
      DatalogTab tab = new DatalogTab(datalogFile);
      addNewTab(tab);
      return null;
    }
  }


  // Preparable ***************************************************************

  /**
   * The EagerInitializer is a Preparable that instantiates several
   * resources while the application is being built.
   */
  static class EagerInitializer implements Preparable
  {
    private final MainModel mainModel;
    private final MainActions mainActions;

    EagerInitializer(MainActions _mainActions)
    {
      mainActions = _mainActions;
      mainModel = _mainActions.mainModel;
    }

    public void prepare()
    {
      try
      {
        // A help setup failure is only printed, so the remaining preparation still runs.
        mainModel.getHelpBroker().initPresentation();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      (new PreferencesDialog(Application.getDefaultParentFrame())).initPresentation();

      // The dialog is built here and then dropped; only the building work is done ahead of time.
      mainActions.buildAboutDialog();
    }
  }


  // Listener for the 'streaming' property from DatasetManager ************

  PropertyChangeListener streamListener = new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent _propertyChangeEvent)
      {
        // Holds the new value of the property, meaning true once streaming has just started.
        boolean wasAlreadyStreaming = ((Boolean)_propertyChangeEvent.getNewValue()).booleanValue();

        String actionId = START_STREAM_ID; // The id the stream button takes for the new state
        String captureActionId = START_CAPTURE_ID; // The id the capture button takes for the new state

        if (wasAlreadyStreaming)
        {
          actionId = STOP_STREAM_ID;
          captureActionId = STOP_CAPTURE_ID;
        }

        // Both buttons keep the start ids in the ActionManager; they are relabeled and given new
        // dispatch ids instead of being swapped for other actions.
        Action streamAction = getAction(START_STREAM_ID);
        Action captureAction = getAction(START_CAPTURE_ID);

        MainResources.configureAction(streamAction, actionId);
        MainResources.configureAction(captureAction, captureActionId);
        ((MainActions.DispatchingAction)streamAction).setId(actionId);
        ((MainActions.DispatchingAction)captureAction).setId(captureActionId);

        Action captureValuesAction = getAction(EDIT_CAPTURED_VALUES_ID);
        captureValuesAction.setEnabled(!wasAlreadyStreaming);
      }
    };


  // Maintained Tab Listeners *************************************************

  ChangeListener tabSelectionListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent _changeEvent)
      {
        int selIndex = mainModel.getTabPanelSelectionModel().getSelectedIndex();
        // An index of -1 means no tab is selected, so there is nothing to close.
        boolean selValid = (selIndex != -1);
        Action act = getAction(CLOSE_TAB_ID);
        act.setEnabled(selValid);

        // Prev and next are enabled only with two or more tabs, since with one tab there is
        // nowhere to move.
        boolean multiTab = (mainModel.getMainView().getTabbedPane().getTabCount() > 1);
        act = getAction(PREV_TAB_ID);
        act.setEnabled(multiTab);
        act = getAction(NEXT_TAB_ID);
        act.setEnabled(multiTab);
      }
    };


  // Action that closes the current tab.

  public static final Action CLOSE_TAB_ACTION = new AbstractAction()
    {
      public void actionPerformed(ActionEvent _actionEvent)
      {
        MainModel.getInstance().closeCurrentTab();
      }
    };

}
