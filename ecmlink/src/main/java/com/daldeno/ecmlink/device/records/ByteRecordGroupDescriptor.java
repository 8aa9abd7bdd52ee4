/*
 * Describes a named group of record ids read from the comma-separated groupids property. It tests
 * whether a list of descriptors holds all of those ids and builds a filled copy holding the
 * matching descriptors. Groups made by parse have null descriptorRecords; only
 * createFullGroupDescriptor supplies them.
 */
package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.util.BasicStrings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class ByteRecordGroupDescriptor extends ByteRecordDescriptorBase
{
	/**
	 * Static initializer constants
	 */
	private final static String KEY_GROUPIDS = "groupids";

	/**
	 * Member data
	 */
	private final String[] grpRecordIds;
	private final List descriptorRecords;

	private ByteRecordGroupDescriptor(String recordId, String listBoxName,
		String[] grpRecordIds)
	{
		super(recordId, listBoxName, RECORD_TYPE_GROUP);
		this.grpRecordIds = grpRecordIds;
		this.descriptorRecords = null;
	}

	private ByteRecordGroupDescriptor(String recordId, String listBoxName,
		String[] grpRecordIds, List descriptorRecords)
	{
		super(recordId, listBoxName, RECORD_TYPE_GROUP);
		this.grpRecordIds = grpRecordIds;
		this.descriptorRecords = descriptorRecords;
	}

	protected static ByteRecordGroupDescriptor parse(ResourceBundle groupBundle,
		String recordId, String listBoxName)
	{
		String[] groupRecIds = loadArrayParameter(groupBundle, KEY_GROUPIDS, true);
		if (groupRecIds != null)
		{
			return new ByteRecordGroupDescriptor(recordId, listBoxName, groupRecIds);
		}
		return null;
	}

	/**
	 * True when every id of the other group is in this one, e.g. {a,b,c} is a superset of {a,c},
	 * and every group is a superset of itself.
	 */
	boolean isSupersetOf(ByteRecordGroupDescriptor descriptor)
	{
		for (int i = 0; i < descriptor.grpRecordIds.length; i++)
		{
			if (!BasicStrings.contains(grpRecordIds, descriptor.grpRecordIds[i]))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Ids are compared ignoring case, and each id needs at least one descriptor with an equal id;
	 * the order and any extra descriptors do not matter.
	 */
	boolean matches(List descriptors)
	{
		for (int i = 0; i < grpRecordIds.length; i++)
		{
			boolean hasNext = false;
			Iterator itrDescriptors = descriptors.iterator();
			while ((!hasNext) && itrDescriptors.hasNext())
			{
				ByteRecordDescriptorBase descriptor = (ByteRecordDescriptorBase)itrDescriptors.next();
				hasNext = (grpRecordIds[i].equalsIgnoreCase(descriptor.getRecordId()));
			}
			if (!hasNext)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Collects every descriptor whose id matches, in grpRecordIds order, and removes each from the
	 * caller's list so later groups cannot claim it.
	 */
	ByteRecordGroupDescriptor createFullGroupDescriptor(List records)
	{
		List descriptors = new ArrayList();
		for (int i = 0; i < grpRecordIds.length; i++)
		{
			Iterator itrRecords = records.iterator();
			while (itrRecords.hasNext())
			{
				ByteRecordDescriptorBase descriptor = (ByteRecordDescriptorBase)itrRecords.next();
				if (grpRecordIds[i].equalsIgnoreCase(descriptor.getRecordId()))
				{
					descriptors.add(descriptor);
					itrRecords.remove();
				}
			}
		}
		return new ByteRecordGroupDescriptor(getRecordId(), getListBoxName(), grpRecordIds, descriptors);
	}

	public List getDescriptorRecords()
	{
		return descriptorRecords;
	}
}
