/*
 * Builds the MAF compensation editor panel: a chart and table driven by an MAFV3DataAdapter, plus
 * option controls bound to value models in MAFV3RecordModel. buildPanel must run first, since it
 * calls initComponents, which creates the adapter and ChtTblBuilder and then runs initTable and
 * initChart to create every control that buildPanel and buildOptionPanel lay out. The base MAF
 * combo and the adapter's mafType both follow model.mdlMafSelector, so a choice in the combo
 * reaches the chart through that shared model. Which MAF types are offered depends on the device
 * generation and the model's compensation version flags.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.gui.FloatRect;
import com.daldeno.ecmlink.gui.chart.Chart;
import com.daldeno.ecmlink.gui.chart.ChtTblBuilder;
import com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.model.ComboMap;
import com.daldeno.ecmlink.util.model.Integer2ComboFilter;
import com.daldeno.ecmlink.util.model.Number2IntegerFilter;
import com.daldeno.ecmlink.util.model.PropertyConnector2;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.daldeno.ecmlink.util.ui.ActionWrapper;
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

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;

public class MAFV3RecordView extends AbstractView
{

	private JComboBox comboBaseMaf;
	private JComboBox comboTemplate;
	private JButton btnUseTemplate;
	private JSpinner spnrGlobalAdj;
	private JButton btnChangeGlobal;
	/**
	 * Stays null when the model has no mdlNoSDMAFComp, and buildOptionPanel then leaves out its
	 * row.
	 */
	private JCheckBox cbNoSDMAFComp;

	/**
	 * Created in initComponents, so this and chtTblBuilder are null until buildPanel has run.
	 */
	private MAFV3DataAdapter dataAdapter;
	private ChtTblBuilder chtTblBuilder;

	private final MAFV3RecordModel model;

	public MAFV3RecordView(MAFV3RecordModel model)
	{
		super();
		this.model = model;
	}

	/**
	 * Needs chtTblBuilder, so it only works after buildPanel has built the view.
	 */
	public void resetViewport()
	{
		chtTblBuilder.getChart().resetViewport();
	}

	public MAFV3DataAdapter getDataAdapter()
	{
		return dataAdapter;
	}

	public Component getDefaultFocusComponent()
	{
		return chtTblBuilder.getChart();
	}

	/*-------------------------------------------------------------------*\
	| Initialization
	\*-------------------------------------------------------------------*/

	private void initComponents()
	{
		//data adapter & table & chart
		dataAdapter = new MAFV3DataAdapter(model);
		// The builder wraps the adapter and the adapter then creates its table actions on it;
		// initTable and initChart both read the builder's table and chart, so they must come after
		// these two lines.
		chtTblBuilder = new ChtTblBuilder(dataAdapter);
		dataAdapter.createTableActions(chtTblBuilder);
		initTable();
		initChart();

		// template selector
		SelectionInList list = new SelectionInList(
				new PropertyAdapter(dataAdapter, "templateSelectionNames", true));
		// The combo's list comes from the adapter's templateSelectionNames and its selection is
		// read from and written to templateSelectionIndex, so picking an entry updates the adapter
		// directly.
		list.setSelectionIndexHolder(
				new PropertyAdapter(dataAdapter, "templateSelectionIndex", true));
		comboTemplate = new JComboBox(new ComboBoxAdapter(list));
		btnUseTemplate = new UIFButton(dataAdapter.getUseTemplateAction());
	}

	/**
	 * Configures the chart and adds listeners and such
	 */
	private void initChart()
	{
		Chart chart = chtTblBuilder.getChart();

		// The far extent of the chart scales with this value: 2400 for V5 compensation and 3600
		// otherwise.
		final float specY = model.isV5MAFComp ? 2400f : 3600f;

		//fix mins and maxim positions for chart viewport
		FloatRect maxViewport = new FloatRect();
		// Bounds the default display type's viewport using 0, -50, the rounded specY and 70 as
		// corners, so scrolling and zooming stay inside that region.
		maxViewport.setCorners(0, -50, Math.round(specY), 70);
		dataAdapter.setMaxViewportForDisplayType(
				ChtTblDataAdapter.DEFAULT_DISPLAY_TYPE, maxViewport);

		// setup minor grids
		FloatRect grid = new FloatRect(0, 0, 100, 10);
		// Sets the minor grid spacing for the default display type.
		dataAdapter.setGridForDisplayType(
				ChtTblDataAdapter.DEFAULT_DISPLAY_TYPE, grid);

		// alter axis positions
		chart.setXAxisLoc(0);
		chart.setYAxisLoc(0);

		// alter marker sizes for chart
		chtTblBuilder.getYDesc().setMarkerSize((4f / 350f) * specY);
		// Marker size scales with specY so markers keep the same look at either scale: 3600 gives
		// 4/350 × 3600 ≈ 41.14 for data points and ≈ 32.91 for the template, while 2400 gives ≈
		// 27.43 and ≈ 21.94. The viewport is reset after the bounds and markers are set.
		chtTblBuilder.getTemplateDesc().setMarkerSize((4f / 350f) * specY * 0.8f);
		chtTblBuilder.resetViewport();

		//add default listeners
		chtTblBuilder.addDefaultValueChangeActions(chart, false);
		chart.addMouseListener(dataAdapter.getPopupListener(chtTblBuilder.getDataTable()));
	}

	/**
	 * Configures the table and adds listeners and stuff
	 */
	private void initTable()
	{
		HandyJTable dataTable = chtTblBuilder.getDataTable();

		// attach listeners
		chtTblBuilder.addDefaultValueChangeActions(dataTable, true);

		//setup the points mafselector number is the key,
		//	and the combobox selector is the visible
		//	linkage uses the name of the combo items
		PropertyConnector2 connector = new PropertyConnector2(
				model.mdlMafSelector, "value",
				dataAdapter, "mafType");
		// The filter is set before updateProperty2, so the first transfer from mdlMafSelector to
		// the adapter's mafType already goes through it.
		connector.setValueFilter(new Number2IntegerFilter());
		connector.updateProperty2();

		// Wraps the same mdlMafSelector that feeds mafType, so the combo and the chart follow one
		// value.
		mafSelectorComboPlug = new ValueModelPlug(model.mdlMafSelector, null);
		ComboMap[] mafMapList;

		// 1G devices get the list that includes 2G DSM (value 4). The V3 flag is checked first,
		// then V4, and any other case falls through to the V5 list.
		if (ECMLinkDeviceMap.is1GDSMDevice(model.deviceId))
		{
			mafMapList = model.isV3MAFComp ? mafSelect1GV3Map :
					model.isV4MAFComp ? mafSelect1GV4Map : mafSelect1GV5Map;
		}
		else
		{
			mafMapList = model.isV3MAFComp ? mafSelect2GV3Map
					: model.isV4MAFComp ? mafSelect2GV4Map : mafSelect2GV5Map;
		}

		// Built with 0 and the chosen list's first entry (Stock), then given every entry of that
		// list as a valid combo.
		Integer2ComboFilter filter = new Integer2ComboFilter(0, mafMapList[0]);
		filter.addValidCombos(mafMapList);
		mafSelectorComboPlug.addObjectFilter(filter);
		comboBaseMaf = BasicComponentFactory.createComboBox(
				new SelectionInList(mafMapList, mafSelectorComboPlug));

		// global adjustment spinner
		spnrGlobalAdj = DialogUtil.createSpinnerTextField(
				model.mdlGlobalMAFAdj, "MAF scalar, scales value from table globally");

		// nosd compensation option if available
		if (model.mdlNoSDMAFComp != null)
		{
			// Only created when the model has this option; the null check in buildOptionPanel
			// depends on that.
			cbNoSDMAFComp = BasicComponentFactory.createCheckBox(
					model.mdlNoSDMAFComp, "Disable MAF compensation w/SD operation");
			cbNoSDMAFComp.setToolTipText("Disables active MAF compensation while running speed density");
		}

		//change global button
		ActionWrapper wrapper = new ActionWrapper(dataAdapter.getChangeGlobalAction());
		// Keeps the adapter's change-global action but shows the label from ECMLinkResources on
		// the button.
		wrapper.overrideValue(Action.NAME, ECMLinkResources.getString("ecmlink.globalmafbtn.label"));
		btnChangeGlobal = new JButton(wrapper);

		// right-click popup
		dataTable.addMouseListener(dataAdapter.getPopupListener(chtTblBuilder.getDataTable()));
	}

	@Override
	protected JComponent buildPanel()
	{
		// Must run before any layout code, since every field placed below is created here.
		initComponents();

		// Two columns (an indent and a growing fill column) and seven rows: separator, gap, table
		// (the only growing row), section gap, separator, gap, options.
		List<ColumnSpec> colSpecs = new ArrayList();
		colSpecs.add(DialogUtil.INDENT_COLSPEC);
		colSpecs.add(DialogUtil.FILL_PREF_GROW_COLSPEC);

		List<RowSpec> rowSpecs = new ArrayList();
		ListUtil.add(rowSpecs, DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC, DialogUtil.SEPARATOR_GAP_ROWSPEC);
		ListUtil.add(rowSpecs, DialogUtil.FILL_DEFAULT_GROW_ROWSPEC, DialogUtil.INTER_SECT_GAP_ROWSPEC);
		ListUtil.add(rowSpecs, DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC, DialogUtil.SEPARATOR_GAP_ROWSPEC);
		ListUtil.add(rowSpecs, DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);

		FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);
		PanelBuilder builder = new PanelBuilder(layout);
		builder.getPanel().setOpaque(false);

		CellConstraints cons = new CellConstraints();
		// row steps by 2 to skip gap rows, so the separators land on rows 1 and 5, the chart/table
		// panel on row 3 and the options on row 7.
		int row = 1;

		// TABLE
		builder.addSeparator("Active MAF Compensation", cons.xyw(1, row, 2));
		row += 2;
		builder.add(chtTblBuilder.getPanel(), cons.xy(2, row));

		//add option panel
		row += 2;
		builder.addSeparator("Options", cons.xyw(1, row, 2));
		row += 2;
		builder.add(buildOptionPanel(), cons.xy(2, row));

		return builder.getPanel();
	}

	/**
	 * Creates separate panel for option controls
	 */
	protected JComponent buildOptionPanel()
	{
		// Nine columns alternating controls and gaps, so controls fall on the odd columns 1 to 9.
		List<ColumnSpec> colSpecs = new ArrayList();
		colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
		colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);
		colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
		colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
		colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);

		List<RowSpec> rowSpecs = new ArrayList();
		rowSpecs.add(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
		rowSpecs.add(DialogUtil.RELATED_GAP_ROWSPEC);
		rowSpecs.add(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
		// Two rows by default, with a gap and a third row only when the no-SD checkbox exists.
		if (cbNoSDMAFComp != null)
		{
			rowSpecs.add(DialogUtil.RELATED_GAP_ROWSPEC);
			rowSpecs.add(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
		}

		FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);
		// Columns 3 and 5 are kept the same width, so the base MAF combo lines up with the
		// template combo and the Global scalar label with the Use template button.
		layout.setColumnGroups(new int[][]{{3, 5}});
		PanelBuilder builder = new PanelBuilder(layout);
		builder.getPanel().setOpaque(false);

		CellConstraints cons = new CellConstraints();
		int row = 1;
		// BODY
		builder.addLabel("Base MAF type:", cons.xy(1, row));
		builder.add(comboBaseMaf, cons.xy(3, row));
		builder.addLabel("Global scalar:", cons.xy(5, row, CellConstraints.RIGHT, CellConstraints.DEFAULT));
		builder.add(spnrGlobalAdj, cons.xy(7, row));
		builder.add(btnChangeGlobal, cons.xy(9, row));

		row += 2;
		builder.addLabel("Display template:", cons.xy(1, row));
		builder.add(comboTemplate, cons.xy(3, row));
		builder.add(btnUseTemplate, cons.xy(5, row));
		if (cbNoSDMAFComp != null)
		{
			row += 2;
			// Spans columns 3 to 9 (width 7) under the two combos.
			builder.add(cbNoSDMAFComp, cons.xyw(3, row, 7));
		}

		return builder.getPanel();
	}

	// ------- selector map constants ----------------

	ValueModelPlug mafSelectorComboPlug;
	/**
	 * Display names for the MAF selector combos below.
	 */
	static final String DISPLAY_NAME_STOCK = "Stock";
	static final String DISPLAY_NAME_2G = "2G DSM";
	static final String DISPLAY_NAME_EVO8 = "EVO8/3G";
	static final String DISPLAY_NAME_GM3 = "GM 3\" (25180303)";
	static final String DISPLAY_NAME_GM35 = "GM 3.5\" (25179711)";
	static final String DISPLAY_NAME_GM375 = "GM 3.75\" (25318411)";
	static final String DISPLAY_NAME_SD = "Speed Density";

	/**
	 * Each ComboMap pairs the selector value stored in mdlMafSelector with the name shown. V3
	 * lists offer values 0, 4, 5, 1 and 2.
	 */
	ComboMap[] mafSelect1GV3Map = {
			new ComboMap(0, DISPLAY_NAME_STOCK),
			new ComboMap(4, DISPLAY_NAME_2G),
			new ComboMap(5, DISPLAY_NAME_EVO8),
			new ComboMap(1, DISPLAY_NAME_GM3),
			new ComboMap(2, DISPLAY_NAME_GM35)
	};
	//same as 1G but no 2g
	ComboMap[] mafSelect2GV3Map = {
			new ComboMap(0, DISPLAY_NAME_STOCK),
			new ComboMap(5, DISPLAY_NAME_EVO8),
			new ComboMap(1, DISPLAY_NAME_GM3),
			new ComboMap(2, DISPLAY_NAME_GM35),
	};

	/**
	 * V4 adds GM 3.75" (3) and Speed Density (6) to the V3 choices.
	 */
	ComboMap[] mafSelect1GV4Map = new ComboMap[]{
			new ComboMap(0, DISPLAY_NAME_STOCK),
			new ComboMap(4, DISPLAY_NAME_2G),
			new ComboMap(5, DISPLAY_NAME_EVO8),
			new ComboMap(1, DISPLAY_NAME_GM3),
			new ComboMap(2, DISPLAY_NAME_GM35),
			new ComboMap(3, DISPLAY_NAME_GM375),
			new ComboMap(6, DISPLAY_NAME_SD),
	};
	ComboMap[] mafSelect2GV4Map = new ComboMap[]{
			new ComboMap(0, DISPLAY_NAME_STOCK),
			new ComboMap(5, DISPLAY_NAME_EVO8),
			new ComboMap(1, DISPLAY_NAME_GM3),
			new ComboMap(2, DISPLAY_NAME_GM35),
			new ComboMap(3, DISPLAY_NAME_GM375),
			new ComboMap(6, DISPLAY_NAME_SD),
	};

	/**
	 * V5 lists keep only Stock, 2G DSM, EVO8/3G and Speed Density, with the GM entries left out.
	 */
	ComboMap[] mafSelect1GV5Map = new ComboMap[]{
			new ComboMap(0, DISPLAY_NAME_STOCK),
			new ComboMap(4, DISPLAY_NAME_2G),
			new ComboMap(5, DISPLAY_NAME_EVO8),
			new ComboMap(6, DISPLAY_NAME_SD),
	};
	ComboMap[] mafSelect2GV5Map = new ComboMap[]{
			new ComboMap(0, DISPLAY_NAME_STOCK),
			new ComboMap(5, DISPLAY_NAME_EVO8),
			new ComboMap(6, DISPLAY_NAME_SD),
	};
}
