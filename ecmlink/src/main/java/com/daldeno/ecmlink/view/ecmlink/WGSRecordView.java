/*
 * Builds the Swing panel for boost control on the wastegate solenoid: option checkboxes, an
 * altitude field and two editable tables (absolute-pressure target and base duty cycle), all bound
 * to value models of a WGSRecordModel. The constructor registers a converter-preferences listener
 * that deregisterView removes again. That listener uses the target table adapter created in
 * initComponents, which buildPanel calls first. Altitude edits are buffered and only written to
 * the preference when Save is pressed. updateEnabledValue recomputes which controls are enabled
 * whenever the enable checkbox or the persisted MAP input settings change.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.converter.ConverterPrefs;
import com.daldeno.ecmlink.device.data.prefsedit.DataPreferencesAdapter;
import com.daldeno.ecmlink.device.records.ColorMapEntry;
import com.daldeno.ecmlink.gui.chart.TblBuilder;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.model.Number2NumberFilter;
import com.daldeno.ecmlink.util.model.Number2StringFilter;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.SetTableValuesAction;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.Trigger;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uifextras.util.ActionLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;

public class WGSRecordView extends AbstractRecordView {

  JCheckBox cbWGSEnable;
  JCheckBox cbWGSLockInFirst;
  JCheckBox cbWGSDisableErrCorr;
  JCheckBox cbUseSpeed;

  private JSpinner spnrZeroPnt;
  private JSpinner spnrFullPnt;
  private JLabel lblZeroPnt;
  private JLabel lblFullPnt;
  private JLabel lblZeroPntUnits;
  private JLabel lblFullPntUnits;

  /**
   * Link to the ECU I/O tab; updateEnabledValue rewrites its text and colour to show whether the
   * MAP input pin and sensor type are both set.
   */
  ActionLabel inputsTabActionLabel;

  private final WGSRecordModel model;
  private final SettingsTab parentTab;
  private final WGSTab parentSubTab;
  private WGSTargetTableAdapter wgsTargetTableAdapter;
  private TblBuilder targetTblBuilder;
  private WGSBaseTableAdapter wgsBaseTableAdapter;
  private TblBuilder baseTblBuilder;

  JTextField tfAltitude;
  JLabel lblAltitudeUnits;
  JButton btnAltitudeSet;

  /**
   * Chain behind tfAltitude: the converter preference "altitude" (default 0) is wrapped in a
   * buffer held back by altitudeTrigger. That buffer is wrapped in turn by a filter plug that
   * converts units, clamps and turns the value into text.
   */
  ValueModel rawAltitudeFeetModel;
  Trigger altitudeTrigger;
  BufferedValueModel bufferedAltitudeModel;
  ValueModelPlug filteredAltitudeModel;
  PreferenceChangeListener altitudeChangeListener;

  {
    // Runs as an instance initializer before the constructor body, so the listener already exists
    // when the constructor registers it; model and the adapter are read only when an event
    // arrives.
    rawAltitudeFeetModel = new DataPreferencesAdapter(DataPreferences.getConverterPreferences(), "altitude", new Float(0.0f));
    altitudeTrigger = new Trigger();
    bufferedAltitudeModel = new BufferedValueModel(rawAltitudeFeetModel, altitudeTrigger);
    filteredAltitudeModel = new ValueModelPlug(bufferedAltitudeModel, null);
    altitudeChangeListener = new PreferenceChangeListener() {
      public void preferenceChange(PreferenceChangeEvent evt) {
        // Only the altitude key is handled; every other converter preference change is ignored.
        if("altitude".equals(evt.getKey())) {
          // Flushing drops any unsaved text in the buffer and rereads the preference, so the field
          // shows the value just stored.
          triggerAltitudeFlush();
          // The altitude is reread from the preferences rather than taken from the event; once the
          // filter holds it, the target adapter's local value and the model plugs are reset.
          model.airPressureValueFilter.setAltitudeFt(ConverterPrefs.getAltitudeFeet(DataPreferences.getConverterPreferences()));
          wgsTargetTableAdapter.resetLocalValue();
          model.resetPlugs();
        }
      }
    };

  }

  /**
   * Two entries, at 0 and 100, both map to 0xFFFFFF, so every value between them gets the same
   * colour.
   */
  ColorMapEntry[] targetColorMap = new ColorMapEntry[] {
      new ColorMapEntry(0.0f, 0xFFFFFF),
      new ColorMapEntry(100.0f, 0xFFFFFF),
  };

  /**
   * Same single colour as targetColorMap, over the range 0 to 1.
   */
  ColorMapEntry[] baseColorMap = new ColorMapEntry[] {
      new ColorMapEntry(0.0f, 0xFFFFFF),
      new ColorMapEntry(1.0f, 0xFFFFFF),
  };

  /**
   * Feed installComponentEnabler: mainEnabledHolder gates the secondary option checkboxes,
   * mapEnabledHolder the MAP lock-point labels and spinners; both start false until
   * updateEnabledValue runs.
   */
  ValueHolder mapEnabledHolder = new ValueHolder(false);
  ValueHolder mainEnabledHolder = new ValueHolder(false);

  public WGSRecordView(WGSRecordModel recordModel, final SettingsTab parentTab, WGSTab parentSubTab) {
    this.model = recordModel;
    this.parentTab = parentTab;
    this.parentSubTab = parentSubTab;
    // Every constructed view keeps a listener on the shared converter preferences until
    // deregisterView is called, which WGSTab does when the tab is deregistered.
    DataPreferences.getConverterPreferences().addPreferenceChangeListener(altitudeChangeListener);
  }

  void deregisterView() {
    DataPreferences.getConverterPreferences().removePreferenceChangeListener(altitudeChangeListener);
  }

  /**
   * Creates components in dependency order: adapters before builders, builders before table setup,
   * and listeners attached before the first updateEnabledValue call.
   */
  private void initComponents() {
    cbWGSEnable = BasicComponentFactory.createCheckBox(model.mdlEnable, "Enable boost control");
    cbWGSEnable.setToolTipText("Enabled boost control logic on wastegate solenoid output");
    cbWGSLockInFirst = BasicComponentFactory.createCheckBox(model.mdlLockInFirst, "Use 1st gear only");
    cbWGSLockInFirst.setToolTipText("Locks operation in 1st gear; i.e., only the first row will be used");
    cbWGSDisableErrCorr = BasicComponentFactory.createCheckBox(model.mdlDisableErrCorr, "Disable error correction");
    cbWGSDisableErrCorr.setToolTipText("Disables error correction logic.  Uses base duty cycle values without modification.");
    cbUseSpeed = BasicComponentFactory.createCheckBox(model.mdlUseSpeed, "Use LatestSpeed for gear selection");
    cbUseSpeed.setToolTipText("Forces the ECU to use LatestSpeed for gear selection instead of gear ratio");

    // Each TblBuilder wraps one adapter, and the adapter then creates its table actions against
    // that builder; initTargetTable and initBaseTable need both in place.
    wgsTargetTableAdapter = new WGSTargetTableAdapter(model);
    wgsBaseTableAdapter = new WGSBaseTableAdapter(model);
    targetTblBuilder = new TblBuilder(wgsTargetTableAdapter);
    baseTblBuilder = new TblBuilder(wgsBaseTableAdapter);
    wgsTargetTableAdapter.createTableActions(targetTblBuilder);
    wgsBaseTableAdapter.createTableActions(baseTblBuilder);

    initTargetTable();
    initBaseTable();
    lblZeroPnt = new JLabel("Lock at 0% below:");
    lblZeroPntUnits = UnitsHelper.createJLabel("typeAirPressureFromPSIA");
    spnrZeroPnt = DialogUtil.createSpinnerTextField(model.mdlZeroPntPsia, "Manifold absolute pressure");
    lblFullPnt = new JLabel("And then 100% below:");
    lblFullPntUnits = UnitsHelper.createJLabel("typeAirPressureFromPSIA");
    spnrFullPnt = DialogUtil.createSpinnerTextField(model.mdlFullPntPsia, "Manifold absolute pressure");
    DialogUtil.installComponentEnabler(mainEnabledHolder, new Component[]{cbUseSpeed, cbWGSLockInFirst, cbWGSDisableErrCorr});
    DialogUtil.installComponentEnabler(mapEnabledHolder, new Component[]{lblZeroPnt, spnrZeroPnt, lblZeroPntUnits,
        lblFullPnt, spnrFullPnt, lblFullPntUnits});
    Action inputsTabAction = parentTab.createTabAction(ECUIOTab.class);
    inputsTabActionLabel = new ActionLabel(inputsTabAction);

    // Both listeners only recompute the enabled state: one reacts to the persisted MAP input pin
    // and sensor type, the other to toggling the enable checkbox.
    PropertyChangeListener persistedValuesListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        updateEnabledValue();
      }
    };
    ChangeListener changeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        updateEnabledValue();
      }
    };
    model.mdlPersistedMAPInputX.addValueChangeListener(persistedValuesListener);
    model.mdlPersistedMAPSelect.addValueChangeListener(persistedValuesListener);
    cbWGSEnable.addChangeListener(changeListener);
    // Called once directly so components start in the right state instead of the holders' false
    // default.
    updateEnabledValue();

    UnitsHelper.installFilter(filteredAltitudeModel, "typeDistanceFromFeet");
    // clamp the altitude range ahead of the units filter, then format as text
    filteredAltitudeModel.addObjectFilter(0, new Number2NumberFilter(-500.0f, 20000.0f));
    filteredAltitudeModel.addObjectFilter(new Number2StringFilter(0));
    // Typing reaches only the buffer; the preference changes when btnAltitudeSet commits the
    // trigger.
    tfAltitude = DialogUtil.createTextField(filteredAltitudeModel, "Current altitude for estimation of atmospheric pressure");
    lblAltitudeUnits = UnitsHelper.createJLabel("typeDistanceFromFeet");
    btnAltitudeSet = new JButton("Save altitude");
    btnAltitudeSet.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        triggerAltitudeCommit();
      }
    });
  }

  /**
   * A Trigger notifies its buffered model only when its value changes, so a TRUE already held is
   * first cleared to null. Two Save clicks in a row therefore give TRUE, null, TRUE and two
   * commits.
   */
  protected final void triggerAltitudeCommit() {
    if(Boolean.TRUE.equals(altitudeTrigger.getValue())) {
      altitudeTrigger.setValue(null); //leave valueModel in known state
    }
    altitudeTrigger.setValue(Boolean.TRUE);
  }

  /**
   * Mirror of triggerAltitudeCommit with FALSE, which makes the buffered model drop its pending
   * value; the null step again guarantees a change after an earlier flush.
   */
  protected final void triggerAltitudeFlush() {
    if(Boolean.FALSE.equals(altitudeTrigger.getValue())) {
      altitudeTrigger.setValue(null); //leave valueModel in known state
    }
    altitudeTrigger.setValue(Boolean.FALSE);
  }

  /**
   * Sets up the target pressure table: value-change actions, a renderer built from targetColorMap
   * and the model's volatile and persisted target lists, and a popup menu.
   */
  private void initTargetTable() {
    JTable dataTable = targetTblBuilder.getDataTable();
    targetTblBuilder.addDefaultValueChangeActions(dataTable, true);
    // The stock String renderer is fetched before being replaced so the new renderer can wrap it.
    TableCellRenderer defaultRenderer = dataTable.getDefaultRenderer(String.class);
    NumberStringCellRenderer renderer = new NumberStringCellRenderer(defaultRenderer,
        targetColorMap, model.volatileTargetPsiaList, model.persistedTargetPsiaList, WGSTargetTableAdapter.rpmStrList.getSize());
    dataTable.setDefaultRenderer(String.class, renderer);
    wgsTargetTableAdapter.addPopupAction(parentSubTab.getResetTabAction());
    wgsTargetTableAdapter.addPopupAction(parentSubTab.getSaveTabAction());
    wgsTargetTableAdapter.addPopupAction(null); // add a separator
    // Popup order ends up as reset tab, save tab, separator, set all cells to "0", then the
    // general set-values action.
    SetTableValuesAction zeroAction = new SetTableValuesAction(dataTable, "0");
    ECMLinkResources.configureAction(zeroAction, "zeroAllValues");
    wgsTargetTableAdapter.addPopupAction(zeroAction);
    SetTableValuesAction setValuesAction = new SetTableValuesAction(dataTable);
    ECMLinkResources.configureAction(setValuesAction, "setTableValues");
    wgsTargetTableAdapter.addPopupAction(setValuesAction);
    // The popup appears only once this listener is attached to the table.
    dataTable.addMouseListener(wgsTargetTableAdapter.getPopupListener());
  }

  /**
   * Same setup as initTargetTable for the base duty cycle table, using baseColorMap and the
   * model's volatile and persisted base duty cycle lists.
   */
  private void initBaseTable() {
    JTable dataTable = baseTblBuilder.getDataTable();
    baseTblBuilder.addDefaultValueChangeActions(dataTable, true);
    TableCellRenderer defaultRenderer = dataTable.getDefaultRenderer(String.class);
    NumberStringCellRenderer renderer = new NumberStringCellRenderer(defaultRenderer,
        baseColorMap, model.volatileBaseDCList, model.persistedBaseDCList, WGSTargetTableAdapter.rpmStrList.getSize());
    dataTable.setDefaultRenderer(String.class, renderer);
    wgsBaseTableAdapter.addPopupAction(parentSubTab.getResetTabAction());
    wgsBaseTableAdapter.addPopupAction(parentSubTab.getSaveTabAction());
    wgsBaseTableAdapter.addPopupAction(null); // add a separator
    SetTableValuesAction zeroAction = new SetTableValuesAction(dataTable, "0");
    ECMLinkResources.configureAction(zeroAction, "zeroAllValues");
    wgsBaseTableAdapter.addPopupAction(zeroAction);
    SetTableValuesAction setValuesAction = new SetTableValuesAction(dataTable);
    ECMLinkResources.configureAction(setValuesAction, "setTableValues");
    wgsBaseTableAdapter.addPopupAction(setValuesAction);
    dataTable.addMouseListener(wgsBaseTableAdapter.getPopupListener());
  }


  /**
   * A zero persisted MAP pin or sensor type counts as unset. Example: pin 3 with type 0 gives red
   * "Assign MAP sensor type…" and keeps the lock-point controls disabled even when boost control
   * is enabled. Pin 3 with type 2 and the box checked enables them and shows blue "Edit MAP input
   * pin & type…".
   */
  void updateEnabledValue() {
    boolean xPinSet = ((Number) model.mdlPersistedMAPInputX.getValue()).intValue() != 0;
    boolean typeSelected = ((Number) model.mdlPersistedMAPSelect.getValue()).intValue() != 0;
    boolean pinTypeSelected = xPinSet && typeSelected;
    // Lock-point controls need both the enable checkbox and a fully assigned MAP input; the other
    // options need only the checkbox.
    mapEnabledHolder.setValue(cbWGSEnable.isSelected() && pinTypeSelected);
    mainEnabledHolder.setValue(cbWGSEnable.isSelected());
    if(xPinSet && typeSelected) {
      inputsTabActionLabel.setForeground(Color.BLUE);
      inputsTabActionLabel.setText("Edit MAP input pin & type\u2026");
    } else {
      inputsTabActionLabel.setForeground(Color.RED);
      String wording = "";
      // Names whichever part is missing, or both when neither is set.
      if(!xPinSet && !typeSelected) {
        wording = "input pin & type";
      } else {
        if(!xPinSet) {
          wording = "input pin";
        } else {
          wording = "sensor type";
        }
      }
      inputsTabActionLabel.setText("Assign MAP " + wording + "\u2026");
    }
  }



  /**
   * Components are created here, on every call, before layout; rows start empty and each section
   * appends its own.
   */
  protected JComponent buildPanel() {
    initComponents();

    // Eight columns: an indent, then label, gap, field, gap, units, gap and a growing last column;
    // content starts at column 2, separators at column 1.
    java.util.List columns = new ArrayList();
    columns.add(DialogUtil.INDENT_COLSPEC);
    columns.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
    columns.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
    columns.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
    columns.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
    columns.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
    columns.add(DialogUtil.RELATED_GAP_COLSPEC);
    columns.add(DialogUtil.LEFT_PREF_GROW_COLSPEC);

    java.util.List rows = new ArrayList();
    FormLayout layout = DialogUtil.createFormLayout(columns, rows);
    PanelBuilder builder = new PanelBuilder(layout);
    builder.getPanel().setOpaque(false);
    CellConstraints cc = new CellConstraints();

    // Each section appends its row and trailing gap before adding, and nextLine(2) skips over
    // that gap row to the next content row.
    builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
    builder.setColumn(1);
    builder.addSeparator("\"Boost\" Target (based on absolute pressure)");
    builder.nextLine(2); builder.setColumn(2);
    builder.appendRow(DialogUtil.FILL_PREF_NOGROW_ROWSPEC); builder.appendRow(interCompGap);
    JScrollPane targetScrollPane = targetTblBuilder.getDataTableWithScrollPane();
    HandyJTable targetDataTable = targetTblBuilder.getDataTable();
    targetDataTable.setScrollPane(targetScrollPane);
    targetDataTable.setUsePreferredSizeAsScrollSize(true);
    targetScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    // Spans from column 2 through column 8, since getColumnCount() - 1 is 7.
    builder.add(targetScrollPane, cc.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interSectGap);
    // Label, field, units and button land in columns 2, 4, 6 and 8, stepping over the gap columns.
    builder.addLabel("Altitude:");
    builder.nextColumn(2);
    builder.add(tfAltitude);
    builder.nextColumn(2);
    builder.add(lblAltitudeUnits);
    builder.nextColumn(2);
    builder.add(btnAltitudeSet);

    builder.nextLine(2); builder.setColumn(2);
    builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
    builder.setColumn(1);
    builder.addSeparator("Base Duty Cycle");
    builder.nextLine(2); builder.setColumn(2);
    builder.appendRow(DialogUtil.FILL_PREF_NOGROW_ROWSPEC); builder.appendRow(interSectGap);
    JScrollPane baseScrollPane = baseTblBuilder.getDataTableWithScrollPane();
    HandyJTable baseDataTable = baseTblBuilder.getDataTable();
    baseDataTable.setScrollPane(baseScrollPane);
    baseDataTable.setUsePreferredSizeAsScrollSize(true);
    baseScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    // Spans columns 2 to 8 like the target table.
    builder.add(baseScrollPane, cc.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));

    builder.nextLine(2); builder.setColumn(2);
    builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
    builder.setColumn(1);
    builder.addSeparator("Options");
    builder.nextLine(2); builder.setColumn(2);
    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    // Checkboxes span columns 2 to 4, sharing the label and field columns.
    builder.add(cbWGSEnable, cc.xyw(builder.getColumn(), builder.getRow(), 3));
    builder.nextLine(2); builder.setColumn(2);
    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    builder.add(cbWGSLockInFirst, cc.xyw(builder.getColumn(), builder.getRow(), 3));
    // Moves from column 2 to 6, so cbUseSpeed spans columns 6 to 8 on the same row as
    // cbWGSLockInFirst.
    builder.nextColumn(4);
    builder.add(cbUseSpeed, cc.xyw(builder.getColumn(), builder.getRow(), 3));
    builder.nextLine(2); builder.setColumn(2);
    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    builder.add(cbWGSDisableErrCorr, cc.xyw(builder.getColumn(), builder.getRow(), 3));

    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    builder.add(inputsTabActionLabel);
    builder.nextLine(2); builder.setColumn(2);
    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    // Lock-point rows reuse the label, value, units layout of the altitude row.
    builder.add(lblZeroPnt);
    builder.nextColumn(2);
    builder.add(spnrZeroPnt);
    builder.nextColumn(2);
    builder.add(lblZeroPntUnits);
    builder.nextLine(2); builder.setColumn(2);
    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    builder.add(lblFullPnt);
    builder.nextColumn(2);
    builder.add(spnrFullPnt);
    builder.nextColumn(2);
    builder.add(lblFullPntUnits);

    builder.nextColumn(2);

    return builder.getPanel();
  }
}
