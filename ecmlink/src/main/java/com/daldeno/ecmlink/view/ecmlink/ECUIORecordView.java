/*
 * Shows and edits how the ECU's input pins map to sensor aliases, along with ECMLink function pin
 * choices and the factory-code input lock checkboxes. The constructor builds four parallel list
 * models with one row per alias candidate, then fills them from the stored assignments. The table
 * edits these lists, and list listeners keep the description column and the Save/Reset buttons in
 * step. Save and Reset move data between the lists and DataManager. On the ECMLink functions side,
 * value-change listeners copy MAP scale and offset between the user-facing spinner fields and the
 * raw values in the record model, in both directions. buildPanel must run initComponents before
 * any layout method reads the components.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceMap;
import com.daldeno.ecmlink.device.data.AliasAssignment;
import com.daldeno.ecmlink.device.data.AliasCandidate;
import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.data.LocationAlias;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV7Record;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.BasicStrings;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.model.ComboMap;
import com.daldeno.ecmlink.util.model.Number2StringFilter;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.ListBasedTableModel;
import com.daldeno.ecmlink.util.ui.OptionalMessageDialog;
import com.daldeno.ecmlink.util.ui.TextSelectionTableCellEditor;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.TableCellEditor;

/**
 * Displays input pin alias assignments, ECMLink function pin assignments and
 * input locks for the factory ECU code.
 */
public class ECUIORecordView extends AbstractRecordView {

    //Input sensor "lock" checkboxes
    private JCheckBox cbLockIATBaro;
    /**
     * Each lock checkbox below cbLockIATBaro is created only when its value model exists in the
     * record model, so it may stay null and layout code checks for that.
     */
    private JCheckBox cbLockMDP;
    private JCheckBox cbLockRearO2;
    private JCheckBox cbLockFrontO2;
    private JCheckBox cbLockEGRT;
    private JCheckBox cbLockCoolant;

    /**
     * Created in initComponents. Before that they are null, and setSaveResetEnabled returns early
     * while they are.
     */
    private JButton btnSavePins;
    private JButton btnResetPins;
    private JButton btnEditCapturedValues;

    //ECMLinkX functions
    private JComboBox comboMAPInputX, comboWBInputX;

    //ECMLinkX functions, index map select mode
    private JComboBox comboMAPSelect;
    /**
     * The spinners are built only when the record model has a MAP select model, so they may stay
     * null. The listeners check for null before toggling them.
     */
    private JSpinner spnrMAPScale, spnrMAPOffset;
    /**
     * Holds the MAP scale in user units. The spinner edits this field, and userMAPListener turns
     * its value into the raw scale in the record model.
     */
    private Float8Field mapScalePsiPerVolts = new Float8Field(0.0913242F, 0f, 23.287672F, 0F);
    /**
     * Holds the MAP offset in volts. userMAPListener subtracts 128 from its raw value before
     * storing it, and ecuMAPListener adds 128 back before loading it.
     */
    private Float8Field mapOffsetVolts = new Float8Field(0.019607844F, 0F, 5F, -2.509804F);

    /**
     * The record model is final and set once in the constructor. All value models, device id,
     * serial number and the alias flag are read from it.
     */
    private final ECUIORecordModel model;
    HandyJTable tblAssignments;
    JComboBox aliasCombo;

    /**
     * Four parallel lists, one entry per sorted alias candidate: pin name, selected sensor string,
     * display name override, description override. Row i of each list is table row i and
     * aliasCandidates.get(i).
     */
    protected ArrayListModel inputPinListModel;
    protected ArrayListModel connectedSensorListModel;
    protected ArrayListModel displayNameListModel;
    protected ArrayListModel descListModel;

    //The last-saved-to-prefs solutions, for toggling Save/Reset buttons.
    protected List lastSavedConnectedSensorList;
    protected List lastSavedDisplayNameList;
    protected List lastSavedDescList;

    /**
     * Alias candidates sorted by display name. The order fixes each table row and must not change
     * after construction, because saving uses the row index to find the candidate.
     */
    protected List aliasCandidates;
    /**
     * Location aliases sorted by selection name. Entry i matches allAliasesStrs[i + 1] and entry i
     * of the search array built in saveLocalModelToPrefs.
     */
    protected List allAliases;  //derived and cached
    /**
     * Combo box items: the stock item at index 0, then each alias selection name in sorted order.
     */
    protected String[] allAliasesStrs;
    /**
     * Localized text for the stock (factory) choice. A row whose sensor cell holds this text is
     * saved with no assignment.
     */
    protected String STOCK_LIST_ITEM;

    private static final Logger logger = Logger.getLogger(ECUIOTab.class.getName());

    //End members for alias assignment features...

    /**
     * On a connected sensor change of a single row, resets the display name override and
     * sets the description of the newly selected alias (or clears it for the stock item).
     */
    ListDataListener connectedSensorListDataListener = new ListDataListener() {
        // The combo box is the sensor column's editor, so its selected index is the alias just
        // picked. Events that cover more than one row, such as a bulk change, are ignored.
        public void contentsChanged(ListDataEvent e) {
            // Does nothing until buildTablePanel has created the table and combo, so changes made
            // by the constructor's first load pass through.
            if (tblAssignments != null && aliasCombo != null) {
                if (e.getIndex0() != e.getIndex1())
                    return;
                int alIndex = aliasCombo.getSelectedIndex();
                // The row in the event is the table row because the sensor list is the table's
                // second column. A negative index means no row is involved.
                int row = e.getIndex0();
                if (row < 0)
                    return;
                //Stock is always number zero
                if (alIndex == 0) {
                    displayNameListModel.set(row, "");
                    descListModel.set(row, "");
                    return;
                }
                //index zero == the stock item, skip:
                alIndex--;
                LocationAlias alias = (LocationAlias) allAliases.get(alIndex);
                descListModel.set(row, alias.getDescription());
                // Picking a new sensor clears any display name override and replaces the
                // description with the alias default.
                displayNameListModel.set(row, "");
            }
        }

        public void intervalAdded(ListDataEvent e) {}

        public void intervalRemoved(ListDataEvent e) {}
    };

    /**
     * Enables/disables save/reset data model controls on data changes to said models.
     */
    ListDataListener dirtyPinsListener = new ListDataListener() {

        // Fires on every cell change in the three editable lists. setSaveResetEnabled then
        // compares the whole lists with the saved snapshots.
        public void contentsChanged(ListDataEvent e) {
            setSaveResetEnabled();
        }

        public void intervalAdded(ListDataEvent e) {}

        public void intervalRemoved(ListDataEvent e) {}
    };
    /**
     * Save/Reset, the table and the captured-values button are enabled only while this is true.
     * buildPanel reapplies it to freshly built components.
     */
    boolean liveView = false;

    /**
     * Updates ECU raw MAP scale/offset values based on user changes.
     */
    PropertyChangeListener userMAPListener = new PropertyChangeListener() {
        // The event is never read, so the listener can be called directly. It converts both user
        // values to raw integers and writes them to the record model as Floats.
        public void propertyChange(PropertyChangeEvent evt) {
            int scale = mapScalePsiPerVolts.convertToRawValue(mapScalePsiPerVolts.floatValue());
            int offset = mapOffsetVolts.convertToRawValue(mapOffsetVolts.floatValue());
            model.mdlMAPScale.setValue(new Float(scale));
            //raw offset is stored shifted by 128
            model.mdlMAPOffset.setValue(new Float(offset-128));
        }
    };
    /**
     * Updates user MAP scale/offset values for spinners on local MAP changes.
     */
    PropertyChangeListener ecuMAPListener = new PropertyChangeListener() {

        // This is the reverse of userMAPListener: it reads the raw values from the record model,
        // adds the 128 shift to the offset, and converts both to user units for the spinners.
        public void propertyChange(PropertyChangeEvent evt) {
            int rawScale = ((Number)model.mdlMAPScale.getValue()).intValue();
            int rawOffset = ((Number)model.mdlMAPOffset.getValue()).intValue() + 128;
            mapScalePsiPerVolts.setValue(mapScalePsiPerVolts.convertFromRawValue(rawScale));
            mapOffsetVolts.setValue(mapOffsetVolts.convertFromRawValue(rawOffset));
        }
    };

    /**
     * Enables/disables MAP index map combo box.
     */
    PropertyChangeListener mapSelectEnabler = new PropertyChangeListener() {

        // The MAP select combo is usable only when the MAP input choice has a nonzero value. The
        // event is ignored, so initComponents calls this with null to set the first state.
        public void propertyChange(PropertyChangeEvent evt) {
            ComboMap selected = (ComboMap)model.mdlMAPInputX.getValue();
            comboMAPSelect.setEnabled(selected.getIntValue() != 0);
            // Spinners exist only when the MAP select model exists. When the select combo is off,
            // both spinners are turned off. Otherwise they are on only for the select value 127.
            if (spnrMAPScale != null) {
                if (!comboMAPSelect.isEnabled()) {
                    spnrMAPOffset.setEnabled(false);
                    spnrMAPScale.setEnabled(false);
                } else {
                    ComboMap s2 = (ComboMap)model.mdlMAPSelect.getValue();
                    boolean enable = (s2.getIntValue() == 127);
                    spnrMAPOffset.setEnabled(enable);
                    spnrMAPScale.setEnabled(enable);
                }
            }
        }
    };

    /**
     * Populates MAP scale/offset spinners on combobox select data model changes.
     */
    PropertyChangeListener mapSelectUpdater = new PropertyChangeListener() {

        // For any select value other than 127, scale and offset come from MiscBitsV7Record lookups
        // for that value and the spinners are locked. With 127 the spinners are unlocked and the
        // current values are kept.
        public void propertyChange(PropertyChangeEvent evt) {
            ComboMap selected = (ComboMap)model.mdlMAPSelect.getValue();
            if (selected.getIntValue() != 127) {
                model.mdlMAPScale.setValue(MiscBitsV7Record.getMAPScaleValue(
                        selected.getIntValue()));
                model.mdlMAPOffset.setValue(MiscBitsV7Record.getMAPOffsetValue(
                        selected.getIntValue()));
                if (spnrMAPScale != null) {
                    spnrMAPScale.setEnabled(false);
                    spnrMAPOffset.setEnabled(false);
                }
            } else if (spnrMAPScale != null) {
                spnrMAPScale.setEnabled(true);
                spnrMAPOffset.setEnabled(true);
            }
        }
    };

    //Button actions
    AbstractAction saveBtnAction = new AbstractAction() {
        // Saves first, then shows the confirmation only if the user has not turned that message
        // off. DialogUtil.safeDispatchThreadCall opens the dialog via its open method.
        public void actionPerformed(ActionEvent e) {
            saveLocalModelToPrefs();
            if (OptionalMessageDialog.isShowingMsg("inputpin.saveconfirm.msg")) {
                OptionalMessageDialog opt = new OptionalMessageDialog(
                        MainModel.getDefaultParentFrame(),
                        "inputpin.saveconfirm.msg",
                        ECMLinkResources.getResourceBundle());
                opt.setDoCancel(false);
                DialogUtil.safeDispatchThreadCall(opt, "open");
            }
        }
    };
    AbstractAction resetBtnAction = new AbstractAction() {
        // Reset reloads the lists from the stored assignments. The dirty listener then sees them
        // match the snapshots and disables both buttons.
        public void actionPerformed(ActionEvent e) {
            loadLocalModelFromPrefs();
        }
    };

    /**
     * Constructor
     *
     * @param model backing record model
     */
    public ECUIORecordView(ECUIORecordModel model) {
        this.model = model;
        // Fails construction at once if the resource bundle is missing, since the stock item text
        // and every label come from it.
        if (ECMLinkResources.resourceBundle == null)
            throw new IllegalStateException("ResourceBundle for '" +
                    ECMLinkResources.class.getName() + "' failed to load");
        STOCK_LIST_ITEM = ECMLinkResources.getString("inputpin.factory.listitem");

        //Initialize combobox items for input pin assignments
        if (model.hasAliasAssignments) {
            // Without alias assignments the candidate list is empty, so the table keeps only the
            // single blank minimum row and load and save return early.
            aliasCandidates = new ArrayList(DataManager.getAliasCandidates(model.deviceId));
        } else {
            aliasCandidates = new ArrayList();
        }
        // Sorting by display name fixes the row order before the parallel lists are built from it.
        Collections.sort(aliasCandidates, new Comparator() {
            public int compare(Object o1, Object o2) {
                AliasCandidate c1 = (AliasCandidate)o1;
                AliasCandidate c2 = (AliasCandidate)o2;
                return c1.getDisplayName().compareTo(c2.getDisplayName());
            }
        });
        List nullStringList = new ArrayList();
        inputPinListModel = new ArrayListModel();
        Iterator iter = aliasCandidates.iterator();
        while (iter.hasNext()) {
            // One empty string per candidate, so the three editable lists start with the same
            // length as the pin name list.
            nullStringList.add("");
            AliasCandidate candidate = (AliasCandidate)iter.next();
            inputPinListModel.add(candidate.getDisplayName());
        }
        connectedSensorListModel = new ArrayListModel(nullStringList);
        displayNameListModel = new ArrayListModel(nullStringList);
        descListModel = new ArrayListModel(nullStringList);
        // Only aliases for the "5v" location set are offered as sensor choices.
        allAliases = new ArrayList(DataManager.getLocationAliases("5v"));
        // Sorting by selection name keeps allAliases in the same order as allAliasesStrs[1..],
        // which the binary search in saveLocalModelToPrefs relies on.
        Collections.sort(allAliases, new Comparator() {
            public int compare(Object o1, Object o2) {
                LocationAlias a1 = (LocationAlias)o1;
                LocationAlias a2 = (LocationAlias)o2;
                return a1.getSelectionName().compareTo(a2.getSelectionName());
            }
        });
        allAliasesStrs = new String[allAliases.size() + 1];
        allAliasesStrs[0] = STOCK_LIST_ITEM;
        for (int i=1; i < allAliasesStrs.length; i++) {
            allAliasesStrs[i] = ((LocationAlias)allAliases.get(i-1)).getSelectionName();
        }
        // Compares every pair of combo strings. A duplicate only logs a warning, but the combo
        // index and binary search could then match a different alias with the same text.
        for (int i=0; i < allAliasesStrs.length; i++) {
            for (int j = i+1; j < allAliasesStrs.length; j++) {
                if (allAliasesStrs[i].equals(allAliasesStrs[j])) {
                    logger.warning("Found duplicate alias selection text: '" + allAliasesStrs[i] + "'");
                }
            }
        }

        //Initialize local model, install listener
        connectedSensorListModel.addListDataListener(connectedSensorListDataListener);
        loadLocalModelFromPrefs();
    }

    /**
     * Enables or disables the editing controls depending on whether live data is shown.
     */
    synchronized void setLiveView(boolean liveView) {
        // The table is null until buildPanel runs, and buildPanel calls this again to apply the
        // current state.
        this.liveView = liveView;
        if (tblAssignments != null)
            tblAssignments.setEnabled(this.liveView);
        setSaveResetEnabled();
        if (btnEditCapturedValues != null) {
            btnEditCapturedValues.setEnabled(liveView);
        }
    }

    /**
     * Toggles enablement of save and reset input pin buttons based on
     * current datamodel state.
     */
    private void setSaveResetEnabled() {
        if (btnSavePins == null || btnResetPins == null) {
            return;
        }
        // Buttons are enabled only when both conditions hold. Outside live view they are always
        // off, even with unsaved edits.
        boolean enabled = liveView && isInputPinsDirty();
        btnSavePins.setEnabled(enabled);
        btnResetPins.setEnabled(enabled);
    }

    /**
     * Determines if pin table model has changed vs last save operation.
     */
    private boolean isInputPinsDirty() {
        // A null snapshot means no load has recorded a baseline, so nothing counts as changed.
        if (lastSavedConnectedSensorList == null)
            return false;
        // List.equals compares element by element, so editing a cell and then typing the old value
        // back counts as clean again.
        return !lastSavedConnectedSensorList.equals(connectedSensorListModel) ||
                !lastSavedDisplayNameList.equals(displayNameListModel) ||
                !lastSavedDescList.equals(descListModel);
    }

    /**
     * Initializes pin table model from persisted store.
     */
    synchronized void loadLocalModelFromPrefs() {
        if (!model.hasAliasAssignments)
            return;
        // Rows follow the sorted candidate order. A candidate with no stored assignment for its
        // location is shown as stock with blank overrides.
        List assignments = model.getCurrentAliasAssignments();

        //load in order of list (candidates cache) in pin name column:

        int row = -1;
        for (Iterator iter = aliasCandidates.iterator(); iter.hasNext(); ) {
            row++;
            AliasCandidate candidate = (AliasCandidate)iter.next();
            AliasAssignment assignment = DataManager.findAssignmentOfLocation(assignments,
                    candidate.getCandidateLocation());
            if (assignment != null) {
                // The sensor cell is set before the name and description cells. Once the table
                // exists, the single-row listener clears them, and the next two lines then write
                // the stored overrides over that.
                connectedSensorListModel.set(row, assignment.getAlias().getSelectionName());
                displayNameListModel.set(row,
                        BasicStrings.blankIfEmpty(assignment.getDisplayNameOverride()));
                descListModel.set(row,
                        BasicStrings.blankIfEmpty(assignment.getDescriptionOverride()));
            } else {
                connectedSensorListModel.set(row, STOCK_LIST_ITEM);
                displayNameListModel.set(row, "");
                descListModel.set(row, "");
            }
        }
        // Runs only on the first load, so the dirty listener is attached to each list once however
        // often Reset reloads.
        if (lastSavedConnectedSensorList == null) {
            recordLastSavedLists();

            //On first load, remember the loaded state and watch for changes against it.
            connectedSensorListModel.addListDataListener(dirtyPinsListener);
            displayNameListModel.addListDataListener(dirtyPinsListener);
            descListModel.addListDataListener(dirtyPinsListener);
        }
    }

    /**
     * Copies are taken so later edits to the live lists do not change the baseline. Re-evaluating
     * the buttons right away makes them reflect the new baseline.
     */
    private void recordLastSavedLists() {
        //Create cache of first-loaded from persist and post-save states.
        //This keeps the save/reset buttons from being reenabled when "undoing" things...
        lastSavedConnectedSensorList = new ArrayList(connectedSensorListModel);
        lastSavedDisplayNameList = new ArrayList(displayNameListModel);
        lastSavedDescList = new ArrayList(descListModel);
        setSaveResetEnabled();
    }

    /**
     * Persists local data model to backing store.
     */
    protected synchronized void saveLocalModelToPrefs() {
        // Builds a fresh list of assignments from every non-stock row and hands the whole list to
        // DataManager for this device and serial number.
        if (!model.hasAliasAssignments)
            return;
        List assignments = new ArrayList();

        //- Stock is allAliasesStrs item zero
        //- therefore, drop index zero out for search
        String[] searchList = new String[allAliasesStrs.length - 1];
        System.arraycopy(allAliasesStrs, 1, searchList, 0, searchList.length);

        for (int i=0; i < connectedSensorListModel.size(); i++) {
            String item = (String)connectedSensorListModel.get(i);

            //exclude stock entries
            if (STOCK_LIST_ITEM.equals(item))
                continue;

            // For example, with aliases [A, B], searchList is [A, B], and the text "B" gives index
            // 1, which is allAliases.get(1). Text not in the list gives a negative index and is
            // logged.
            int foundIdx = Arrays.binarySearch(searchList, item);
            if (foundIdx >= 0) {
                // Row i of the lists matches candidate i, because both follow the order fixed in
                // the constructor.
                AliasCandidate candidate = (AliasCandidate)aliasCandidates.get(i);
                LocationAlias alias = (LocationAlias)allAliases.get(foundIdx);
                String displayName = (String)displayNameListModel.get(i);
                String desc        = (String)descListModel.get(i);
                // Blank override cells are passed through BasicStrings.nullIfEmpty before the
                // assignment is built.
                displayName = BasicStrings.nullIfEmpty(displayName);
                desc = BasicStrings.nullIfEmpty(desc);
                AliasAssignment a = new AliasAssignment(
                        model.deviceId, model.serialNum,
                        candidate.getCandidateLocation(), alias,
                        displayName, desc);
                assignments.add(a);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("New alias assignment, " + a.toString());
                }
            } else {
                logger.warning(item +
                        " not found in list of valid sensors; ignoring this input assignment.");
            }
        }
        DataManager.setAliasAssignments(model.deviceId, model.serialNum, assignments);
        // The saved state becomes the new baseline, which disables Save/Reset until the next edit.
        recordLastSavedLists();
    }

    private void initComponents() {
        // The IAT/baro lock is always created. The other locks depend on their value models, and
        // MDP and rear O2 are created only as a pair when both models exist.
        cbLockIATBaro = BasicComponentFactory.createCheckBox(
                model.mdlLockIATBaro, "Lock intake temperature and barometric pressure");
        cbLockIATBaro.setToolTipText("Locks IAT and baro seen by factory ECU code to" +
                " 80F(27C) and sealevel, respectively");

        if (model.mdlLockFrontO2 != null) {
            cbLockFrontO2 = BasicComponentFactory.createCheckBox(
                    model.mdlLockFrontO2, "Lock front O2 voltage");
            cbLockFrontO2.setToolTipText("Locks FrontO2 voltage seen by factory ECU code at" +
                    " 0.5v");
        }
        if (model.mdlLockCoolant != null) {
            cbLockCoolant = BasicComponentFactory.createCheckBox(
                    model.mdlLockCoolant, "Lock coolant temperature");
            cbLockCoolant.setToolTipText("Locks Coolant temperatue seen by factory ECU code at" +
                    " 227F(108C)");
        }
        if (model.mdlLockEGRT != null) {
            cbLockEGRT = BasicComponentFactory.createCheckBox(model.mdlLockEGRT, "Lock EGR temperature");
            cbLockEGRT.setToolTipText("Locks EGR temperatue seen by factory ECU code to a fixed" +
                    " value");
        }

        if (model.mdlLockMDP != null && model.mdlLockRearO2 != null) {
            cbLockMDP = BasicComponentFactory.createCheckBox(
                    model.mdlLockMDP, "Lock manifold differential pressure (MDP)");
            cbLockMDP.setToolTipText("Locks MDP seen by factory ECU code to a fixed value");
            cbLockRearO2 = BasicComponentFactory.createCheckBox(
                    model.mdlLockRearO2, "Lock rear O2 voltage");
            cbLockRearO2.setToolTipText("Locks RearO2 voltage seen by factory ECU code at 0.5v");
        }

        // Both input combos use the same inputXComboValues list, each bound to its own value
        // model.
        if (model.mdlMAPInputX != null) {
            comboMAPInputX = BasicComponentFactory.createComboBox(
                    new SelectionInList(model.inputXComboValues, model.mdlMAPInputX));
            comboMAPInputX.setToolTipText("Tells ECMLink functions where to find a manifold pressure sensor");
        }
        if (model.mdlWBInputX != null) {
            comboWBInputX = BasicComponentFactory.createComboBox(
                    new SelectionInList(model.inputXComboValues, model.mdlWBInputX));
            comboWBInputX.setToolTipText("Tells ECMLink functions where to find a wideband signal");
        }
        if (model.mdlMAPSelect != null) {
            comboMAPSelect = BasicComponentFactory.createComboBox(
                    new SelectionInList(model.mapSelectMap, model.mdlMAPSelect));
            comboMAPSelect.setToolTipText("Defines scaling for Speed Density operation.  Also" +
                    " defines offset for MAFClamp.");
            // Both spinner plugs share one filter list that formats numbers with 3 digits. Only
            // the scale plug also gets the pressure units filter, so the offset stays in volts.
            ArrayList filters = new ArrayList();
            filters.add(new Number2StringFilter(3));
            ValueModelPlug mapScalePlug = new ValueModelPlug(mapScalePsiPerVolts, filters);
            UnitsHelper.installFilter(mapScalePlug, "typeAbsoluteAirFromPSIA");
            ValueModelPlug mapOffsetPlug = new ValueModelPlug(mapOffsetVolts, filters);
            spnrMAPScale = DialogUtil.createSpinnerTextField(mapScalePlug,
                    "Pressure per volt scaling of this sensor.");
            spnrMAPOffset = DialogUtil.createSpinnerTextField(mapOffsetPlug,
                    "Sensor output voltage that represents 0 absolute pressure.");
            // Listeners are added in this order and each is called once with null, so the select
            // combo, spinner enablement and spinner values all match the record model before the
            // panel is shown.
            mapScalePsiPerVolts.addValueChangeListener(userMAPListener);
            mapOffsetVolts.addValueChangeListener(userMAPListener);
            model.mdlMAPScale.addValueChangeListener(ecuMAPListener);
            model.mdlMAPInputX.addValueChangeListener(mapSelectEnabler);
            mapSelectEnabler.propertyChange(null);
            model.mdlMAPSelect.addValueChangeListener(mapSelectUpdater);
            mapSelectUpdater.propertyChange(null);
            model.mdlMAPOffset.addValueChangeListener(ecuMAPListener);
            // Called last, so the spinners show the raw scale and offset, including any set just
            // above by mapSelectUpdater.
            ecuMAPListener.propertyChange(null);
        }
        // Button text and other action settings come from the resource keys. The captured-values
        // button uses a shared application action.
        ECMLinkResources.configureAction(saveBtnAction, "inputpin.save");
        ECMLinkResources.configureAction(resetBtnAction, "inputpin.reset");
        btnSavePins = new JButton(saveBtnAction);
        btnResetPins = new JButton(resetBtnAction);
        btnEditCapturedValues = new JButton(MainActions.getAction("capturedValues"));
    }

    /**
     * {@inheritDoc}
     */
    protected synchronized JComponent buildPanel() {
        // Every component used by the layout methods below is created here, so it must run first.
        initComponents();

        List columnSpecs = new ArrayList();
        columnSpecs.add(DialogUtil.FILL_DEFAULT_GROW_COLSPEC);
        List rowSpecs = new ArrayList();
        FormLayout layout = DialogUtil.createFormLayout(columnSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        // Row 1 holds the input pin panel, then a section gap, then the functions/locks row and a
        // component gap.
        builder.appendRow(prefRowSpec); builder.appendRow(interSectGap);
        builder.add(buildInputPinPanel());
        builder.nextLine(2);

        builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
        //Layout-specific display options:
        if (model.mdlMAPInputX != null || model.mdlWBInputX != null) {
            builder.add(buildFuncsLocksPanel());
        } else {
            builder.add(buildInputLocksPanel());
        }
        builder.nextLine(2);
        // Reapplies live-view state to the new table and buttons, overriding the enabled state set
        // while building the table.
        setLiveView(liveView);
        return builder.getPanel();
    }//end buildPanel

    /**
     * Input pins table panel.
     */
    protected JComponent buildInputPinPanel() {

        List columnSpecs = new ArrayList();
        columnSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        columnSpecs.add(DialogUtil.GLUE_COLSPEC);
        RowSpec glue = DialogUtil.RELATED_GAP_ROWSPEC;
        List rowSpecs = new ArrayList();
        // Row layout: 1 header, 2 gap, 3 table, 4 gap, 5 buttons. This is why the table goes at
        // row 3 and the buttons at row 5.
        ListUtil.add(rowSpecs, DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC, glue); //hdr
        ListUtil.add(rowSpecs, prefRowSpec, interCompGap); //table
        ListUtil.add(rowSpecs, prefRowSpec); //button
        FormLayout layout = DialogUtil.createFormLayout(columnSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();
        // "NONE" appears in the header when the model has no alias assignments. Otherwise the
        // device's display name is used.
        String typeDesc = "NONE";
        if (model.hasAliasAssignments) {
            typeDesc = DeviceMap.getDeviceDisplayName(model.deviceId);
        }
        builder.addSeparator(ECMLinkResources.getString("inputpin.header",
                new Object[] { typeDesc }));

        JComponent componentPanel = buildTablePanel();
        if (componentPanel != null) {
            componentPanel.setBorder(new EmptyBorder(0,5,0,5));
            JScrollPane scroll = new JScrollPane(componentPanel);
            builder.add(scroll, cc.xy(1, 3));
        }
        ButtonBarBuilder btnBuilder = new ButtonBarBuilder();
        btnBuilder.addGridded(btnSavePins);
        btnBuilder.addGridded(btnResetPins);
        btnBuilder.addGridded(btnEditCapturedValues);
        builder.add(btnBuilder.getPanel(), cc.xy(1, 5));
        return builder.getPanel();
    }//end buildInputPinPanel

    /**
     * Builds pin table panel
     */
    protected JComponent buildTablePanel() {

        // This local model hides the record model field for the rest of the method.
        final ListBasedTableModel model = new ListBasedTableModel() {
            public boolean isCellEditable(int row, int col) {
                //disallow input pin name changes and edits of rows beyond the input pins.
                return (col != 0 && row < inputPinListModel.size());
            }
        };
        //Keep at least one row, even without any input pins
        model.setMinimumRowCount(1);
        model.addColumn(ECMLinkResources.getString("inputpin.inputpin.columnheader"),
                inputPinListModel);
        model.addColumn(ECMLinkResources.getString("inputpin.sensor.columnheader"),
                connectedSensorListModel);
        model.addColumn(ECMLinkResources.getString("inputpin.displayname.columnheader"),
                displayNameListModel);
        model.addColumn(ECMLinkResources.getString("inputpin.desc.columnheader"),
                descListModel);
        // The sensor column edits through this combo, so its selected index is what
        // connectedSensorListDataListener reads. Index 0 is the stock item.
        aliasCombo = new JComboBox(allAliasesStrs);

        tblAssignments = new HandyJTable(model);
        tblAssignments.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        tblAssignments.setUsePreferredSizeAsScrollSize(true);

        //Table behavior:
        //- Allow cell, column and row selection
        //- Single selection only
        tblAssignments.setEnabled(true);
        tblAssignments.setCellSelectionEnabled(true);
        tblAssignments.setColumnSelectionAllowed(true);
        tblAssignments.setRowSelectionAllowed(true);
        tblAssignments.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Every other column uses the default text editor wrapped in TextSelectionTableCellEditor.
        tblAssignments.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(aliasCombo));
        TableCellEditor textEdi = tblAssignments.getDefaultEditor(Object.class);
        tblAssignments.setDefaultEditor(Object.class,
                new TextSelectionTableCellEditor(textEdi));

        //Set column prototype widths
        tblAssignments.setColumnWidthFromProto(0, inputPinListModel);
        tblAssignments.setColumnWidthFromProto(1, allAliasesStrs);
        tblAssignments.setColumnWidthFromProto(2, "XXXXXXXXXXXXX");
        tblAssignments.setColumnWidthFromProto(3, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        tblAssignments.padColumnWidths(8);
        return tblAssignments;
    }

    private JComponent buildFuncsLocksPanel() {
        // Two side-by-side columns, functions on the left and locks on the right, with a related
        // gap column between them.
        List columnSpecs = new ArrayList();
        columnSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        columnSpecs.add(DialogUtil.RELATED_COLUMN_GAP_COLSPEC);
        columnSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        List rowSpecs = new ArrayList();
        rowSpecs.add(DialogUtil.TOP_PREF_NOGROW_ROWSPEC);
        FormLayout layout = DialogUtil.createFormLayout(columnSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();
        builder.add(buildFunctionsPanel(), cc.xy(1, 1));
        builder.add(buildInputLocksPanel(), cc.xy(3, 1));
        return builder.getPanel();
    }

    private JComponent buildFunctionsPanel() {
        List columnSpecs = new ArrayList();
        // Columns: 1 indent, 2 right-aligned label, 3 gap, 4 component, 5 gap, 6 note, 7 glue.
        // nextColumn(2) steps from label to component to note, skipping the gap columns.
        columnSpecs.add(DialogUtil.INDENT_COLSPEC);
        columnSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        columnSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        columnSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        columnSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        columnSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        columnSpecs.add(DialogUtil.GLUE_COLSPEC);

        List rowSpecs = new ArrayList();
        FormLayout layout = DialogUtil.createFormLayout(columnSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        builder.appendRow(interCompGap);
        builder.nextLine();
        builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
        builder.setColumn(1);
        builder.addSeparator("Pin Assignments for ECMLink Functions (ECU-side)");
        // Each block appends a content row plus a gap row, then nextLine(2) skips the gap and
        // setColumn(2) goes back to the label column.
        builder.nextLine(2); builder.setColumn(2);

        if (comboMAPInputX != null) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.addLabel("Manifold pressure (MAP):");
            builder.nextColumn(2);
            builder.add(comboMAPInputX);
            builder.nextColumn(2);
            builder.addLabel("(used for MAF Clamp/SD)");
            builder.nextLine(2); builder.setColumn(2);

            // The select combo and both spinners are created together in initComponents, so they
            // share this one check. Their rows use empty labels to stay aligned under the MAP
            // label.
            if (comboMAPSelect != null) {
                builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
                builder.addLabel("");
                builder.nextColumn(2);
                builder.add(comboMAPSelect);
                builder.nextColumn(2);
                builder.addLabel("(MAP sensor type)");
                builder.nextLine(2); builder.setColumn(2);

                builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
                builder.addLabel("");
                builder.nextColumn(2);
                builder.add(spnrMAPScale);
                builder.nextColumn(2);
                JLabel lblPSI = UnitsHelper.createJLabel("typeAbsoluteAirFromPSIA",
                        "", "/volt (user-defined scale)");
                builder.add(lblPSI);
                builder.nextLine(2); builder.setColumn(2);

                builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
                builder.addLabel("");
                builder.nextColumn(2);
                builder.add(spnrMAPOffset);
                builder.nextColumn(2);
                builder.addLabel("volts (user-defined offset)");
                builder.nextLine(2); builder.setColumn(2);
            }
        }
        if (comboWBInputX != null) {
            // The wideband row is the last one and adds no gap row, so nextLine(1) is enough.
            builder.appendRow(prefRowSpec);
            builder.addLabel("Wideband (WB):");
            builder.nextColumn(2);
            builder.add(comboWBInputX);
            builder.nextColumn(2);
            builder.addLabel("(used for narrowband sim)");
            builder.nextLine(1); builder.setColumn(2);
        }
        return builder.getPanel();
    }

    private JComponent buildInputLocksPanel() {
        List columnSpecs = new ArrayList();
        // A single indented column of checkboxes under a separator, with a content row and a gap
        // row appended for each one.
        columnSpecs.add(DialogUtil.INDENT_COLSPEC);
        columnSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        columnSpecs.add(DialogUtil.GLUE_COLSPEC);
        List rowSpecs = new ArrayList();
        FormLayout layout = DialogUtil.createFormLayout(columnSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        builder.appendRow(interCompGap);
        builder.nextLine();
        builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
        builder.setColumn(1);
        builder.addSeparator("ECU Input Locks for Factory Code");
        builder.nextLine(2); builder.setColumn(2);
        builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
        // The IAT/baro lock is created unconditionally in initComponents, so it is always shown.
        builder.add(cbLockIATBaro);
        builder.nextLine(2); builder.setColumn(2);

        if (cbLockCoolant != null) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbLockCoolant);
            builder.nextLine(2); builder.setColumn(2);
        }
        if (cbLockFrontO2 != null) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbLockFrontO2);
            builder.nextLine(2); builder.setColumn(2);
        }

        // The EGR lock takes priority. Rear O2 and MDP are shown only when there is no EGR lock
        // and both of those checkboxes exist.
        if (cbLockEGRT != null) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbLockEGRT);
            builder.nextLine(2); builder.setColumn(2);
        } else if (cbLockRearO2 != null && cbLockMDP != null) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbLockRearO2);
            builder.nextLine(2); builder.setColumn(2);
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbLockMDP);
            builder.nextLine(2); builder.setColumn(2);
        }
        return builder.getPanel();
    }
}
