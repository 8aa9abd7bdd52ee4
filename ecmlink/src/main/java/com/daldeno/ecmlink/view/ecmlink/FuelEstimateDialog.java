package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPref;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;
import com.daldeno.ecmlink.device.data.prefsedit.TextEditPref;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.model.UnitsModel;
import com.daldeno.ecmlink.util.ui.ActionWrapper;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif.AbstractDialog;
import com.jgoodies.uif.util.Resizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Dialog that estimates a global fuel adjustment from the injector size,
 * the base fuel pressure and the stoichiometric ratio.
 */
public class FuelEstimateDialog extends AbstractDialog
{

	private final List sectionList = new ArrayList();

	private final boolean is1GDevice;

	private FuelEstimateEditPref fuelEditPref;

	private String outputText;

	ActionWrapper okWrapper;

	JComponent contentPanel;

	/**
	 * Loads the input values from the "fuelestimator" view preferences.
	 * The user can change these values and recalculate the result.
	 */
	public FuelEstimateDialog(Frame owner,int deviceId,float globalAdjust)
	{
		super(owner);

		// A 1G device uses 37 psi instead of 42.6 psi as the default base pressure, and that same
		// reference pressure is used by the flow calculation.
		is1GDevice = ECMLinkDeviceMap.is1GDSMDevice(deviceId);

		final DataPreferences prefs = DataPreferences.getViewPreferences("fuelestimator");

		ArrayList list = new ArrayList();

		TextEditPref edit;

		// The 450 default matches the reference injector that FuelEstimateEditPref measures
		// against, so the default inputs give a 0% adjustment.
		list.add(edit=new TextEditPref(prefs,"injsize", (float) 450));

		edit.set("Injector size", "Effective injector flow rate at 43.5 psi", null);
		// The injector size is held to 260 to 2500 before the unit filter converts it, so the
		// range applies in the base flow unit.
		edit.installClipFilter(260f, 2500f);
		UnitsHelper.addFilter(edit.getFilteredModel(), "typeFuelFlowFromCCPM");
		UnitsModel unitsModel = UnitsModel.getInstance();
		// Zero decimals are shown for cc/min; every other flow unit shows one decimal.
		edit.installFinalNumberFilter(UnitsModel.INDEX_INJECTOR_SIZE_CCPMIN.equals(unitsModel.getInjectorSizeIndex())
		                              ? 0 // If CC/Min use 0, otherwise 1 digit after decimal
		                              : 1);

		edit.setUnitText(UnitsHelper.getUnitsLabel("typeFuelFlowFromCCPM"));
		// The buffered model is passed on, so a recalculation sees values that are typed but not
		// yet committed.
		final BufferedValueModel injSizeCCPMinModel = edit.getBufferedValueModel();

		list.add(edit=new TextEditPref(prefs,"fuelpressure", (float)(is1GDevice ? 37 : 42.6)));
		edit.set("Base fuel pressure", "Actual base fuel pressure (may be different from stock)", null);
		// The pressure is clipped to 25 to 60 in the base pressure unit before the unit conversion
		// is added.
		edit.installClipFilter(25f, 60f);
		UnitsHelper.addFilter(edit.getFilteredModel(), "typeFluidPressureFromPSIG");
		unitsModel = UnitsModel.getInstance();
		// Zero decimals are shown for kPa; other pressure units show one decimal.
		edit.installFinalNumberFilter(UnitsModel.INDEX_FLUID_PRESSURE_KPA.equals(unitsModel.getFluidPressureIndex())
		                               ? 0
		                               : 1);
		edit.setUnitText(UnitsHelper.getUnitsLabel("typeFluidPressureFromPSIG"));
		final BufferedValueModel basePressPSIGModel = edit.getBufferedValueModel();

		list.add(edit=new TextEditPref(prefs,"fuelstoichratio", (float)14.7));
		edit.set("Stoichiometric ratio", "The stoichiometric ratio for your fuel type; e.g., 14.7 for gasoline", ":1");
		// The ratio is clipped to 4 to 16 with one decimal, so 14.7 for gasoline fits inside the
		// range.
		edit.installFinalClipFilter(4f, 16f, 1);
		final BufferedValueModel stoichModel = edit.getBufferedValueModel();

		// This must be built after the three input models exist, because its constructor writes a
		// back-computed injector size into injSizeCCPMinModel.
		fuelEditPref = new FuelEstimateEditPref(
		    injSizeCCPMinModel,
		    basePressPSIGModel,
		    stoichModel,
		    is1GDevice,
		    globalAdjust);

		list.add(fuelEditPref);

		sectionList.add(new EditPrefsSection("Global Fuel Adjustment", list));

		setTitle(ECMLinkResources.getString("ecmlink.fuelestimate.title"));

	}

	/**
	 * Tells the dialog to be resizable.
	 */
	protected void setResizable()
	{
		setResizable(true);
	}

	/**
	 * The standard resize method for dialogs.
	 */
	protected void resizeHook(final JComponent content)
	{
		// Use the predefined FOUR2THREE resizer.
		Resizer.FOUR2THREE.resizeDialogContent(content);
	}

	/**
	 * Wraps the OK action so that its button reads "Use".
	 */
	public Action getOKAction()
	{
		// The base action is fetched on every call, but only the first one is wrapped; later calls
		// return the same wrapper.
		final Action base = super.getOKAction();

		if (okWrapper == null)
		{
			okWrapper = new ActionWrapper(base);
			okWrapper.overrideValue(Action.NAME, "Use");
		}
		return okWrapper;
	}

	/**
	 * Captures the calculated output text before applying.
	 */
	public void doApply()
	{
		// The text is copied before super.doApply() so that getResultText() still returns it after
		// the dialog closes.
		outputText = fuelEditPref.getOutputText();

		super.doApply();
	}

	/**
	 * This returns null until doApply has run, for example when the dialog is cancelled.
	 */
	public String getResultText()
	{
		return outputText;
	}

	/**
	 * Builds the content panel that consists of a central
	 * area and a button bar with OK and Cancel buttons.
	 *
	 * @return the built content component
	 */
	protected JComponent buildContent()
	{
		// The panel is built once and cached, so the default button is set only once.
		if (contentPanel == null)
		{
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(buildCenterPane(), BorderLayout.CENTER);
			panel.add(buildButtonBarWithOKCancel(), BorderLayout.SOUTH);
			contentPanel = panel;

			// Enter triggers Calculate, not Use, so pressing Enter never closes the dialog by
			// accident.
			setDefaultButton(fuelEditPref.btnCalc);
		}
		return contentPanel;
	}

	private JPanel buildCenterPane()
	{
		FormLayout layout = new FormLayout("");
		PanelBuilder builder = new PanelBuilder(layout);

		// Add a grow column and the preferences panel.
		builder.appendRow(DialogUtil.FILL_PREF_GROW_ROWSPEC);
		builder.appendColumn(DialogUtil.FILL_DEFAULT_GROW_COLSPEC);
		builder.add(buildConverterPrefsPanel());
		builder.nextColumn();
		// Add a grow row.
		builder.appendGlueRow();

		return builder.getPanel();
	}

	private Component buildConverterPrefsPanel()
	{
		PanelBuilder builder = EditPref.createPanelBuilder();

		for (Iterator it = sectionList.iterator(); it.hasNext();)
		{
			EditPrefsSection sect = (EditPrefsSection) it.next();
			// An empty related-gap row is appended after each section to separate it from the next
			// one.
			EditPref.addPrefsSection(sect, builder, getTriggerChannel());
			builder.appendRow(DialogUtil.RELATED_GAP_ROWSPEC);
			builder.nextLine();
		}

		return builder.getPanel();
	}
}
