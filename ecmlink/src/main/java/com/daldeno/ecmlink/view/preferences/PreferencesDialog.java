/*
 * Shows the application preferences as five tabs. Each tab is built over a model that is given the
 * dialog's trigger channel, so one trigger commits or flushes the buffered edits of all tabs
 * together. buildContent builds the tabs once and caches the panel. close first detaches the four
 * presentation models from their beans and then closes the dialog.
 */
package com.daldeno.ecmlink.view.preferences;

import com.daldeno.ecmlink.device.SerialPortManager;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.model.UnitsModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.uif.AbstractDialog;
import com.jgoodies.uif.util.Resizer;
import com.jgoodies.uifextras.laf.LafChoiceModel;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.help.HelpBroker;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class PreferencesDialog extends AbstractDialog {


  private final MainModel mainModel;

  private final int initialSelectedTabIndex;


  // tab indices for the initially selected tab
  public static final int SELECTED_INDEX_GENERAL = 0;
  /**
   * These match the order of the addTab calls in buildTabbedPane; the Look & Feel tab at index 4
   * has no constant.
   */
  public static final int SELECTED_INDEX_UNITS = 1;
  public static final int SELECTED_INDEX_FILENAME = 2;
  public static final int SELECTED_INDEX_PORTS = 3;

  private JButton helpButton;

  private PresentationModel generalViewModel;

  private PresentationModel portConfigModel;

  private PresentationModel filenameModel;

  private PresentationModel unitsModel;

  private static final String helpId = "preferences";

  public PreferencesDialog(Frame owner) {
    this(owner, SELECTED_INDEX_GENERAL);
  }

  public PreferencesDialog(Frame owner, int selIdx) {
    super(owner);
    // Later passed to JTabbedPane.setSelectedIndex, which accepts -1 to 4 here and throws
    // IndexOutOfBoundsException for any other value.
    initialSelectedTabIndex = selIdx;
    mainModel = MainModel.getInstance();
    setTitle("Application Preferences");

    // Help is optional: with no broker the help key binding is skipped, while buildContent still
    // creates the help button.
    HelpBroker helpBroker = mainModel.getHelpBroker();
    if(helpBroker != null) {
      helpBroker.enableHelpKey(getRootPane(), helpId, null);
    }
  }

  public void initPresentation() {
    buildContentPane();
  }

  /**
   * Dereferences all four models, so buildTabbedPane must have run first; three beans are cleared
   * and the units model is released, which detaches each model from its bean.
   */
  private void disconnectModels() {
    generalViewModel.setBean(null);
    filenameModel.setBean(null);
    unitsModel.release();
    portConfigModel.setBean(null);

    generalViewModel = null;
    portConfigModel = null;
    filenameModel = null;
    unitsModel = null;
    setDefaultButton(null);

  }

  @Override
  public void close() {
    disconnectModels();
    super.close();
  }

  protected void setResizable() {
    // Calls the inherited boolean setResizable so the user can resize the dialog.
    PreferencesDialog.this.setResizable(true);
  }

  JComponent contentPanel;

  protected JComponent buildContent() {
    // Builds the tabs and button bar on the first call only and returns the same panel on later
    // calls.
    if(contentPanel == null) {
      helpButton = DialogUtil.createDefaultHelpButton(helpId);
      JPanel panel = new JPanel(new BorderLayout());

      JComponent tabbedPane = buildTabbedPane();
      panel.add(tabbedPane, BorderLayout.CENTER);

      JComponent buttonBar = buildButtonBarWithOKCancelApplyAnd(helpButton);
      panel.add(buttonBar, BorderLayout.SOUTH);

      contentPanel = panel;
    }

    return contentPanel;
  }

  protected JTabbedPane buildTabbedPane() {
    SerialPortManager portManager = SerialPortManager.getInstance();

    // set up the LaF view
    SmallerLafChoiceView lafChoiceView = new SmallerLafChoiceView(new LafChoiceModel(getTriggerChannel()));

    generalViewModel = new PresentationModel(mainModel, getTriggerChannel());
    GeneralTabView pgeneralView = new GeneralTabView(generalViewModel);

    filenameModel = new PresentationModel(mainModel.getFilenameModel(), getTriggerChannel());
    FilenameView fView = new FilenameView(filenameModel);

    unitsModel = new PresentationModel(UnitsModel.getInstance(), getTriggerChannel());
    UnitsView unitsView = new UnitsView(unitsModel);

    portConfigModel = new PresentationModel(portManager,
        getTriggerChannel());
    PortConfigView pcView = new PortConfigView(portConfigModel);
    // Only the ports view gets its own default dialog border.
    pcView.setDefineBorder(true);

    String portPanelTitle = "Ports";

    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.addTab("General", pgeneralView.getPanel());
    tabbedPane.addTab("Units",unitsView.getPanel());
    tabbedPane.addTab("Filenames", fView.getPanel());
    tabbedPane.addTab(portPanelTitle, pcView.getPanel());
    tabbedPane.addTab("Look & Feel", lafChoiceView.getPanel());
    tabbedPane.setSelectedIndex(initialSelectedTabIndex);

    return tabbedPane;
  }

  protected void resizeHook(JComponent content) {
    // Sizes the content to a 4:3 aspect ratio.
    Resizer.FOUR2THREE.resizeDialogContent(content);
  }

}
