/*
 * Builds a preferences panel for picking the display units of seven measurement categories. Each
 * combo box is driven by a SelectionInList whose selection index is held in a buffered property of
 * the supplied PresentationModel, so picking an item writes an index into that buffer and setting
 * the index moves the combo box. The Metric and Imperial buttons share one listener that writes
 * six of those index properties at once. buildPanel calls initComponents first because the layout
 * places the fields that method creates.
 */
package com.daldeno.ecmlink.view.preferences;

import com.daldeno.ecmlink.model.UnitsModel;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class UnitsView extends AbstractView {

    /**
     * Supplies buffered value models by property name; the bean behind it must expose the seven
     * index properties named in initComponents.
     */
    private final PresentationModel model;

    // UI components -----------------------------------------------------------

    private JButton btnMetric;
    private JButton btnImperial;
    /**
     * Kept as fields so systemAction can write indexes directly; writing one also changes the
     * selection of the combo box bound to it.
     */
    private ValueModel airflowIndexModel;
    private ValueModel temperatureIndexModel;
    private ValueModel boostIndexModel;
    private ValueModel distanceIndexModel;
    private ValueModel injectorSizeIndexModel;
    private ValueModel fluidIndexModel;
    private ValueModel afMixtureIndexModel;
    /**
     * Each selection model wraps a fixed list from UnitsModel and uses the matching buffered index
     * model as its selection index holder.
     */
    private SelectionInList airflowSelectionModel;
    private SelectionInList temperatureSelectionModel;
    private SelectionInList boostSelectionModel;
    private SelectionInList distanceSelectionModel;
    private SelectionInList injectorSizeSelectionModel;
    private SelectionInList fluidSelectionModel;
    private SelectionInList afMixtureSelectionModel;
    private JComboBox cbAirflow;
    private JComboBox cbTemperature;
    private JComboBox cbBoost;
    private JComboBox cbDistance;
    private JComboBox cbInjectorSize;
    /**
     * Bound to the fluid pressure list and shown under the "Fluid pressure:" label.
     */
    private JComboBox cbFuel;
    private JComboBox cbAfMixture;

    // end UI components ---------------------------------------------------------

    public UnitsView(PresentationModel model) {
        // Only stores the model; no components exist until buildPanel runs initComponents.
        this.model = model;
    }

    // View creation -----------------------------------------------------------

    protected JComponent buildPanel() {
        // Creates and binds the components that the add calls below place; each call of buildPanel
        // makes a fresh set.
        initComponents();

        // 1. Create the row specification first
        final RowSpec prefRowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        final RowSpec separatorGapRowSpec = DialogUtil.SEPARATOR_GAP_ROWSPEC;
        final RowSpec relatedGapRowSpec = DialogUtil.RELATED_GAP_ROWSPEC;
        final RowSpec intersectGapRowSpec = DialogUtil.INTER_SECT_GAP_ROWSPEC;

        // 2. Create the column specifications
        List<ColumnSpec> columnSpecs = new ArrayList<ColumnSpec>();
        // Five columns: indent, right-aligned labels, label gap, components, and a glue column
        // that takes up any extra width.
        columnSpecs.add(DialogUtil.INDENT_COLSPEC);
        columnSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        columnSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        columnSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        columnSpecs.add(DialogUtil.GLUE_COLSPEC);

        // 3. Create row specifications
        List<RowSpec> rowSpecs = new ArrayList<RowSpec>();
        // Display Units
        ListUtil.add(rowSpecs, prefRowSpec, separatorGapRowSpec);
        // The separator used rows 1 and 2; these six pairs give rows 3 to 14, so the label rows
        // fall on the odd rows 3, 5, 7, 9, 11 and 13.
        ListUtil.add(rowSpecs, prefRowSpec, relatedGapRowSpec);
        ListUtil.add(rowSpecs, prefRowSpec, relatedGapRowSpec);
        ListUtil.add(rowSpecs, prefRowSpec, relatedGapRowSpec);
        ListUtil.add(rowSpecs, prefRowSpec, relatedGapRowSpec);
        ListUtil.add(rowSpecs, prefRowSpec, relatedGapRowSpec);
        ListUtil.add(rowSpecs, prefRowSpec, relatedGapRowSpec);
        // System
        ListUtil.add(rowSpecs, prefRowSpec, DialogUtil.UNRELATED_GAP_ROWSPEC);
        // Row 17 holds the two buttons and has no trailing gap.
        ListUtil.add(rowSpecs, prefRowSpec);

        // 4. Create overall layout
        final FormLayout layout = DialogUtil.createFormLayout(columnSpecs, rowSpecs);
        // Grouping columns 2 and 4 makes the label and component columns equally wide, so the two
        // buttons placed in them match in width.
        layout.setColumnGroups(new int[][]{{2, 4}});

        // 5. Create the PanelBuilder and build the panel
        final PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        // Non-opaque, so the background of the containing panel shows through.
        builder.getPanel().setOpaque(false);

        // 6. Add components to the panel
        final CellConstraints cc = new CellConstraints();

        // Row 1, spanning all five columns.
        builder.addSeparator("Displayed Units", cc.xyw(1, 1, 5));

        int rowIndex = 3; // skip the separator and its gap row

        // CellConstraints.xy sets the fields of cc and returns cc itself, so the label constraints
        // are cloned before the second xy call changes cc again for the combo box. Without the
        // clone, both would share one cell.
        builder.addLabel("Airflow mass:", (CellConstraints) cc.xy(2, rowIndex).clone(), cbAirflow, cc.xy(4, rowIndex));
        rowIndex += 2;

        builder.addLabel("Temperature:", (CellConstraints) cc.xy(2, rowIndex).clone(), cbTemperature, cc.xy(4, rowIndex));
        rowIndex += 2;

        builder.addLabel("Air pressure:", (CellConstraints) cc.xy(2, rowIndex).clone(), cbBoost, cc.xy(4, rowIndex));
        rowIndex += 2;

        // Fluid pressure is shown before distance, which differs from the order of the fields;
        // each row still advances rowIndex by 2 to skip its gap row.
        builder.addLabel("Fluid pressure:", (CellConstraints) cc.xy(2, rowIndex).clone(), cbFuel, cc.xy(4, rowIndex));
        rowIndex += 2;

        builder.addLabel("Distance:", (CellConstraints) cc.xy(2, rowIndex).clone(), cbDistance, cc.xy(4, rowIndex));
        rowIndex += 2;

        builder.addLabel("Injector size:", (CellConstraints) cc.xy(2, rowIndex).clone(), cbInjectorSize, cc.xy(4, rowIndex));
        rowIndex += 2;

        builder.addLabel("A/F mixture:", (CellConstraints) cc.xy(2, rowIndex).clone(), cbAfMixture, cc.xy(4, rowIndex));
        // After seven rows rowIndex is 3 + 7 × 2 = 17, the button row.
        rowIndex += 2;

        // FILL stretches each button horizontally to the width of its grouped column.
        builder.add(btnMetric, cc.xy(2, rowIndex, CellConstraints.FILL, CellConstraints.DEFAULT));
        builder.add(btnImperial, cc.xy(4, rowIndex, CellConstraints.FILL, CellConstraints.DEFAULT));

        return builder.getPanel();
    }

    private void initComponents() {
        btnMetric = new JButton("Metric");
        btnImperial = new JButton("Imperial");

        // systemAction is a field initializer and runs during construction, so it is non-null
        // here; both buttons share it and it tells them apart by event source.
        btnMetric.addActionListener(systemAction);
        btnImperial.addActionListener(systemAction);

        // The same three steps repeat for each category: wrap the list, fetch the buffered index
        // property, and make it the selection index holder.
        airflowSelectionModel = new SelectionInList(UnitsModel.SELECT_LIST_AIRFLOW_MASS);
        airflowIndexModel = model.getBufferedModel("airflowMassIndex");
        airflowSelectionModel.setSelectionIndexHolder(airflowIndexModel);

        temperatureSelectionModel = new SelectionInList(UnitsModel.SELECT_LIST_TEMPERATURE);
        temperatureIndexModel = model.getBufferedModel("temperatureIndex");
        temperatureSelectionModel.setSelectionIndexHolder(temperatureIndexModel);

        boostSelectionModel = new SelectionInList(UnitsModel.SELECT_LIST_BOOST_PRESSURE);
        boostIndexModel = model.getBufferedModel("boostPressureIndex");
        boostSelectionModel.setSelectionIndexHolder(boostIndexModel);

        distanceSelectionModel = new SelectionInList(UnitsModel.SELECT_LIST_DISTANCE);
        distanceIndexModel = model.getBufferedModel("distanceIndex");
        distanceSelectionModel.setSelectionIndexHolder(distanceIndexModel);

        injectorSizeSelectionModel = new SelectionInList(UnitsModel.SELECT_LIST_INJECTOR_SIZE);
        injectorSizeIndexModel = model.getBufferedModel("injectorSizeIndex");
        injectorSizeSelectionModel.setSelectionIndexHolder(injectorSizeIndexModel);

        fluidSelectionModel = new SelectionInList(UnitsModel.SELECT_LIST_FLUID_PRESSURE);
        fluidIndexModel = model.getBufferedModel("fluidPressureIndex");
        fluidSelectionModel.setSelectionIndexHolder(fluidIndexModel);

        afMixtureSelectionModel = new SelectionInList(UnitsModel.SELECT_LIST_AF_MIXTURE);
        afMixtureIndexModel = model.getBufferedModel("afMixtureIndex");
        afMixtureSelectionModel.setSelectionIndexHolder(afMixtureIndexModel);

        // The combo box reads the list and selection from its selection model, so a choice the
        // user makes goes through to the buffered index property.
        cbAirflow = BasicComponentFactory.createComboBox(airflowSelectionModel);
        cbTemperature = BasicComponentFactory.createComboBox(temperatureSelectionModel);
        cbBoost = BasicComponentFactory.createComboBox(boostSelectionModel);
        cbDistance = BasicComponentFactory.createComboBox(distanceSelectionModel);
        cbInjectorSize = BasicComponentFactory.createComboBox(injectorSizeSelectionModel);
        cbFuel = BasicComponentFactory.createComboBox(fluidSelectionModel);
        cbAfMixture = BasicComponentFactory.createComboBox(afMixtureSelectionModel);
    }


    // View Actions ------------------------------------------------------------

    ActionListener systemAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Compares by reference against the buttons created in initComponents, which is also
            // the only place this listener is attached.
            if (e.getSource() == btnMetric) {
                // Each setValue goes into the buffer and, through the selection index holder,
                // updates the combo box that shows it.
                airflowIndexModel.setValue(UnitsModel.INDEX_AIRFLOW_MASS_GRAMS);
                temperatureIndexModel.setValue(UnitsModel.INDEX_TEMPERATURE_C);
                boostIndexModel.setValue(UnitsModel.INDEX_BOOST_PRESSURE_BAR);
                distanceIndexModel.setValue(UnitsModel.INDEX_DISTANCE_KILOMETERS);
                injectorSizeIndexModel.setValue(UnitsModel.INDEX_INJECTOR_SIZE_CCPMIN);
                // The A/F mixture index is not set in either branch, so it keeps whatever the user
                // chose.
                fluidIndexModel.setValue(UnitsModel.INDEX_FLUID_PRESSURE_KPA);
            }
            else if (e.getSource() == btnImperial) {
                // Sets the same six categories as the metric branch, using the imperial indexes.
                airflowIndexModel.setValue(UnitsModel.INDEX_AIRFLOW_MASS_POUNDS);
                temperatureIndexModel.setValue(UnitsModel.INDEX_TEMPERATURE_F);
                boostIndexModel.setValue(UnitsModel.INDEX_BOOST_PRESSURE_PSI);
                distanceIndexModel.setValue(UnitsModel.INDEX_DISTANCE_MILES);
                injectorSizeIndexModel.setValue(UnitsModel.INDEX_INJECTOR_SIZE_LBPHR);
                fluidIndexModel.setValue(UnitsModel.INDEX_FLUID_PRESSURE_PSI);
            }
        }
    };

}
