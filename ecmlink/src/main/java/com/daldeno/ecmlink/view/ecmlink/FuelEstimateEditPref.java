package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.data.prefsedit.EditPref;
import com.daldeno.ecmlink.util.XFormatter;
import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.uif.component.UIFButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Edit pref with a "Calculate" button and a read-only field showing the
 * estimated global fuel adjustment in percent.
 */
public class FuelEstimateEditPref extends EditPref
{
	final AbstractValueModel injSizeCCPMinModel;
	final AbstractValueModel basePressPSIGModel;
	final AbstractValueModel stoichModel;
	final boolean is1G;

	JButton btnCalc = new UIFButton("Calculate");
	JTextField tfOutput = new JTextField();

	/**
	 * This starts at "0" and is replaced by the constructor's setOutput call.
	 */
	String strOutput = "0";

	/**
	 * One shared listener is added to all three input models, so any change recomputes the output.
	 */
	PropertyChangeListener pListener = new PropertyChangeListener()
	{
		public void propertyChange(final PropertyChangeEvent ev)
		{
			updateOutput();
		}
	};


	FuelEstimateEditPref(
	    AbstractValueModel injSizeCCPMinModel,
	    AbstractValueModel basePressPSIGModel,
	    AbstractValueModel stoichModel,
	    boolean is1G,
	    float gfEstimated)
	{
		this.injSizeCCPMinModel = injSizeCCPMinModel;
		this.basePressPSIGModel = basePressPSIGModel;
		this.stoichModel = stoichModel;
		this.is1G = is1G;

		tfOutput.setEditable(false);
		tfOutput.setColumns(5);
		tfOutput.setHorizontalAlignment(SwingConstants.RIGHT);

		setLabelComponent(btnCalc);
		setValueComponent(tfOutput);
		setUnitText("%");

		btnCalc.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					updateOutput();
				}
			}
		);

		// Simply re-calculate results whenever the injSizeCCPMinModel, basePressModel or
		// stoichModel changes.
		injSizeCCPMinModel.addValueChangeListener(pListener);
		basePressPSIGModel.addValueChangeListener(pListener);
		stoichModel.addValueChangeListener(pListener);

		// Back-compute the injector size that yields the given global
		// fuel adjustment, then show that adjustment.
		injSizeCCPMinModel.setValue(450f * calcFlowRateAdj() / (1+ (gfEstimated/100f)));
		
		// The output is set from the argument and not recalculated, which avoids rounding drift in
		// the displayed value.
		setOutput(gfEstimated);
	}


	String getOutputText()
	{
		return strOutput;
	}

	/**
	 * The factor is 1 at the device's stock pressure and 14.7:1. For example, at 37 psi and 14.7,
	 * a 2G device gives sqrt(42.6 / 37) = 1.073.
	 */
	float calcFlowRateAdj()
	{
		float basePressure = basePressPSIGModel.floatValue();

		float stoich = stoichModel.floatValue();

		// Flow scales with the square root of the pressure ratio;
		// the result is normalized to a 14.7:1 stoichiometric ratio.
		return (float) (Math.pow((is1G ? 37 : 42.6) / basePressure, 0.5) * 14.7 / stoich);
	}

	// Sets the output, 1 decimal point, into the text field.
	void setOutput(float val)
	{
		tfOutput.setText(XFormatter.format(val, 1));
		strOutput = tfOutput.getText();
	}

	// Temporarily clears output, attempts calculation,
	// and sets output value back.
	void updateOutput()
	{
		// The field is cleared first, so if the calculation throws before the catch, no stale
		// value stays visible.
		tfOutput.setText("");

		try
		{
			// Percent difference relative to a 450 cc/min reference injector.
			float fout = (100f *
			      ( (450f / injSizeCCPMinModel.floatValue() ) * calcFlowRateAdj() - 1));

			setOutput(fout);
		}
		catch (Throwable any)
		{
			tfOutput.setText("ERR");
		}
	}
}
