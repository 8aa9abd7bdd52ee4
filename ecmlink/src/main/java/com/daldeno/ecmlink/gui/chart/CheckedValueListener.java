/*
 * Keeps a raw value list in step with a display list by index. When display entries change, each
 * changed index whose display value matches the stock or persisted display value has its raw value
 * reset to the matching stock or persisted raw value. All six lists are read once from their
 * ValueModels at construction, so a list later put into one of those models is not seen.
 */
package com.daldeno.ecmlink.gui.chart;

import com.jgoodies.binding.value.ValueModel;

import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class CheckedValueListener implements ListDataListener {
	final List displayValueList;
	final List displayPersistedValueList;
	final List displayStockValueList;
	final List rawValueList;
	final List rawPersistedValueList;
	final List rawStockValueList;
	
	public CheckedValueListener(ValueModel displayValueModel,
			ValueModel displayPersistedValueModel,
			ValueModel displayStockValueModel,
			ValueModel rawValueModel,
			ValueModel rawPersistedValueModel,
			ValueModel rawStockValueModel) {
		displayValueList = (List)displayValueModel.getValue();
		displayStockValueList = (List)displayStockValueModel.getValue();
		displayPersistedValueList = (List)displayPersistedValueModel.getValue();
		rawValueList = (List)rawValueModel.getValue();
		rawPersistedValueList = (List)rawPersistedValueModel.getValue();
		rawStockValueList = (List)rawStockValueModel.getValue();
	}

	/**
	 * Walks the event's range inclusively from index0 to index1. Stock is tested before persisted,
	 * so a display value equal to both takes the stock raw value. Example: display "12.0" with
	 * stock display "12.0" copies stock raw entry i into the raw list; a display value matching
	 * neither leaves the raw entry alone.
	 */
	public void contentsChanged(ListDataEvent e) {
		int minIndex = e.getIndex0();
		int maxIndex = e.getIndex1();
		for (int i = minIndex; i <= maxIndex; i++) {
			Object value = displayValueList.get(i);
			if (displayStockValueList.get(i).equals(value)) {
				// Writing only when the raw value differs avoids a set call, and any list event it
				// would raise, when nothing would change.
				if (!rawValueList.get(i).equals(rawStockValueList.get(i)))
					rawValueList.set(i, rawStockValueList.get(i));
			} else if (displayPersistedValueList.get(i).equals(value)) {
				if (!rawValueList.get(i).equals(rawPersistedValueList.get(i)))
					rawValueList.set(i, rawPersistedValueList.get(i));
			}
		}
	}
	/**
	 * Additions and removals are ignored; only in-place content changes drive the syncing.
	 */
	public void intervalAdded(ListDataEvent e) {}

	public void intervalRemoved(ListDataEvent e) {}

}
