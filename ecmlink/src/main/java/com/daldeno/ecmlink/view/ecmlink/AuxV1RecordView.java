/*
 * Builds the form for the auxiliary settings record, with an optional ethanol-sensor section, a
 * secondary-maps section and a secondary-fuel section, each control bound to a value model from
 * the AuxV1RecordModel given at construction. buildPanel first calls initComponents, which creates
 * the bound check boxes and spinners and wires the enabling listeners. It then lays the controls
 * out row by row with FormLayout, nesting small sub-panels for label, field and unit groups. The
 * listener fields grey out controls whose setting has no effect given other model values,
 * including FPS, EGR and IdleSw values read from other tabs' models. Each listener is run once
 * right after it is registered, so the enabled state matches the model before any change event
 * arrives.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;

/**
 * Keeps every control in a field because initComponents, the layout methods and the listeners all
 * reach the same instances; none of them exist until buildPanel has been called.
 */
public class AuxV1RecordView extends AbstractRecordView {
	/**
	 * The ethanol fields stay null when the model has no ethanol value model, and buildPanel tests
	 * cbAuxMapsEthEnable to decide whether to lay out that section.
	 */
	private JCheckBox cbAuxMapsEthEnable;
	private JCheckBox cbAuxMapsEthInterpEnable;
	private JSpinner spnrAuxMapsE100Adj;
	private JSpinner spnrAuxMapsMinOctHz;
	private JSpinner spnrAuxMapsMaxOctHz;
	private JLabel lblE100Adj;
	private JLabel lblE100AdjUnits;
	private JLabel lblMinOctHz;
	private JLabel lblMinOctHzUnits;
	private JLabel lblMaxOctHz;
	private JLabel lblMaxOctHzUnits;

	private JCheckBox cbAuxMapsEnable;
	private JCheckBox cbAuxMapsFPS;
	private JCheckBox cbAuxMapsEGR;
	private JCheckBox cbAuxMapsIdleSw;

	private JCheckBox cbAuxFuelEnable;
	private JCheckBox cbAuxFuelFPS;
	private JCheckBox cbAuxFuelEGR;
	private JCheckBox cbAuxFuelIdleSw;
	private JCheckBox cbAuxFuelAlways;
	private JSpinner spnrAuxFuelDelay;
	private JSpinner spnrAuxFuelInjScale;
	private JSpinner spnrAuxFuelDeadtime;
	private JLabel lblDelay;
	private JLabel lblDelayUnits;
	private JLabel lblScale;
	private JLabel lblScaleUnits;
	private JLabel lblDeadtime;
	private JLabel lblDeadtimeunits;

	/**
	 * Supplies every value model the controls bind to and the listeners read; it is fixed at
	 * construction.
	 */
	private final AuxV1RecordModel model;

	/**
	 * Only stores the model; all components are created later, when buildPanel runs
	 * initComponents.
	 */
	public AuxV1RecordView(AuxV1RecordModel model) {
		this.model = model;
	}

	/**
	 * Each listener dereferences component fields, so each direct propertyChange(null) call must
	 * come after the components it touches are created; moving one above its create calls would
	 * throw a NullPointerException. The null event is harmless because the listeners ignore it and
	 * read current model values.
	 */
	private void initComponents() {
		// This single null check guards the whole ethanol group; the other ethanol value models
		// are used without their own check, so whenever mdlAuxMapsEthEnable is present they must
		// be present too.
		if (model.mdlAuxMapsEthEnable != null) {
			cbAuxMapsEthEnable = BasicComponentFactory.createCheckBox(model.mdlAuxMapsEthEnable, "Enable ethanol sensor (speed density operation and ethanol sensor required)");
			cbAuxMapsEthInterpEnable = BasicComponentFactory.createCheckBox(model.mdlAuxMapsEthInterpEnable, "Interpolate between Min and Max octane based on ethanol content");
			spnrAuxMapsE100Adj = DialogUtil.createSpinnerTextField(model.mdlAuxMapsEthAdj, "Percent adjustment to injector pulsewidth when ethanol sensor reports 100% ethanol");
			spnrAuxMapsMinOctHz = DialogUtil.createSpinnerTextField(model.mdlAuxMapsMinOctHz, "Ethanol percent at/below which MinOct maps will be used");
			spnrAuxMapsMaxOctHz = DialogUtil.createSpinnerTextField(model.mdlAuxMapsMaxOctHz, "Ethanol percent at/above which MaxOct maps will be used");

			lblE100Adj = new JLabel("Fuel increase at E100:");
			lblE100AdjUnits = new JLabel("%");
			lblMinOctHz = new JLabel("Use MinOct at & below:");
			lblMinOctHzUnits = new JLabel("% eth");
			lblMaxOctHz = new JLabel("Use MaxOct at & above:");
			lblMaxOctHzUnits = new JLabel("% eth");

			// Both the sensor switch and the interpolation switch feed one listener, because the
			// Min/Max fields depend on both values at once.
			model.mdlAuxMapsEthEnable.addValueChangeListener(auxMapsEthEnabler);
			model.mdlAuxMapsEthInterpEnable.addValueChangeListener(auxMapsEthEnabler);
			auxMapsEthEnabler.propertyChange(null);
		}

		// These models are used without a null check, so the secondary-maps and secondary-fuel
		// models must always be present.
		cbAuxMapsEnable = BasicComponentFactory.createCheckBox(model.mdlAuxMapsEnable, "Enable MinOct maps as secondary maps");
		cbAuxMapsEnable.setToolTipText("Disables LongTermOctane functionality and uses MinOct Tmng and Fuel maps as secondary maps instead");
		cbAuxMapsFPS = BasicComponentFactory.createCheckBox(model.mdlAuxMapsFPS, "Use secondary maps when custom FPS is active");
		cbAuxMapsFPS.setToolTipText("Requires custom FPS logic to be defined in FPS tab");
		cbAuxMapsEGR = BasicComponentFactory.createCheckBox(model.mdlAuxMapsEGR, "Use secondary maps when custom EGR is active");
		cbAuxMapsEGR.setToolTipText("Requires custom EGR logic to be defined in EGR tab");
		cbAuxMapsIdleSw = BasicComponentFactory.createCheckBox(model.mdlAuxMapsIdleSw, "Use secondary maps when IdleSw input is active");
		cbAuxMapsIdleSw.setToolTipText("Requires IdleSw simulation to be enabled in RPM/TPS tab");
		// Each secondary-maps condition check box has its own listener, registered on the master
		// switch and on the other-tab model it depends on, so a change on either side recomputes
		// its enabled state.
		model.mdlAuxMapsEnable.addValueChangeListener(auxMapsFPSEnabler);
		model.mdlPersistedFPSCntrlEnable.addValueChangeListener(auxMapsFPSEnabler);
		auxMapsFPSEnabler.propertyChange(null);
		model.mdlAuxMapsEnable.addValueChangeListener(auxMapsEGREnabler);
		model.mdlPersistedEGRCntrlEnable.addValueChangeListener(auxMapsEGREnabler);
		auxMapsEGREnabler.propertyChange(null);
		// IdleSw depends on three models, so its listener is added to all three.
		model.mdlAuxMapsEnable.addValueChangeListener(auxMapsIdleSwEnabler);
		model.mdlPersistedIdleSwEnable.addValueChangeListener(auxMapsIdleSwEnabler);
		model.mdlPersistedIdleSwSim.addValueChangeListener(auxMapsIdleSwEnabler);
		auxMapsIdleSwEnabler.propertyChange(null);

		cbAuxFuelEnable = BasicComponentFactory.createCheckBox(model.mdlAuxFuelEnable, "Enable secondary fuel adjustments (applied on top of primary)");
		cbAuxFuelEnable.setToolTipText("Enables a set of secondary fuel adjustments to be applied after primary");
		cbAuxFuelAlways = BasicComponentFactory.createCheckBox(model.mdlAuxFuelAlways, "Always apply secondary fuel adjustments");
		cbAuxFuelAlways.setToolTipText("Applies secondary fuel adjustments at all times");
		cbAuxFuelFPS = BasicComponentFactory.createCheckBox(model.mdlAuxFuelFPS, "Apply secondary fuel adjustments when custom FPS is active");
		cbAuxFuelFPS.setToolTipText("Requires custom FPS logic to be defined in FPS tab");
		cbAuxFuelEGR = BasicComponentFactory.createCheckBox(model.mdlAuxFuelEGR, "Apply secondary fuel adjustments when custom EGR is active");
		cbAuxFuelEGR.setToolTipText("Requires custom EGR logic to be defined in EGR tab");
		cbAuxFuelIdleSw = BasicComponentFactory.createCheckBox(model.mdlAuxFuelIdleSw, "Apply secondary fuel adjustments when IdleSw input is active");
		cbAuxFuelIdleSw.setToolTipText("Requires IdleSw simulation to be enabled in RPM/TPS tab");
		spnrAuxFuelDelay = DialogUtil.createSpinnerTextField(model.mdlAuxFuelDelayMills, "Time to wait after conditions are met before actually applying secondary adjustments");
		spnrAuxFuelInjScale = DialogUtil.createSpinnerTextField(model.mdlAuxInjScale, "Secondary fuel scalar applied on top of primary");
		spnrAuxFuelDeadtime = DialogUtil.createSpinnerTextField(model.mdlAuxInjDeadtime, "Deadtime adjustment applied on top of primary");

		// Same pattern as the secondary-maps listeners, but keyed on the secondary fuel switch
		// instead of the secondary maps switch.
		model.mdlAuxFuelEnable.addValueChangeListener(auxFuelFPSEnabler);
		model.mdlPersistedFPSCntrlEnable.addValueChangeListener(auxFuelFPSEnabler);
		auxFuelFPSEnabler.propertyChange(null);
		model.mdlAuxFuelEnable.addValueChangeListener(auxFuelEGREnabler);
		model.mdlPersistedEGRCntrlEnable.addValueChangeListener(auxFuelEGREnabler);
		auxFuelEGREnabler.propertyChange(null);
		model.mdlAuxFuelEnable.addValueChangeListener(auxFuelIdleSwEnabler);
		model.mdlPersistedIdleSwEnable.addValueChangeListener(auxFuelIdleSwEnabler);
		model.mdlPersistedIdleSwSim.addValueChangeListener(auxFuelIdleSwEnabler);
		auxFuelIdleSwEnabler.propertyChange(null);

		lblDelay = new JLabel("Adjustment delay:");
		lblDelayUnits = new JLabel("ms");
		lblScale = new JLabel("Secondary global adj:");
		lblScaleUnits = new JLabel("%");
		lblDeadtime = new JLabel("Deadtime adj:");
		lblDeadtimeunits = new JLabel("µsecs");

		// The components listed here are tied to the secondary fuel switch through
		// DialogUtil.installComponentEnabler. The FPS, EGR and IdleSw check boxes are not in the
		// list because the listeners above set their enabled state from the switch combined with a
		// second condition.
		DialogUtil.installComponentEnabler(model.mdlAuxFuelEnable,
				new Component[] { cbAuxFuelAlways, spnrAuxFuelDeadtime, spnrAuxFuelDelay, spnrAuxFuelInjScale, lblDelay, lblDelayUnits, lblDeadtime, lblDeadtimeunits, lblScale, lblScaleUnits });
	}

	/**
	 * Calls initComponents on every build, so a second call would create a fresh set of components
	 * and add the listeners to the models again.
	 */
	@Override
	protected JComponent buildPanel() {
		initComponents();

		// Four columns: an indent, a fixed 15 dlu step, the content column and a glue column. The
		// row list starts empty and rows are appended as each line is added.
		List<ColumnSpec> listc = new ArrayList<ColumnSpec>();
		listc.add(DialogUtil.INDENT_COLSPEC);
		listc.add(new ColumnSpec(Sizes.dluX(15)));
		listc.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.GLUE_COLSPEC);
		List<RowSpec> listr = new ArrayList<RowSpec>();
		FormLayout layout = DialogUtil.createFormLayout(listc, listr);
		PanelBuilder builder = new PanelBuilder(layout);
		builder.getPanel().setOpaque(false);
		CellConstraints c = new CellConstraints();

		// Lays out the ethanol section only when initComponents created it.
		if (cbAuxMapsEthEnable != null) {
			// Each line appends a pair of rows, a content row and a gap row, and nextLine(2) steps
			// over both so the next append lands on a fresh content row. The separator starts at
			// column 1 so that it spans from the indent.
			builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
			builder.setColumn(1);
			builder.addSeparator("Ethanol Sensor");
			builder.nextLine(2); builder.setColumn(2);
			builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
			// Starting at column 2, a width of getColumnCount() - 1 covers columns 2 through 4
			// with the four columns listed. Sub-options start at column 3 with width
			// getColumnCount() - 2, reaching column 4 as well, so they sit one 15 dlu step inside
			// their master check box.
			builder.add(cbAuxMapsEthEnable, c.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
			builder.nextLine(2); builder.setColumn(2);
			builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
			builder.setColumn(3);
			// The nested ethanol panel occupies only the content column.
			builder.add(buildEthMinMaxPanel(), c.xy(builder.getColumn(), builder.getRow()));

			builder.nextLine(2); builder.setColumn(2);
		}

		builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
		builder.setColumn(1);
		builder.addSeparator("Secondary Maps");
		builder.nextLine(2); builder.setColumn(2);

		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		// Master switch at column 2; the three condition check boxes below are indented to column
		// 3 and enabled by their listeners.
		builder.add(cbAuxMapsEnable, c.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
		builder.nextLine(2); builder.setColumn(2);
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		builder.setColumn(3);
		builder.add(cbAuxMapsFPS, c.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 2));
		builder.nextLine(2); builder.setColumn(2);
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		builder.setColumn(3);
		builder.add(cbAuxMapsEGR, c.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 2));
		builder.nextLine(2); builder.setColumn(2);
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		builder.setColumn(3);
		builder.add(cbAuxMapsIdleSw, c.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 2));
		builder.nextLine(2); builder.setColumn(2);

		builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
		builder.setColumn(1);
		builder.addSeparator("Secondary Fuel Adjustments");
		builder.nextLine(2); builder.setColumn(2);
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		builder.add(cbAuxFuelEnable, c.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
		builder.nextLine(2); builder.setColumn(2);
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		builder.setColumn(3);
		// The delay, scale and deadtime sub-panel sits directly under the fuel switch, above the
		// Always option and the condition check boxes.
		builder.add(buildSecondaryFuelPanel(), c.xy(builder.getColumn(), builder.getRow()));
		builder.nextLine(2); builder.setColumn(2);
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		builder.setColumn(3);
		builder.add(cbAuxFuelAlways, c.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 2));
		builder.nextLine(2); builder.setColumn(2);
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		builder.setColumn(3);
		builder.add(cbAuxFuelFPS, c.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 2));
		builder.nextLine(2); builder.setColumn(2);
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		builder.setColumn(3);
		builder.add(cbAuxFuelEGR, c.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 2));
		builder.nextLine(2); builder.setColumn(2);
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		builder.setColumn(3);
		builder.add(cbAuxFuelIdleSw, c.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 2));
		builder.nextLine(2); builder.setColumn(2);

		return builder.getPanel();
	}

	/**
	 * Twelve columns form two label, field and unit groups. A related column gap at column 6
	 * separates them, so the second group starts at column 7.
	 */
	private JComponent buildSecondaryFuelPanel() {
		List<ColumnSpec> listc = new ArrayList<ColumnSpec>();
		listc.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		listc.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		listc.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_COLUMN_GAP_COLSPEC);
		listc.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		listc.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		listc.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		List<RowSpec> listr = new ArrayList<RowSpec>();
		FormLayout layout = DialogUtil.createFormLayout(listc, listr);
		PanelBuilder builder = new PanelBuilder(layout);
		builder.getPanel().setOpaque(false);
		CellConstraints c = new CellConstraints();

		// Line 1
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		// Delay sits alone on the first line; scale and deadtime share the second line, at columns
		// 1 and 7.
		DialogUtil.addTriplet(builder, lblDelay, spnrAuxFuelDelay, lblDelayUnits, c.xy(1, builder.getRow()));
		builder.nextLine(2); builder.setColumn(2);

		// Line 2
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		DialogUtil.addTriplet(builder, lblScale, spnrAuxFuelInjScale, lblScaleUnits, c.xy(1, builder.getRow()));
		DialogUtil.addTriplet(builder, lblDeadtime, spnrAuxFuelDeadtime, lblDeadtimeunits, c.xy(7, builder.getRow()));
		builder.nextLine(2); builder.setColumn(2);

		return builder.getPanel();
	}

	/**
	 * Holds only the E100 adjustment group in six columns. It adds the same label, spinner and
	 * unit components as buildEthMinMaxPanel, and a Swing component can sit in only one container,
	 * so they end up in whichever panel adds them last.
	 */
	private JComponent buildEthAdjPanel() {
		List<ColumnSpec> listc = new ArrayList<ColumnSpec>();
		listc.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		listc.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		listc.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		List<RowSpec> listr = new ArrayList<RowSpec>();
		FormLayout layout = DialogUtil.createFormLayout(listc, listr);
		PanelBuilder builder = new PanelBuilder(layout);
		builder.getPanel().setOpaque(false);
		CellConstraints c = new CellConstraints();

		// Line 1
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		DialogUtil.addTriplet(builder, lblE100Adj, spnrAuxMapsE100Adj, lblE100AdjUnits, c.xy(1, builder.getRow()));
		builder.nextLine(2); builder.setColumn(2);

		return builder.getPanel();
	}

	/**
	 * Three lines: the E100 adjustment group, the interpolation check box, and the Min and Max
	 * octane groups side by side at columns 1 and 7.
	 */
	private JComponent buildEthMinMaxPanel() {
		List<ColumnSpec> listc = new ArrayList<ColumnSpec>();
		listc.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		listc.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		listc.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_COLUMN_GAP_COLSPEC);
		listc.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		listc.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		listc.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
		listc.add(DialogUtil.RELATED_GAP_COLSPEC);
		List<RowSpec> listr = new ArrayList<RowSpec>();
		FormLayout layout = DialogUtil.createFormLayout(listc, listr);
		PanelBuilder builder = new PanelBuilder(layout);
		builder.getPanel().setOpaque(false);
		CellConstraints c = new CellConstraints();

		// Line 1
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		DialogUtil.addTriplet(builder, lblE100Adj, spnrAuxMapsE100Adj, lblE100AdjUnits, c.xy(1, builder.getRow()));
		// Resets the column to 1 so the check box on the next line, placed through getColumn(),
		// starts at the left edge.
		builder.nextLine(2); builder.setColumn(1);

		// Line 2
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		// With the twelve columns listed, a width of getColumnCount() - 1 = 11 spans columns 1
		// through 11, stopping before the trailing gap column.
		builder.add(cbAuxMapsEthInterpEnable, c.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
		builder.nextLine(2); builder.setColumn(1);

		// Line 3
		builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
		DialogUtil.addTriplet(builder, lblMinOctHz, spnrAuxMapsMinOctHz, lblMinOctHzUnits, c.xy(1, builder.getRow()));
		DialogUtil.addTriplet(builder, lblMaxOctHz, spnrAuxMapsMaxOctHz, lblMaxOctHzUnits, c.xy(7, builder.getRow()));
		builder.nextLine(2); builder.setColumn(1);

		return builder.getPanel();
	}

	/**
	 * Enables the E100 controls and the interpolation box from the sensor switch alone, and the
	 * Min/Max controls only when both switches are on. For example, ethEnable true and
	 * interpEnable false leave the E100 label, spinner, unit and interpolation box enabled but all
	 * six Min/Max components disabled. With ethEnable false, everything is disabled whatever
	 * interpEnable holds. The Boolean casts unbox, so a null model value would throw a
	 * NullPointerException.
	 */
	PropertyChangeListener auxMapsEthEnabler = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			boolean ethEnable = (Boolean) model.mdlAuxMapsEthEnable.getValue();
			boolean interpEnable = (Boolean) model.mdlAuxMapsEthInterpEnable.getValue();
			lblE100Adj.setEnabled(ethEnable);
			spnrAuxMapsE100Adj.setEnabled(ethEnable);
			lblE100AdjUnits.setEnabled(ethEnable);
			cbAuxMapsEthInterpEnable.setEnabled(ethEnable);
			lblMinOctHz.setEnabled(ethEnable && interpEnable);
			lblMinOctHzUnits.setEnabled(ethEnable && interpEnable);
			lblMaxOctHz.setEnabled(ethEnable && interpEnable);
			lblMaxOctHzUnits.setEnabled(ethEnable && interpEnable);
			spnrAuxMapsMinOctHz.setEnabled(ethEnable && interpEnable);
			spnrAuxMapsMaxOctHz.setEnabled(ethEnable && interpEnable);
		}
	};

	/**
	 * Enables the FPS option only when secondary maps are on and FPS control is enabled; if either
	 * is false, the box is disabled.
	 */
	PropertyChangeListener auxMapsFPSEnabler = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			boolean auxEnable = (Boolean) model.mdlAuxMapsEnable.getValue();
			boolean fpsCntrlEnable = (Boolean) model.mdlPersistedFPSCntrlEnable.getValue();
			cbAuxMapsFPS.setEnabled(auxEnable && fpsCntrlEnable);
		}
	};

	/**
	 * Same rule as the FPS listener, using the EGR control model.
	 */
	PropertyChangeListener auxMapsEGREnabler = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			boolean auxEnable = (Boolean) model.mdlAuxMapsEnable.getValue();
			boolean egrCntrlEnable = (Boolean) model.mdlPersistedEGRCntrlEnable.getValue();
			cbAuxMapsEGR.setEnabled(auxEnable && egrCntrlEnable);
		}
	};

	/**
	 * Enabled only when the master switch is on and either the IdleSw input is not enabled or its
	 * simulation is on. For example, master true, idleSwEnable true and idleSwSim false give true
	 * && (false || false), so the box is disabled. With idleSwEnable false, it is enabled whatever
	 * idleSwSim holds.
	 */
	PropertyChangeListener auxMapsIdleSwEnabler = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			boolean auxEnable = (Boolean) model.mdlAuxMapsEnable.getValue();
			boolean idleSwEnable = (Boolean) model.mdlPersistedIdleSwEnable.getValue();
			boolean idleSwSim = (Boolean) model.mdlPersistedIdleSwSim.getValue();
			cbAuxMapsIdleSw.setEnabled(auxEnable && (!idleSwEnable || idleSwSim));
		}
	};

	/**
	 * Mirrors auxMapsFPSEnabler, but the master condition is the secondary fuel switch.
	 */
	PropertyChangeListener auxFuelFPSEnabler = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			boolean auxEnable = (Boolean) model.mdlAuxFuelEnable.getValue();
			boolean fpsCntrlEnable = (Boolean) model.mdlPersistedFPSCntrlEnable.getValue();
			cbAuxFuelFPS.setEnabled(auxEnable && fpsCntrlEnable);
		}
	};

	/**
	 * Mirrors auxMapsEGREnabler, keyed on the secondary fuel switch.
	 */
	PropertyChangeListener auxFuelEGREnabler = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			boolean auxEnable = (Boolean) model.mdlAuxFuelEnable.getValue();
			boolean egrCntrlEnable = (Boolean) model.mdlPersistedEGRCntrlEnable.getValue();
			cbAuxFuelEGR.setEnabled(auxEnable && egrCntrlEnable);
		}
	};

	/**
	 * Same IdleSw rule as auxMapsIdleSwEnabler, with the secondary fuel switch as the master
	 * condition.
	 */
	PropertyChangeListener auxFuelIdleSwEnabler = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			boolean auxEnable = (Boolean) model.mdlAuxFuelEnable.getValue();
			boolean idleSwEnable = (Boolean) model.mdlPersistedIdleSwEnable.getValue();
			boolean idleSwSim = (Boolean) model.mdlPersistedIdleSwSim.getValue();
			cbAuxFuelIdleSw.setEnabled(auxEnable && (!idleSwEnable || idleSwSim));
		}
	};
}
