/*
 * Builds the MAF clamp settings page: a combined chart and table editor for the clamp VE table, a
 * template picker, and the clamp and MAP options bound to MAFClampRecordModel. buildPanel first
 * runs initComponents. That creates the data adapter and ChtTblBuilder, which the table, chart,
 * template combo and popup listeners all share. It then lays out three separated sections. The MAP
 * offset widgets and the inputs-tab link are created only when the model supplies the matching
 * value models, and the settings panel checks for them before placing them. When a MAP input model
 * exists, setUseMapEnable reruns on each change to it, keeping the MAP controls and the link text
 * in step.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.gui.FloatRect;
import com.daldeno.ecmlink.gui.chart.BaseTblDataAdapter;
import com.daldeno.ecmlink.gui.chart.Chart;
import com.daldeno.ecmlink.gui.chart.ChtTblBuilder;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractView;
import com.jgoodies.uif.component.UIFButton;
import com.jgoodies.uifextras.util.ActionLabel;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;

public class MAFClampRecordView extends AbstractView {

    private JComboBox comboTemplate;
    private JButton btnUseTemplate;
    private JCheckBox cbEnableMAFClamp;
    private JCheckBox cbUseMAP;
    private JSpinner spnrMAPOffset;
    private JSpinner spnrSwitchover;
    private JLabel lblMapOffset;
    private JLabel lblMapOffsetUnits;

    /**
     * Shared by the table, chart, template combo and popup menus; it is created in initComponents,
     * so it stays null until buildPanel runs.
     */
    private MAFClampDataAdapter dataAdapter;
    private ChtTblBuilder chtTblBuilder;

    private final MAFClampRecordModel model;
    private final SettingsTab parentTab;

    public MAFClampRecordView(MAFClampRecordModel mdMAFClamp, SettingsTab parentTab) {
        this.model = mdMAFClamp;
        this.parentTab = parentTab;
    }

    /**
     * Relies on chtTblBuilder, which exists only after buildPanel has called initComponents.
     */
    public void resetViewport() {
        chtTblBuilder.getChart().resetViewport();
    }

    public Component getDefaultFocusComponent() {
        return chtTblBuilder.getChart();
    }

    /**
     * Order matters here. The adapter's table actions are created on the builder first. Only then
     * do initTable and initChart attach default value-change actions and popup listeners to the
     * table and chart.
     */
    private void initComponents() {
        dataAdapter = new MAFClampDataAdapter(model.mdlVETbl, model.isRPMShifted);
        chtTblBuilder = new ChtTblBuilder(dataAdapter);
        dataAdapter.createTableActions(chtTblBuilder);

        initTable();
        initChart();

        dataAdapter.addPropertyChangeListener("templateSelectionIndex", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Index 0 hides the template overlay and any other index shows it; for example,
                // choosing entry 2 calls setTemplateVisible(true).
                int templateIndex = ((Number)evt.getNewValue()).intValue();
                dataAdapter.setTemplateVisible(templateIndex != 0);
            }
        });

        // Both PropertyAdapters observe the adapter, so the combo's list and selection follow
        // adapter changes. Picking an entry writes templateSelectionIndex back, which fires the
        // listener above.
        SelectionInList selTmpl = new SelectionInList(new PropertyAdapter(dataAdapter, "templateSelectionNames", true));
        selTmpl.setSelectionIndexHolder(new PropertyAdapter(dataAdapter, "templateSelectionIndex", true));
        comboTemplate = new JComboBox(new ComboBoxAdapter(selTmpl));
        btnUseTemplate = new UIFButton(dataAdapter.getUseTemplateAction());

        cbEnableMAFClamp = BasicComponentFactory.createCheckBox(model.mdlClampEnable, "Enable MAF clamp function");
        cbEnableMAFClamp.setToolTipText("Activates a MAF clamp function when MAF frequency exceeds the switchover point");
        cbUseMAP = BasicComponentFactory.createCheckBox(model.mdlUseMDP, "Use manifold pressure (MAP)");
        cbUseMAP.setToolTipText("Enables the use of a pressure sensor input to fine tune the MAF clamp operation");
        spnrSwitchover = DialogUtil.createSpinnerTextField(model.mdlClampPoint, "The point above which airflow data will be extrapolated from VE");

        // The offset spinner and its labels exist only when the model has an offset value. Their
        // enabled state is tied to mdlUseMDP here and set again in setUseMapEnable.
        if (model.mdlMAPOffset != null) {
            spnrMAPOffset = DialogUtil.createSpinnerTextField(model.mdlMAPOffset, "A voltage offset subtracted from the MAP sensor signal to zero it");
            lblMapOffset = new JLabel("MAP offset:");
            lblMapOffsetUnits = new JLabel("volts");
            DialogUtil.installComponentEnabler(model.mdlUseMDP, new Component[] {spnrMAPOffset, lblMapOffset, lblMapOffsetUnits});
        }
        // After registering the listener, setUseMapEnable is called once so the starting state
        // matches the current pin assignment before any change arrives.
        if (model.mdlMAPInputX != null) {
            Action tabAction = parentTab.createTabAction(ECUIOTab.class);
            inputsTabActionLabel = new ActionLabel(tabAction);
            model.mdlMAPInputX.addValueChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    setUseMapEnable();
                }
            });
            setUseMapEnable();
        }
    }
    /**
     * Called only when mdlMAPInputX is non-null, since it reads that value and writes to
     * inputsTabActionLabel, which is created in the same branch. An input value of 0 disables the
     * Use MAP box and the offset widgets and turns the link red, asking for a pin. Otherwise the
     * offset widgets follow the Use MAP box; for example, input 3 with the box cleared leaves the
     * box enabled but the offset disabled.
     */
    void setUseMapEnable() {
        boolean isEnabled = ((Number)model.mdlMAPInputX.getValue()).intValue() != 0;
        boolean enableUseMap = isEnabled && cbUseMAP.isSelected();
        cbUseMAP.setEnabled(isEnabled);
        if (model.mdlMAPOffset != null) {
            spnrMAPOffset.setEnabled(enableUseMap);
            lblMapOffset.setEnabled(enableUseMap);
            lblMapOffsetUnits.setEnabled(enableUseMap);
        }
        if (!isEnabled) {
            inputsTabActionLabel.setForeground(Color.RED);
            inputsTabActionLabel.setText("To enable, assign MAP input pin…");
        } else {
            inputsTabActionLabel.setForeground(Color.BLUE);
            inputsTabActionLabel.setText("Edit MAP input pin assignment…");
        }
    }
    /**
     * Link to the ECU I/O tab. It stays null when the model has no MAP input model, and
     * buildSettingsPanel checks for that.
     */
    ActionLabel inputsTabActionLabel;

    private void initChart() {
        Chart chart = chtTblBuilder.getChart();
        FloatRect viewport = new FloatRect();
        // RPM-shifted tables move the x range by 2000. The viewport spans x from -400 to 8400
        // normally, or from 1600 to 10400 when shifted, and y from 45 to 115 either way.
        float xOffset = model.isRPMShifted ? 2000f : 0;
        viewport.setCorners(-400 + xOffset, 45, 8400 + xOffset, 115);
        dataAdapter.setMaxViewportForDisplayType(BaseTblDataAdapter.DEFAULT_DISPLAY_TYPE, viewport);
        // Grid lines fall every 500 on x and every 5 on y. The axis locations below follow the
        // same shift: 0 or 2000 for x, and 50 for y.
        FloatRect grid = new FloatRect(0, 0, 500f, 5f);
        dataAdapter.setGridForDisplayType(BaseTblDataAdapter.DEFAULT_DISPLAY_TYPE, grid);
        chart.setXAxisLoc(0 + xOffset);
        chart.setYAxisLoc(50);
        chtTblBuilder.setStandardPlotDescs();
        chtTblBuilder.resetViewport();
        chtTblBuilder.addDefaultValueChangeActions(chart, false);
        // The popup listener is built against the data table for both the chart and the table
        // itself.
        chart.addMouseListener(dataAdapter.getPopupListener(chtTblBuilder.getDataTable()));
    }
    private void initTable() {
        HandyJTable table = chtTblBuilder.getDataTable();
        chtTblBuilder.addDefaultValueChangeActions(table, true);
        table.addMouseListener(dataAdapter.getPopupListener(chtTblBuilder.getDataTable()));
    }

    @Override
    protected JComponent buildPanel() {
        // The components must exist before the section builders below place them.
        initComponents();

        List<ColumnSpec> colSpec = new ArrayList<ColumnSpec>();
        colSpec.add(DialogUtil.INDENT_COLSPEC);
        colSpec.add(DialogUtil.FILL_PREF_GROW_COLSPEC);

        RowSpec noGrowRowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec growRowSpec = DialogUtil.FILL_MIN_GROW_ROWSPEC;
        RowSpec sepRowSpec = DialogUtil.SEPARATOR_GAP_ROWSPEC;
        RowSpec gapRowSpec = DialogUtil.INTER_SECT_GAP_ROWSPEC;

        // Eleven rows: content sits at the odd rows 1, 3, 5, 7, 9 and 11 with gap rows between,
        // and only row 3, the chart and table, grows with the panel.
        List<RowSpec> rowSpec = new ArrayList<RowSpec>();
        ListUtil.add(rowSpec, noGrowRowSpec, sepRowSpec);
        ListUtil.add(rowSpec, growRowSpec, gapRowSpec);
        ListUtil.add(rowSpec, noGrowRowSpec, sepRowSpec);
        ListUtil.add(rowSpec, noGrowRowSpec, gapRowSpec);
        ListUtil.add(rowSpec, noGrowRowSpec, sepRowSpec);
        ListUtil.add(rowSpec, noGrowRowSpec);

        FormLayout layout = DialogUtil.createFormLayout(colSpec, rowSpec);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();

        // Separators span both columns so they start at the indent, while content goes only in
        // column 2.
        builder.addSeparator("MAF Clamp VE Table", cc.xyw(1, 1, 2));
        builder.add(chtTblBuilder.getPanel(), cc.xy(2, 3));
        builder.addSeparator("Options", cc.xyw(1, 5, 2));
        builder.add(buildOptionPanel(), cc.xy(2, 7));
        builder.addSeparator("Settings", cc.xyw(1, 9, 2));
        builder.add(buildSettingsPanel(), cc.xy(2, 11));

        return builder.getPanel();
    }

    protected JComponent buildOptionPanel() {
        List<ColumnSpec> colSpec = new ArrayList<ColumnSpec>();
        colSpec.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpec.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpec.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpec.add(DialogUtil.RELATED_GAP_COLSPEC);
        colSpec.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);

        List<RowSpec> rowSpec = new ArrayList<RowSpec>();
        rowSpec.add(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);

        FormLayout layout = DialogUtil.createFormLayout(colSpec, rowSpec);
        // Column group {3, 5} gives the template combo and the use-template button equal widths.
        layout.setColumnGroups(new int[][] {{3, 5}});

        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();

        int i = 1;
        builder.addLabel("Display template:", cc.xy(1, i));
            builder.add(comboTemplate, cc.xy(3, i));
            builder.add(btnUseTemplate, cc.xy(5, i));

        return builder.getPanel();
    }

    protected JComponent buildSettingsPanel() {
        List<ColumnSpec> colSpec = new ArrayList<ColumnSpec>();
        // Nine columns: checkboxes go in column 1, label, field and units triplets start at column
        // 3, and the inputs-tab link goes in column 9.
        colSpec.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpec.add(DialogUtil.RELATED_COLUMN_GAP_COLSPEC);
        colSpec.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpec.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpec.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpec.add(DialogUtil.RELATED_GAP_COLSPEC);
        colSpec.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpec.add(DialogUtil.RELATED_COLUMN_GAP_COLSPEC);
        colSpec.add(DialogUtil.LEFT_PREF_GROW_COLSPEC);

        RowSpec noGrowRowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec gapRowSpec = DialogUtil.RELATED_GAP_ROWSPEC;

        List<RowSpec> rowSpec = new ArrayList<RowSpec>();
        ListUtil.add(rowSpec, noGrowRowSpec, gapRowSpec);
        ListUtil.add(rowSpec, noGrowRowSpec);

        FormLayout layout = DialogUtil.createFormLayout(colSpec, rowSpec);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();

        int i = 1;
        builder.add(cbEnableMAFClamp, cc.xy(1, i));
        DialogUtil.addTriplet(builder, "Clamp switchover:", spnrSwitchover, "hz", cc.xy(3, i));

        i+=2;
        builder.add(cbUseMAP, cc.xy(1, i));
        if (model.mdlMAPOffset != null) {
            DialogUtil.addTriplet(builder, lblMapOffset, spnrMAPOffset, lblMapOffsetUnits, cc.xy(3, i));
        }
        // When the offset widgets are present, the link takes only the last column. Without them
        // it spans columns 3 to 9, the space the triplet would otherwise use.
        if (inputsTabActionLabel != null) {
            if (model.mdlMAPOffset != null) {
                builder.add(inputsTabActionLabel, cc.xy(9, i));
            } else {
                builder.add(inputsTabActionLabel, cc.xyw(3, i, 7));
            }
        }
        return builder.getPanel();
    }
}
