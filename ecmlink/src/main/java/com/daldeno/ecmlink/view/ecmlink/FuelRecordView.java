/*
 * Builds the settings page for the primary fuel table: a chart and table pair driven by a
 * FuelDataAdapter, plus a tabbed area of spinners for global fuel, deadtimes, minimum pulsewidth
 * and fuel-cut limits. buildPanel must run first, because it calls initComponents, which creates
 * the adapter, the chart/table builder and the controls from the values held in FuelRecordModel;
 * resetViewport and getDefaultFocusComponent rely on the builder it leaves behind. Most controls
 * are created only when their model value is non-null, and the later build methods test those
 * fields to choose which tabs and columns to lay out. Listeners on two MAP settings call
 * updateEnabledValue to keep the MAP fuel-cut spinner and its link label in step with the model.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.gui.FloatRect;
import com.daldeno.ecmlink.gui.chart.Chart;
import com.daldeno.ecmlink.gui.chart.ChtTblBuilder;
import com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.uifextras.util.ActionLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/***
* Displays and allows editing of primary fuel table.
*/

public class FuelRecordView extends AbstractRecordView
{
    /**
     * Created by initComponents for every model, and bound to the same model value that the
     * Calculate dialog writes its result into.
     */
    private JSpinner spnrGlobalFuel;
    /**
     * Stays null when the model has no global deadtime value, in which case buildSettingsPanel
     * lays out six fewer columns.
     */
    private JSpinner spnrDeadtime;
    /**
     * The four per-cylinder spinners are created together, only when the cylinder-1 deadtime value
     * exists, and all take their step from one holder driven by comboStepSize.
     */
    private JSpinner spnrDeadtimeCyl1;
    private JSpinner spnrDeadtimeCyl2;
    private JSpinner spnrDeadtimeCyl3;
    private JSpinner spnrDeadtimeCyl4;
    /**
     * Created together with spnrMAPAdjLimit only when both limit values exist; buildPanel adds the
     * fuel-cut tab only when this is non-null.
     */
    private JSpinner spnrLoadLimit;

    private JSpinner spnrMAPAdjLimit;
    private Action inputTabAction;
    /**
     * Non-null only when the MAP input and sensor-select values also exist; updateEnabledValue
     * recolours and retitles it, and buildFuelCutPanel places it only if set.
     */
    private ActionLabel inputsTabActionLabel;
    private JSpinner spnrMinIPW;
    /**
     * Offers 1, 2, 5, 10 or 15 and is bound to the shared step holder, so a choice changes the
     * increment of every deadtime spinner that was given that holder.
     */
    JComboBox comboStepSize;

    private JButton calculateBtn;

    /**
     * The adapter must exist before chtTblBuilder, which is built from it; both are assigned once,
     * in initComponents.
     */
    private FuelDataAdapter dataAdapter;
    private ChtTblBuilder chtTblBuilder;

    private final FuelRecordModel model;
    private final SettingsTab parentTab;

    /**
     * Mirrors whether both the MAP input pin and sensor type are nonzero; starts false and is set
     * by updateEnabledValue.
     */
    ValueHolder enabledHolder = new ValueHolder(false);

    /**
     * Only stores references; no component exists until buildPanel runs initComponents.
     */
    public FuelRecordView(FuelRecordModel recMdl, SettingsTab theParentTab)
    {
        model = recMdl;
        parentTab = theParentTab;
    }

    /**
     * Needs buildPanel to have run, since chtTblBuilder is null before then.
     */
    public void resetViewport()
    {
        chtTblBuilder.getChart().resetViewport();
    }

    /**
     * Returns the chart so keyboard focus lands on it; like resetViewport it needs buildPanel to
     * have run.
     */
    public Component getDefaultFocusComponent()
    {
        return chtTblBuilder.getChart();
    }

    /***
    * Initializes all components for panel
    */
    private void initComponents()
    {
        // Order matters: the builder wraps the adapter, the adapter then registers its table
        // actions on that builder, and initTable and initChart both read the builder's table and
        // chart.
        dataAdapter = new FuelDataAdapter(model.mdlFuelTbl, model.isRPMShifted);
        chtTblBuilder = new ChtTblBuilder(dataAdapter);
        dataAdapter.createTableActions(chtTblBuilder);

        initTable();
        initChart();
		spnrGlobalFuel = DialogUtil.createSpinnerTextField(model.mdlInjScale, "Global fuel adjustment");

		// Per-cylinder deadtimes exist, so all four are built, plus the global one if present,
		// stepping by stepHolder, which starts at 5. Otherwise only a global spinner may be built,
		// with the default step and no step combo, leaving comboStepSize null.
		if(model.mdlInj1Deadtime != null)
		{
			ValueHolder stepHolder = new ValueHolder(5);

            ArrayList values = new ArrayList();
            values.add(new Integer(1));
            values.add(new Integer(2));
            values.add(new Integer(5));
            values.add(new Integer(10));
            values.add(new Integer(15));

            // In this branch the global deadtime spinner shares the per-cylinder step size, so the
            // combo adjusts it too.
            if(model.mdlInjAllDeadtime != null)
    			spnrDeadtime = DialogUtil.createSpinnerTextField(model.mdlInjAllDeadtime, "Added to injector pulsewidth to account for injector dead time/dwell time", stepHolder);

			comboStepSize = DialogUtil.createComboBox(values, stepHolder, true, "Step size for increment/decrement on deadtime spinners");

            // The combo's editor is narrowed to three columns only when it is a text field,
            // keeping the step selector compact.
            if(comboStepSize.getEditor() != null && comboStepSize.getEditor().getEditorComponent() != null)
            {
                Component editor = comboStepSize.getEditor().getEditorComponent();
                if(editor instanceof JTextField)
                {
                    JTextField tf = (JTextField) editor;
                    tf.setColumns(3);
                }
            }


			// The spinner's first editor child is cast to a formatted text field and narrowed to
			// four columns so the four cylinder fields stay small in one row.
			spnrDeadtimeCyl1 = DialogUtil.createSpinnerTextField(model.mdlInj1Deadtime, "Added to injector pulsewidth for cylinder #1 to account for injector dead time", stepHolder);
			((JFormattedTextField)spnrDeadtimeCyl1.getEditor().getComponent(0)).setColumns(4);
			spnrDeadtimeCyl2 = DialogUtil.createSpinnerTextField(model.mdlInj2Deadtime, "Added to injector pulsewidth for cylinder #2 to account for injector dead time", stepHolder);
			((JFormattedTextField)spnrDeadtimeCyl2.getEditor().getComponent(0)).setColumns(4);
			spnrDeadtimeCyl3 = DialogUtil.createSpinnerTextField(model.mdlInj3Deadtime, "Added to injector pulsewidth for cylinder #3 to account for injector dead time", stepHolder);
			((JFormattedTextField)spnrDeadtimeCyl3.getEditor().getComponent(0)).setColumns(4);
			spnrDeadtimeCyl4 = DialogUtil.createSpinnerTextField(model.mdlInj4Deadtime, "Added to injector pulsewidth for cylinder #4 to account for injector dead time", stepHolder);
			((JFormattedTextField)spnrDeadtimeCyl4.getEditor().getComponent(0)).setColumns(4);
		}
        else if(model.mdlInjAllDeadtime != null)
			spnrDeadtime = DialogUtil.createSpinnerTextField(model.mdlInjAllDeadtime, "Added to injector pulsewidth to account for injector dead time/dwell time");



		if(model.mdlMinIPW != null)
			spnrMinIPW = DialogUtil.createSpinnerTextField(model.mdlMinIPW, "Minimum injector pulsewidth");


        // Fuel cut needs both limits; with either missing, neither spinner is built and buildPanel
        // omits the tab.
        if(model.mdlLoadLimit != null && model.mdlMAPAdjLimit != null)
        {
			spnrLoadLimit = DialogUtil.createSpinnerTextField(model.mdlLoadLimit, "Activates fuel cut when LoadFactor is above this value");
			spnrMAPAdjLimit = DialogUtil.createSpinnerTextField(model.mdlMAPAdjLimit, "Activates fuel cut when ECUBoost is above this value");

            // The link label and listeners exist only when both MAP settings exist, which is the
            // precondition updateEnabledValue relies on when it reads them and touches the label
            // and spinner.
            if(model.mdlPersistedMAPInputX != null && model.mdlPersistedMAPSelect != null)
            {
                inputTabAction = parentTab.createTabAction(ECUIOTab.class);
                inputsTabActionLabel = new ActionLabel(inputTabAction);
                PropertyChangeListener enabledChangeListener = new PropertyChangeListener()
                    {
                        public void propertyChange(PropertyChangeEvent evt)
                        {
                            updateEnabledValue();
                        }
                    };

                model.mdlPersistedMAPInputX.addValueChangeListener(enabledChangeListener);
                model.mdlPersistedMAPSelect.addValueChangeListener(enabledChangeListener);
                // Called once directly so the label and spinner match the model before any change
                // event arrives.
                updateEnabledValue(); // set initial state..

            }
        }

		calculateBtn = new JButton("Calculate\u2026");
        calculateBtn.addActionListener(calculateBtnListener);
    }

    /**
     * Recomputes MAP fuel-cut availability from the two model values, where 0 in either means
     * unset. Example: pin 0 and type 3 gives a red "Assign MAP input pin…" label and a disabled
     * MAP limit spinner; both nonzero gives a blue "Edit MAP input pin & type…" label and enables
     * it.
     */
    void updateEnabledValue()
    {
        String tempText = "";
        String strInfo;

        // Values are read as Number so any numeric type the model holds is accepted.
        boolean isInputPinSet = ((Number)model.mdlPersistedMAPInputX.getValue()).intValue() != 0;
        boolean isSensorTypeSet = ((Number)model.mdlPersistedMAPSelect.getValue()).intValue() != 0;
        boolean bothValid = isInputPinSet && isSensorTypeSet;

        enabledHolder.setValue(bothValid);

        if(isInputPinSet && isSensorTypeSet)
        {
            inputsTabActionLabel.setForeground(Color.BLUE);
            inputsTabActionLabel.setText("Edit MAP input pin & type\u2026");
            spnrMAPAdjLimit.setEnabled(true);
        }
        else
        {
            inputsTabActionLabel.setForeground(Color.RED);
            // Names only the missing part: both zero gives "input pin & type", otherwise just the
            // one that is zero.
            if(isInputPinSet == false && isSensorTypeSet == false)
                strInfo = "input pin & type";
            else if(isInputPinSet == false)
                strInfo = "input pin";
            else
                strInfo = "sensor type";

            inputsTabActionLabel.setText("Assign MAP " + strInfo + "\u2026");
            spnrMAPAdjLimit.setEnabled(false);
        }
    }

     /**
      * Opens the estimate dialog with the current global fuel as a float; on confirm the dialog's
      * text result replaces mdlInjScale, which the global fuel spinner shows, while a cancel
      * leaves it unchanged. As a field initializer it exists before initComponents attaches it.
      */
     ActionListener calculateBtnListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The scale is held as text, so it is parsed to a float before being handed to the
                // dialog.
                float injSca = XFormatter.parse((String)model.mdlInjScale.getValue());
                FuelEstimateDialog feDlg = new FuelEstimateDialog(MainModel.getDefaultParentFrame(), model.originalDeviceID, injSca);
				feDlg.open();
				if(feDlg.hasBeenCanceled() == false)
                {
				    String result = feDlg.getResultText();
					model.mdlInjScale.setValue(result);
				}
            }
        };

    /***
    * Initializes chart.
    */
    private void initChart()
    {
        // Registers the default display type's maximum viewport and grid on the adapter before
        // resetViewport applies them.
        Chart chart = chtTblBuilder.getChart();

        // defines initial viewport
        FloatRect defViewport = new FloatRect();
        // With shifted RPM every x position moves right by 2000: the viewport spans 1600 to 10400
        // instead of -400 to 8400, and the x axis sits at 2000 instead of 0; y spans -55 to 35 in
        // both cases.
        float extraForShifted = model.isRPMShifted ? 2000f : 0f;
        defViewport.setCorners(-400f + extraForShifted, -55f, 8400f + extraForShifted, 35f);
        dataAdapter.setMaxViewportForDisplayType(ChtTblDataAdapter.DEFAULT_DISPLAY_TYPE, defViewport);

		// defines default grid
        FloatRect defGrid = new FloatRect(0, 0, 500, 5);
        dataAdapter.setGridForDisplayType(ChtTblDataAdapter.DEFAULT_DISPLAY_TYPE, defGrid);

        chart.setXAxisLoc(0f + extraForShifted);
        chart.setYAxisLoc(0);

        chtTblBuilder.setStandardPlotDescs();
        // Runs after the viewport and grid are registered so the first view uses them.
        chtTblBuilder.resetViewport();
        chtTblBuilder.addDefaultValueChangeActions(chart, false);
        // The table gets the same popup listener, so both offer the adapter's menu.
        chart.addMouseListener(dataAdapter.getPopupListener(chtTblBuilder.getDataTable()));
    }

    /***
    * Initializes table.
    */
    private void initTable()
    {
        HandyJTable theTable = chtTblBuilder.getDataTable();
        // The chart receives the same default actions with false instead of true, so the two views
        // get different variants.
        chtTblBuilder.addDefaultValueChangeActions(theTable, true);
        theTable.addMouseListener(dataAdapter.getPopupListener(chtTblBuilder.getDataTable()));
    }

    /**
     * Calls initComponents first, because the tab builders below read the fields it sets. The
     * layout has two columns (indent, growing fill) and five rows: separator, gap, the chart/table
     * row that takes all extra height, a section gap, and the tabbed pane row.
     */
    @Override
    protected JComponent buildPanel()
    {
        initComponents();

        ArrayList colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.INDENT_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_GROW_COLSPEC);

        RowSpec prefRow = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec gapRow = DialogUtil.SEPARATOR_GAP_ROWSPEC;
        RowSpec intersectRow = DialogUtil.INTER_SECT_GAP_ROWSPEC;

        ArrayList rowSpecs = new ArrayList();
        ListUtil.add(rowSpecs, prefRow, gapRow);
        ListUtil.add(rowSpecs, new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1.0), intersectRow);
        ListUtil.add(rowSpecs, prefRow);

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);

        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);

        CellConstraints cc = new CellConstraints();
        // The separator spans both columns while the chart/table panel sits in the indented second
        // column.
        builder.addSeparator("Fuel Adjustments Table", cc.xyw(1, 1, 2));
        builder.add(chtTblBuilder.getPanel(), cc.xy(2, 3));

        JTabbedPane tabbedPane = new JTabbedPane();
        // The globals tab is always added; the other three appear only when their controls were
        // built.
        tabbedPane.addTab("Global fuel and deadtime", buildGlobalsTab());

		if(spnrDeadtimeCyl1 != null)
		    tabbedPane.addTab("Individual deadtimes", buildIndivTab());

        if(spnrMinIPW != null)
		    tabbedPane.addTab("Short pulsewidth adjustments", buildLowPWTab());
		if(spnrLoadLimit != null)
			tabbedPane.addTab("Fuel cut", buildFuelCutTab());

		builder.add(tabbedPane, cc.xyw(1, 5, 2));
        return builder.getPanel();
    }

   /***
   * Builds dialog for global parameters edit
   */
    protected Component buildGlobalsTab()
    {
        // Wraps buildSettingsPanel under a titled separator in the same indent-plus-fill,
        // three-row form the other tab builders use, with a dialog border.
        ArrayList colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.INDENT_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_GROW_COLSPEC);

        RowSpec prefRow = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec gapRow = DialogUtil.SEPARATOR_GAP_ROWSPEC;

        ArrayList rowSpecs = new ArrayList();
        ListUtil.add(rowSpecs, prefRow, gapRow);
        ListUtil.add(rowSpecs, prefRow);

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);

        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);

        CellConstraints cc = new CellConstraints();
        builder.addSeparator("Injector size and global deadtime", cc.xyw(1, 1, 2));
        builder.add(buildSettingsPanel(), cc.xy(2, 3));
        JPanel panel = builder.getPanel();
        panel.setBorder(Borders.DIALOG_BORDER);
        return panel;
    }

    protected Component buildIndivTab()
    {
        // Called only when spnrDeadtimeCyl1 exists, because buildInjDeadtimePanel places all four
        // cylinder spinners and the step combo.
        ArrayList colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.INDENT_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_GROW_COLSPEC);

        RowSpec prefRow = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec gapRow = DialogUtil.SEPARATOR_GAP_ROWSPEC;

        ArrayList rowSpecs = new ArrayList();
        ListUtil.add(rowSpecs, prefRow, gapRow);
        ListUtil.add(rowSpecs, prefRow);

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);

        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);

        CellConstraints cc = new CellConstraints();

        String strTemp = "Individual deadtimes (added to global)";
        builder.addSeparator(strTemp, cc.xyw(1, 1, 2));
        builder.add(buildInjDeadtimePanel(), cc.xy(2, 3));
        JPanel panel = builder.getPanel();
        panel.setBorder(Borders.DIALOG_BORDER);
        return panel;
    }

    protected Component buildLowPWTab()
    {
        // Called only when spnrMinIPW exists.
        ArrayList colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.INDENT_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_GROW_COLSPEC);

        RowSpec prefRow = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec gapRow = DialogUtil.SEPARATOR_GAP_ROWSPEC;

        ArrayList rowSpecs = new ArrayList();
        ListUtil.add(rowSpecs, prefRow, gapRow);
        ListUtil.add(rowSpecs, prefRow);

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);

        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);

        CellConstraints cc = new CellConstraints();

        String strTemp = "Low flow adjustments and limits";
        builder.addSeparator(strTemp, cc.xyw(1, 1, 2));
        builder.add(buildLowPWPanel(), cc.xy(2, 3));
        JPanel panel = builder.getPanel();
        panel.setBorder(Borders.DIALOG_BORDER);
        return panel;
    }

    protected Component buildFuelCutTab()
    {
        // Called only when spnrLoadLimit exists, which means spnrMAPAdjLimit was built too.
        ArrayList colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.INDENT_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_GROW_COLSPEC);

        RowSpec prefRow = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec gapRow = DialogUtil.SEPARATOR_GAP_ROWSPEC;

        ArrayList rowSpecs = new ArrayList();
        ListUtil.add(rowSpecs, prefRow, gapRow);
        ListUtil.add(rowSpecs, prefRow);

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);

        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);

        CellConstraints cc = new CellConstraints();

        String strTemp = "Airflow (LoadFactor) and ECU Boost-based fuel cut";
        builder.addSeparator(strTemp, cc.xyw(1, 1, 2));
        builder.add(buildFuelCutPanel(), cc.xy(2, 3));
        JPanel panel = builder.getPanel();
        panel.setBorder(Borders.DIALOG_BORDER);
        return panel;
    }

    /**
    * Builds the parameter edit area
    */
    protected JComponent buildLowPWPanel()
    {
        // One row on a label, gap, field, gap, unit grid; addTriplet starts at column 1 with the
        // minimum pulsewidth spinner and microsecond unit.
        ArrayList colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);

        RowSpec prefRow = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;

        ArrayList rowSpecs = new ArrayList();
        ListUtil.add(rowSpecs, prefRow);

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);

        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();

        DialogUtil.addTriplet(builder, "Minimum pulsewidth:", spnrMinIPW, "\u00b5secs", cc.xy(1, 1));

        return builder.getPanel();
    }

    /**
    * Builds the parameter edit area
    */
    protected JComponent buildSettingsPanel()
    {
        // Seven columns hold the global fuel triplet and the Calculate button; a global deadtime
        // adds six more. Example: with no deadtime the button goes in column 7; with one, the
        // deadtime triplet starts at column 7 and the button moves to column 13.
        ArrayList colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_COLUMN_GAP_COLSPEC);
        // The extra block repeats the first triplet's five columns plus a column gap.
        if(spnrDeadtime != null)
        {
            colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
            colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
            colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
            colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);
            colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
            colSpecs.add(DialogUtil.RELATED_COLUMN_GAP_COLSPEC);
        }
        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);

        RowSpec prefRow = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;

        ArrayList rowSpecs = new ArrayList();
        ListUtil.add(rowSpecs, prefRow);

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);

        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();

        DialogUtil.addTriplet(builder, "Global fuel:", spnrGlobalFuel, "%", cc.xy(1, 1));

        if(spnrDeadtime != null)
            DialogUtil.addTriplet(builder, "Global deadtime:", spnrDeadtime, "\u00b5secs", cc.xy(7, 1));


        builder.add(calculateBtn, cc.xy(spnrDeadtime == null ? 7 : 13, 1));

        return builder.getPanel();
    }

   /**
    * Builds the parameter edit area
    */
    protected JComponent buildInjDeadtimePanel()
    {

        // A single row of 23 columns: four label/spinner pairs in columns 1 to 15, the unit label
        // at 17, a column gap, then the step label, combo and unit at 19, 21 and 23; each
        // nextColumn(2) skips a gap column.
        ArrayList colSpecs = new ArrayList();

        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);

        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);

        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);

        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);

        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_COLUMN_GAP_COLSPEC);

        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);

        // Starts with no rows; the one row is appended below, after the column groups are set.
        ArrayList rowSpecs = new ArrayList();

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);

        PanelBuilder builder = new PanelBuilder(layout);

        // Columns 1, 5, 9 and 13 (cylinder labels) share one width and 3, 7, 11 and 15 (spinners)
        // another, so the four fields line up evenly.
        int[][] groups = new int[][]{{1, 5, 9, 13}, {3, 7, 11, 15}};
        layout.setColumnGroups(groups);

        builder.getPanel().setOpaque(false);

        builder.appendRow(prefRowSpec);
        builder.setColumn(1);
        builder.addLabel("Cyl 1:");
        builder.nextColumn(2);
        builder.add(spnrDeadtimeCyl1);
        builder.nextColumn(2);
        builder.addLabel("Cyl 2:");
        builder.nextColumn(2);
        builder.add(spnrDeadtimeCyl2);
        builder.nextColumn(2);
        builder.addLabel("Cyl 3:");
        builder.nextColumn(2);
        builder.add(spnrDeadtimeCyl3);
        builder.nextColumn(2);
        builder.addLabel("Cyl 4:");
        builder.nextColumn(2);
        builder.add(spnrDeadtimeCyl4);
        builder.nextColumn(2);
        builder.addLabel("\u00b5secs");
        builder.nextColumn(2);
        builder.addLabel("+/- step:");
        builder.nextColumn(2);
        builder.add(comboStepSize);
        builder.nextColumn(2);
        builder.addLabel("\u00b5secs");

        return builder.getPanel();
    }

  /**
    * Builds the parameter edit area
    */
    protected JComponent buildFuelCutPanel()
    {
        // One row of 11 columns: the LoadFactor label and spinner at 1 and 3, the ECUBoost label
        // and spinner at 5 and 7, the pressure unit label at 9, and the MAP link label at 11,
        // which stays empty when the MAP settings are absent.
        ArrayList colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);

        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);

        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_COLUMN_GAP_COLSPEC);

        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);

        ArrayList rowSpecs = new ArrayList();

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);

        PanelBuilder builder = new PanelBuilder(layout);

        // Both limit spinners, in columns 3 and 7, get the same width.
        int[][] groups = new int[][]{{3, 7}};
        layout.setColumnGroups(groups);

        builder.getPanel().setOpaque(false);

        builder.appendRow(prefRowSpec);
        builder.setColumn(1);
        builder.addLabel("Cut fuel when LoadFactor > ");
        builder.nextColumn(2);
        builder.add(spnrLoadLimit);
        builder.nextColumn(2);
        builder.addLabel("or ECUBoost > ");
        builder.nextColumn(2);
        builder.add(spnrMAPAdjLimit);
        builder.nextColumn(2);
        // The unit text comes from UnitsHelper for the air-pressure type key rather than a fixed
        // string.
        builder.add(UnitsHelper.createJLabel("typeAirPressureFromPSIA"));
        builder.nextColumn(2);
        if(inputsTabActionLabel != null)
            builder.add(inputsTabActionLabel);

        return builder.getPanel();
    }


}
