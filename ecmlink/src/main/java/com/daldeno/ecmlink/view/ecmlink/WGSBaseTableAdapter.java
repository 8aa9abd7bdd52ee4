/*
 * Reuses WGSTargetTableAdapter for the base table. It points the raw data at the model's mdlBaseDC
 * list, takes steps from that list's Float8Field, adds no data filters and shows values with
 * precision 1.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.jgoodies.binding.value.ValueModel;

public class WGSBaseTableAdapter extends WGSTargetTableAdapter {
		public WGSBaseTableAdapter(WGSRecordModel model) {
		super(model);
	}

	
	/* (non-Javadoc)
	 * @see com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter#calculateNextRawValue(java.lang.Number, boolean)
	 */
	@Override
	protected Number calculateNextRawValue(Number currRawValue,
			boolean valueIsIncreasing) {
		Float8Field field = (Float8Field) model.mdlBaseDC.getSubject();
		return valueIsIncreasing ? field.nextStepValue((Float) currRawValue):
			field.previousStepValue((Float) currRawValue);
	}

	
	/* (non-Javadoc)
	 * @see com.daldeno.ecmlink.gui.chart.ChtTblDataAdapter#createRawDataModel()
	 */
	@Override
	protected ValueModel createRawDataModel() {
		return model.mdlBaseDC;
	}


	/**
	 * Empty override, so the base list gets no data filters.
	 */
	protected void addDataFilters(ListModelPlug listModelPlug){
		//nothing
	}

	/** dc value precision  */
	protected int getDataPrec(){
		return 1;
	}
}
