/*
 * Converts a mixture value, held live as lambda, into the selected display units and back: lambda
 * passes through unchanged, and any other units index becomes an air/fuel ratio scaled by
 * stoichRatio. A companion label filter turns a units index into its label.
 */
package com.daldeno.ecmlink.model;

import com.daldeno.ecmlink.util.model.ObjectFilter;

public final class LambdaFilter extends UnitsFilter
{
	private float stoichRatio = 14.7f;

	public static final String[] LAMBDA_LABEL_LIST = { ":1", "\u03BB" };

	static final int indexLambda = UnitsModel.INDEX_AF_MIXTURE_LAMBDA;
	static final int indexAFR = UnitsModel.INDEX_AF_MIXTURE_AFR;

	static final ObjectFilter AF_MIXTURE_LABEL_FILTER = new ObjectFilter()
	{
		public Object filter(Object value)
		{
			// return current label to use for units
			return UnitsModel.getCheckedUnitsLabel(LAMBDA_LABEL_LIST, ((Number)value).intValue());
		}

		public Object unfilter(Object value, Object oldvalue) throws Exception
		{
			return value; // not bi-directional
		}
	};

	static final UnitsFilter AF_MIXTURE_VALUE_FILTER = new LambdaFilter();
	
	public LambdaFilter createNewInstance()
	{
		return new LambdaFilter();
	}

	public void setStoichRatio(float stoichRatio)
	{
		this.stoichRatio = stoichRatio;
	}

	
	public int getPreferredPrec()
	{
		// Lambda shows two decimals, for example 0.92, and the ratio shows one, for example 13.5.
		return selectedUnitsIndex == indexLambda ? 2: 1;
	}

	public final float filter(float liveval)
	{
		// With the default 14.7, a live lambda of 0.9 shows as 13.23.
		return selectedUnitsIndex == indexLambda ? liveval : liveval * stoichRatio;
	}

	public float unfilter(float newval)
	{
		// This reverses filter: 13.23 / 14.7 gives back 0.9.
		return selectedUnitsIndex == indexLambda ? newval : newval/stoichRatio;
	}

	public void resetUnitsSelection()
	{
		selectedUnitsIndex = unitsModel.getAfMixtureIndex();
	}

}
