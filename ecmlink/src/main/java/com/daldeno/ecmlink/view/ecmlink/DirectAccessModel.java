/*
 * Holds one DescriptorModel per ByteRecordDescriptor, in the order given, and binds each one to
 * records of a RecordSet through RecordModel's initialize and track machinery. isCompatibleWith
 * accepts a record map only if every descriptor finds a compatible record in it.
 * initAndTrackModels then binds, for each descriptor, its byte list, stock list and X-axis header
 * and values, and the Y axis too for table records. matchesStockBytes reports whether every
 * descriptor's current bytes equal its stock bytes.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.ByteRecordDescriptor;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.ValueModelPlug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

///////////////////////////////////////////////////////////////////////////////
//
//	Model for use with a Direct Access Dialog.  The constructor
//	takes a list of byte descriptors, which it uses to create the list of
//	models which it manages.
//
public class DirectAccessModel extends RecordModel {

	/**
	 * Holds the DescriptorModel objects in the same order as the descriptors passed to the
	 * constructor.
	 */
	final List	descriptorModels = new ArrayList();
	
	/**
	 * The list is filled before initialize is called, so the models exist when records are bound.
	 */
	public DirectAccessModel(List descriptors, RecordSet recordSet) {
		Iterator	i = descriptors.iterator();
		while (i.hasNext())
			descriptorModels.add(new DescriptorModel((ByteRecordDescriptor)i.next()));
		initialize(recordSet);
	}

	/**
	 * Returns false as soon as any descriptor is unbound or differs from stock; an empty list
	 * gives true.
	 */
	boolean matchesStockBytes() {

		Iterator			it=descriptorModels.iterator();
		DescriptorModel		dm;

		while (it.hasNext()) {
			dm = (DescriptorModel) it.next();
			if (dm.mdlBytes == null ||
				dm.mdlStockBytes == null ||
				! dm.mdlBytes.hasEqualValues(dm.mdlStockBytes))
				return false;
		}
		return true;
	}
	
	protected void initAndTrackModels(Map records) {
		Iterator	it = descriptorModels.iterator();
		while (it.hasNext()) {
			_initAndTrackModels((DescriptorModel) it.next(), records);
		}
	}
	
	private void _initAndTrackModels(DescriptorModel dm, Map records) {

		ByteRecordDescriptor	descrip = dm.descriptor;

		// This relies on a compatible record existing, which is the same condition
		// isCompatibleWith tests.
		ListModelPlug	mdlPlug = descrip.findCompatibleRecord(records.values()).numberListField("bytes");
		// Each descriptor sets whether its bytes are read in reverse order.
		mdlPlug.setReverseSubjectAccess(descrip.isReverseOrder());

		// track receives the previous plug and the new one, and its result replaces the field.
		dm.mdlBytes = track(dm.mdlBytes, mdlPlug);
		// The persisted plug is the same object as the live byte plug, and it is taken only during
		// a persisted create.
		if (doingPersistedCreate)
			dm.mdlPersistedBytes = mdlPlug;
		
		dm.mdlStockBytes = track(dm.mdlStockBytes,
					new ListModelPlug(descrip.getStockValuesModel(), null, false));
	  
		dm.xAxisHeader = track(	dm.xAxisHeader,
								new ValueModelPlug(descrip.getXAxisHeaderModel(), null, false),
								false										);
		dm.xAxisValues = track(	dm.xAxisValues,
								new ListModelPlug(	descrip.getXAxisValuesModel(), null, false),
								false														);
		dm.xAxisRawValues = track(	dm.xAxisRawValues,
									new ListModelPlug(descrip.getXAxisRawValuesModel(), null, false),
									false															);
		
		// Only table records get Y-axis models; for other records these fields keep whatever they
		// held, which is null until they are first set.
		if (descrip.isTableRecord()) {
			dm.yAxisHeader = track(	dm.yAxisHeader,
									new ValueModelPlug(descrip.getYAxisHeaderModel(), null, false),
									false											);
			dm.yAxisValues = track(	dm.yAxisValues,
									new ListModelPlug(	descrip.getYAxisValuesModel(), null, false),
									false														);
			dm.yAxisRawValues = track(	dm.yAxisRawValues,
										new ListModelPlug(descrip.getYAxisRawValuesModel(), null, false),
										false															);
		}
	}

	/**
	 * Every descriptor must find a compatible record; an empty descriptor list gives true.
	 */
	protected boolean isCompatibleWith(Map recordMap) {
		Collection	records = recordMap.values();
		
		Iterator				it=descriptorModels.iterator();
		DescriptorModel			dm;
		ByteRecordDescriptor	descrip;
		
		while (it.hasNext()) {
			dm = (DescriptorModel) it.next();
			descrip = dm.descriptor;
			if (descrip.findCompatibleRecord(records) == null)
				return false;
		}
		return true;
	}

	/**
	 * Per-descriptor set of plugs; every field except descriptor stays null until
	 * _initAndTrackModels fills it.
	 */
	static class DescriptorModel {

		final ByteRecordDescriptor descriptor;
		
		ListModelPlug	mdlBytes;
		ListModelPlug	mdlPersistedBytes;
		ListModelPlug	mdlStockBytes;
	
		ValueModelPlug	xAxisHeader;
		ValueModelPlug	yAxisHeader;
		ListModelPlug	xAxisValues;
		ListModelPlug	yAxisValues;
		ListModelPlug	xAxisRawValues;
		ListModelPlug	yAxisRawValues;

		DescriptorModel(ByteRecordDescriptor descriptor) {
			this.descriptor = descriptor;
		}
	}
}
