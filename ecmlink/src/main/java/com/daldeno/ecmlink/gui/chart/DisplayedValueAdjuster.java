/*
 * Steps a row's raw value one increment at a time until that row's displayed value changes.
 * Subclasses define a single step in nextRawValue. Both lists are taken from their models once, at
 * construction.
 */
package com.daldeno.ecmlink.gui.chart;

import com.jgoodies.binding.value.ValueModel;

import java.util.Iterator;
import java.util.List;

public abstract class DisplayedValueAdjuster {
	protected List displayValueList;
	protected List rawValueList;

	public DisplayedValueAdjuster(ValueModel displayModel, ValueModel rawModel) {
		this.displayValueList = (List)displayModel.getValue();
		this.rawValueList = (List)rawModel.getValue();
	}
	public void adjustIndexedValues(final List rowNumbers, boolean up) {
		Iterator rowIter = rowNumbers.iterator();
		while(rowIter.hasNext()) {
			int row = ((Number)rowIter.next()).intValue();
			Object displayValue = displayValueList.get(row);

			Number originalRawValue = (Number)rawValueList.get(row);
			Number rawValue = originalRawValue;

			Number newRawValue;
			// Each step is written into the raw list, and the loop relies on the display list then
			// reflecting it. Stepping stops when the display changes or when a step returns the
			// same value. Example: raw 10 whose display changes at 12 is set to 11, then to 12,
			// then the loop breaks.
			do {
				newRawValue = rawValue;

				rawValue = nextRawValue(rawValue, up);
				rawValueList.set(row, rawValue);

				if(!displayValue.equals(displayValueList.get(row)))
					break;
			} while(!newRawValue.equals(rawValue));
		}
	}
	protected abstract Number nextRawValue(Number rawValue, boolean up);
}
