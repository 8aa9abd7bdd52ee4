/*
 * Base for the nodes of a chain tree, with location entries at the leaves and converter entries
 * above them. A node that feeds a converter records that converter and the input slot (bin) it
 * fills; the one-argument constructor leaves them null and -1.
 */
package com.daldeno.ecmlink.device.data;

import java.util.List;

abstract class DisplayChainEntry {
	
	static final String TYPE_LOCATION = "typeLocation";
	static final String TYPE_CONVERTER = "typeConverter";
	
	protected final String type;
	protected final ConverterChainEntry nextEntry;
	protected final int nextEntryBin;
	
	protected DisplayChainEntry(String ntype) {
		type = ntype;
		nextEntry = null;
		nextEntryBin = -1;
	}
	
	protected DisplayChainEntry(String ntype, ConverterChainEntry nentry, int nbin) {
		type = ntype;
		nextEntry = nentry;
		nextEntryBin = nbin;
	}
	
	String getType() {
		return type;
	}
	
	/**
	 * Duplicates this node under a new parent at the given bin, as DisplayChain does for each
	 * input when it builds a new combination.
	 */
	abstract DisplayChainEntry createCopy(ConverterChainEntry parent, int bin);
	
	abstract String getDescriptor();
	
	abstract String getKeyDescriptor();

	abstract void loopReset(DataPreferences prefs);
	
	abstract String getOutputDataType();
  
	abstract void applyOverrides(DisplayChainDesc desc);
	
	abstract String getLocalKey();
	
	abstract void addEditPrefsSections(List sections, DataPreferences prefs);

}
