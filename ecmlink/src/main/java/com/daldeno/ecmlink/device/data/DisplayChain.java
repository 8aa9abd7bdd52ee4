/*
 * Builds and evaluates chains that turn location values read from a data packet into one display
 * value, each chain ending in a terminal entry whose leaf location entries read the packet. Chains
 * come from a location table of contents, where every location starts its own chain and converter
 * records are then applied over and over to combine existing chain outputs into new chains until a
 * pass adds none, or from a text spec parsed recursively. processPacket yields nothing until
 * registerTOC has bound the leaves to a table, which sets the displayable and main flags. Two
 * chains are equal when their key descriptors match, and that key also yields the preferences
 * prefix.
 */
package com.daldeno.ecmlink.device.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class DisplayChain {
  
	/**
	 * Location entries at the leaves of the tree; every method here casts its elements to
	 * LocationChainEntry. For a chain rooted at a location it holds only the terminal entry.
	 */
	private final List leafNodes = new ArrayList();
	/**
	 * Starts with the terminal entry; a converter root then appends its sub-entries.
	 */
	private final List allEntries = new ArrayList();
  private final DisplayChainEntry terminalEntry;

	/**
	 * main is true only when the primary table registered; displayable is true when either table
	 * did.
	 */
	private boolean main;
	private boolean displayable;
	/**
	 * Both are filled lazily on first request and then reused.
	 */
	private String chainKeySpec;
	private String chainPrefsKeyPrefix;
	
	private static final Logger logger = Logger.getLogger(DisplayChain.class.getName());
  
	/**
	 * A single location is both the terminal entry and the only leaf.
	 */
	DisplayChain(LocationChainEntry e) {
		terminalEntry = e;
		allEntries.add(terminalEntry);
		leafNodes.add(e);
	}
  
	/**
	 * The converter entry fills allEntries with its sub-entries and leafNodes with its location
	 * leaves.
	 */
	DisplayChain(ConverterChainEntry e) {
		terminalEntry = e;
		allEntries.add(terminalEntry);
		e.addEntries(allEntries, leafNodes);
	}
  
	/**
	 * Wraps the location in a one-input converter record keyed by the location's own data type, so
	 * even the raw value passes through a converter root.
	 */
	public static DisplayChain createRawChain(Location l) {
		LocationChainEntry locent = new LocationChainEntry(l.getAssignedName(), l.getDisplayName(), null, l.getDataType());
		ConverterRecord rec = new ConverterRecord(l.getDataType());
		DisplayChainEntry[] inputs = { locent };
		ConverterChainEntry convent = new ConverterChainEntry(rec, inputs, true);
		return new DisplayChain(convent);
	}
	
	/**
	 * Returns true if all ConverterChainEntry input fields are filled in and
	 * false if they are not.  Only applicable for ConverterChainEntry root.
	 */
	public synchronized boolean isValidChain() {
		if (terminalEntry instanceof ConverterChainEntry) {
			return ((ConverterChainEntry)terminalEntry).hasValidInputs();
		}
		return true;
	}
	
	/**
	 * Returns true at the first leaf that matches any given location; an empty list or no leaves
	 * yields false.
	 */
	public synchronized boolean needsAnyLocations(List locs) {
		Iterator it = leafNodes.iterator();
		while (it.hasNext()) {
			LocationChainEntry node = (LocationChainEntry)it.next();
			Iterator moreIt = locs.iterator();
			while (moreIt.hasNext()) {
				if (node.matches((Location)moreIt.next())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Case-insensitive; assignedName must not be null.
	 */
	public synchronized boolean usesAssignedLocationName(String assignedName) {
		Iterator it = leafNodes.iterator();
		while (it.hasNext()) {
			LocationChainEntry node = (LocationChainEntry)it.next();
			if (assignedName.equalsIgnoreCase(node.getLocationAssignedName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Appends the table entries that leaves without a table association can be matched to by
	 * assigned name and data type, skipping entries already in list, so calling this across many
	 * chains builds a list without duplicates.
	 */
	public synchronized void findMissingTOCEntries(LocationTOC toc, List list) {
		Iterator it = leafNodes.iterator();
		while (it.hasNext()) {
			LocationChainEntry node = (LocationChainEntry)it.next();
			if (!node.hasTOCAssociation()) {
				LocationTOCEntry entryToFind = toc.findMatchingEntry(node.getLocationAssignedName(), node.getLocationDataType());
				if (entryToFind != null && !list.contains(entryToFind)) {
					list.add(entryToFind);
				}
			}
		}
	}
	
	/**
	 * Both flags are reset first, and the alternate table is tried only when the primary is null
	 * or fails. Example: primary fails and alternate succeeds, so main is false and displayable is
	 * true.
	 */
	public synchronized boolean registerTOC(LocationTOC toc, LocationTOC altToc) {
		displayable = false;
		main = false;
		if (toc != null && _registerTOC(toc)) {
			main = true;
			displayable = true;
		} else if (altToc != null && _registerTOC(altToc)) {
			main = false;
			displayable = true;
		}
		return displayable;
	}
	
	/**
	 * Every leaf is registered even after one fails; any leaf returning -1 makes the whole result
	 * false.
	 */
	private boolean _registerTOC(LocationTOC toc) {
		boolean good = true;
		Iterator it = leafNodes.iterator();
		while (it.hasNext()) {
			LocationChainEntry node = (LocationChainEntry)it.next();
			int idx = node.registerTOC(toc);
			good = idx != -1 && good;
		}
		return good;
	}
  
	/**
	 * Float.MIN_VALUE marks "no value". With one leaf its result is returned directly; with
	 * several, each leaf processes the packet and the last non-marker result in list order wins,
	 * e.g. leaf results 5, MIN, 7 give 7 and 5, MIN give 5.
	 */
	public final float processPacket(TSDataPacket pkt) {
		if (!displayable) {
			return Float.MIN_VALUE;
		}
		float value = Float.MIN_VALUE;
		int count = leafNodes.size();
		if (count == 1) {
			value = ((LocationChainEntry)leafNodes.get(0)).processPacket(pkt);
		} else {
			for (int i = 0; i < count; ++i) {
				float thisval = ((LocationChainEntry)leafNodes.get(i)).processPacket(pkt);
				if (thisval != Float.MIN_VALUE) {
					value = thisval;
				}
			}
		}
		return value;
	}
  
	public boolean isDisplayable() {
		return displayable;
	}
  
	/**
	 * A raw chain is one whose output data type contains "_raw_".
	 */
	public boolean isRawChain() {
		return terminalEntry != null && terminalEntry.getOutputDataType().indexOf("_raw_") != -1;
	}
	
	public boolean isMain() {
		return main;
	}
  
	/**
	 * Settings are layered so later steps overwrite earlier ones: the display record for the
	 * output type, then the terminal entry's overrides, then stored preferences, and finally the
	 * required-field check, which may clear displayable.
	 */
	public DisplayChainDesc getCurrentChainDesc() {
		DisplayChainDesc desc = new DisplayChainDesc(this);
		desc.applyOverrides(DataManager.getDisplayRecordByDataType(getOutputType()));
		terminalEntry.applyOverrides(desc);
		desc.setOverridePrefs(DataPreferences.getPreferences(desc));
		desc.checkRequired(this);
		return desc;
	}
	
	public void loopReset(DataPreferences prefs) {
		terminalEntry.loopReset(prefs);
	}
  
  public List getEditPrefsSections(DataPreferences prefs) {
	  List sections = new ArrayList();
	  terminalEntry.addEditPrefsSections(sections, prefs);
	  return sections;
  }
	
	public static List generateDisplayChains(LocationTOC toc) {
		return generateDisplayChains(toc, true);
	}
  
	/**
	 * Each table entry becomes a one-location chain, and processConverters then grows and filters
	 * the list in place.
	 */
	public static List generateDisplayChains(LocationTOC toc, boolean applyDisplayFilter) {
		List chains = new ArrayList();
		Iterator it = toc.getTOCEntries().iterator();
		while (it.hasNext()) {
			DisplayChain chain = new DisplayChain(new LocationChainEntry(((LocationTOCEntry)it.next()).getLocation()));
			chains.add(chain);
		}
		processConverters(chains, applyDisplayFilter);
		return chains;
	}
  
	/**
	 * Case-insensitive match; a new list is returned and the input list is left unchanged.
	 */
	public static List findChainsByLocalKey(List chains, String localKey) {
		List keyedChains = new ArrayList();
		Iterator it = chains.iterator();
		while (it.hasNext()) {
			DisplayChain chain = (DisplayChain)it.next();
			if (localKey.equalsIgnoreCase(chain.getLocalKey())) {
				keyedChains.add(chain);
			}
		}
		return keyedChains;
	}
  
	public static List findChainsByOutputType(List chains, String outputType) {
		List outChains = new ArrayList();
		Iterator it = chains.iterator();
		while (it.hasNext()) {
			DisplayChain chain = (DisplayChain)it.next();
			if (outputType.equalsIgnoreCase(chain.getOutputType())) {
				outChains.add(chain);
			}
		}
		return outChains;
	}
  
	/**
	 * Repeats full passes over all converter records until a pass leaves the list size unchanged,
	 * so converters can consume chains that other converters produced in the same call. It ends
	 * because a chain already containing a record is never fed to it again and chains with an
	 * existing key are rejected. listOfLists holds one candidate list per converter input, four
	 * slots in all.
	 */
	private static void processConverters(List chainList, boolean applyDisplayFilter) {
		List listOfLists[] = { new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList() };
		
		int oldchainsize = -1;
		while (oldchainsize != chainList.size()) {
			oldchainsize = chainList.size();
			Iterator it = DataManager.getConverterRecords().iterator();
			while (it.hasNext()) {
				ConverterRecord rec = (ConverterRecord)it.next();
				if (findCandidateInputs(rec, chainList, listOfLists)) {
					addPermutations(rec, chainList, listOfLists);
				}
			}
		}
		
		// Drops every chain whose output type has no display record.
		if (applyDisplayFilter) {
			Iterator it = chainList.iterator();
			while (it.hasNext()) {
				DisplayChain chain = (DisplayChain)it.next();
				if (DataManager.getDisplayRecordByDataType(chain.getOutputType()) == null) {
					it.remove();
				}
			}
		}
	}
  
	private static void addPermutations(ConverterRecord rec, List chainList, List[] listOfLists) {
		// One slot per converter input in the permutation array.
		_addPermutations(rec, chainList, listOfLists, new DisplayChain[rec.getInputDataTypes().length], 0);
	}
  
	/**
	 * Depth-first product of the candidate lists: slot permIndex takes each candidate in turn, and
	 * the last slot builds a chain. Example: candidates [A, B] and [C] give (A, C) then (B, C).
	 * The array is reused, so each chain is built from copies, never from the array itself.
	 */
	private static void _addPermutations(ConverterRecord rec, List chainList, List[] listOfLists,
			DisplayChain[] permutation, int permIndex) {
		boolean finalIteration = permIndex == permutation.length - 1;

		Iterator it = listOfLists[permIndex].iterator();
		while (it.hasNext()) {
			DisplayChain chain = (DisplayChain)it.next();
			permutation[permIndex] = chain;
			if (finalIteration) {
				_addPermutation(rec, chainList, permutation);
			} else {
				_addPermutations(rec, chainList, listOfLists, permutation, permIndex + 1);
			}
		}
	}
  
	/**
	 * The converter entry is created with an empty array that is then filled with copies of each
	 * input chain's terminal entry, reparented to the new entry at bin i, so existing chains keep
	 * their own entries. The new chain is discarded if any chain in the list already has the same
	 * key spec.
	 */
	private static void _addPermutation(ConverterRecord rec, List chainList, DisplayChain[] chainPerm) {
		DisplayChainEntry entries[] = new DisplayChainEntry[chainPerm.length];
		ConverterChainEntry newEntry = new ConverterChainEntry(rec, entries, false);
		for (int i = 0; i < entries.length; i++) {
			entries[i] = chainPerm[i].terminalEntry.createCopy(newEntry, i);
		}

		DisplayChain chain = new DisplayChain(newEntry);
		String chainName = chain.getChainKeySpec();
		Iterator chainIt = chainList.iterator();
		while (chainIt.hasNext()) {
			DisplayChain testChain = (DisplayChain)chainIt.next();
			if (testChain.getChainKeySpec().equals(chainName)) {
				return;
			}
		}
		
		chainList.add(chain);
	}
	
	/**
	 * Every output list is cleared, then each chain not already containing rec is added to every
	 * input slot whose data type equals its output type exactly, which is case-sensitive unlike
	 * the find methods. One chain can fill several slots. Returns false as soon as any needed slot
	 * is empty.
	 */
	private static boolean findCandidateInputs(ConverterRecord rec, List chainList, List[] output) {
		String dataTypes[] = rec.getInputDataTypes();
		int argsNeeded = dataTypes.length;
		int i;
		for (i = 0; i < output.length; i++) {
			output[i].clear();
		}
		Iterator it = chainList.iterator();
		while (it.hasNext()) {
			DisplayChain chain = (DisplayChain)it.next();
			if (!chain.contains(rec)) {
				for (i = 0; i < argsNeeded; ++i) {
					if (dataTypes[i].equals(chain.getOutputType())) {
						output[i].add(chain);
					}
				}
			}
		}
		for (i = 0; i < argsNeeded; i++) {
			if (output[i].size() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only a converter root can contain a converter record.
	 */
	private boolean contains(ConverterRecord rec) {
		if (terminalEntry.getType() == DisplayChainEntry.TYPE_CONVERTER) {
			return ((ConverterChainEntry)terminalEntry).contains(rec);
		}
		return false;
	}
  
	public String getOutputType() {
		return terminalEntry.getOutputDataType();
	}
  
	public String getLocalKey() {
		return terminalEntry.getLocalKey();
	}
	
	public String getCurrentChainSpec() {
		return terminalEntry.getDescriptor();
	}
	
	/**
	 * Cached on first call, so later changes to the descriptor are not seen.
	 */
	public String getChainKeySpec() {
		if (chainKeySpec == null) {
			chainKeySpec = terminalEntry.getKeyDescriptor();
		}  
		return chainKeySpec;
	}
	
	public String getDataPrefsKeyPrefix() {
		if (chainPrefsKeyPrefix == null) {
			// "chain-" plus the key's hashCode in hex; a hash of 255 gives "chain-ff".
			chainPrefsKeyPrefix = "chain-" + Integer.toHexString(getChainKeySpec().hashCode());
		}
		return chainPrefsKeyPrefix;
	}
  
	/**
	 * Spec form is a converter name, a delimiter, then comma-separated parameters closed by ')';
	 * each parameter is a location descriptor or a nested converter with its own parenthesised
	 * list. The character after the root name is skipped without being checked. Any failure,
	 * including an exception from a truncated spec, is logged and gives null, and so does a parsed
	 * chain whose inputs are not all filled.
	 */
	public static DisplayChain createChainFromSpec(String spec) {
		try {
			ParsePosition pp = new ParsePosition();
			pp.spec = spec;
			pp.index = 0;
			String rootType = extractNextSpecStr(pp);
			++pp.index;
			ConverterRecord rec = rootType == null ? null : DataManager.getConverterRecord(rootType);
			if (rec == null) {
				logger.warning("Failed to find initial converter entry for DisplayChain '" + spec + "'");
				return null;
			}
			DisplayChainEntry[] inputs = parseParamSpec(rec.getInputDataTypes().length, pp);
			if (inputs == null) {
				logger.warning("Failed to parse DisplayChain '" + spec + "'");
				return null;
			}
			ConverterChainEntry ce = new ConverterChainEntry(rec, inputs, true);
			DisplayChain chain = new DisplayChain(ce);
			if (!chain.isValidChain()) {
				return null;
			}
			return chain;
		} catch (Exception exc) {
			logger.warning("Failed to parse DisplayChain '" + spec + "'");
			return null;
		}
	}
	
	/**
	 * Reads exactly expected parameters from pp.index, each ending at ',', '(' or ')'; a ')'
	 * before the last one fails. A location descriptor must not be followed by '('; a converter
	 * name must be, and its own parameters are parsed recursively before the character after its
	 * ')' is read as this level's delimiter. Example "conv(loc1,sub(loc2))": loc1 ends at ',', sub
	 * at '(', loc2 at the inner ')', then the outer ')' closes conv.
	 */
	private static DisplayChainEntry[] parseParamSpec(int expected, ParsePosition pp) {
		int startIndex = pp.index;
		DisplayChainEntry[] rc = new DisplayChainEntry[expected];
		String spec = pp.spec;
		char delim;
		for (int i = 0; i < expected; ++i) {
			String paramSpec = extractNextSpecStr(pp);
			if (paramSpec == null) {
				return null;
			}
			delim = spec.charAt(pp.index);
			++pp.index;
			if (delim == ')' && i != expected - 1) {
				logger.info("Found ) delimiter before final parameter in '" + spec.substring(startIndex) + "'");
				return null;
			}
			LocationChainEntry lce = LocationChainEntry.parseDescriptor(paramSpec);
			if (lce != null) {
				if (delim == '(') {
					logger.info("Found ( delimiter while parsing location descriptor '" + paramSpec + "'");
					return null;
				}
				rc[i] = lce;
			} else {
				ConverterRecord rec = DataManager.getConverterRecord(paramSpec);
				if (rec == null) {
					logger.info("Failed to find ConverterRecord '" + paramSpec + "'");
					return null;
				}
				if (delim != '(') {
					logger.info("Did not find ( delimiter while parsing converter descriptor '" + paramSpec + "'");
					return null;
				}
				DisplayChainEntry[] inputs = parseParamSpec(rec.getInputDataTypes().length, pp);
				rc[i] = new ConverterChainEntry(rec, inputs, true);
				delim = spec.charAt(pp.index);
				++pp.index;
				if (delim == ')' && i != expected - 1) {
					logger.info("Found ) delimiter before final parameter in '" + spec.substring(startIndex) + "'");
					return null;
				}
			}
		}
		return rc;
	}
  
	/**
	 * Returns the text from pp.index up to the next delimiter and leaves pp.index on that
	 * delimiter for the caller to step past. An immediate delimiter gives an empty string; no
	 * delimiter gives null with pp.index unchanged.
	 */
	private static String extractNextSpecStr(ParsePosition pp) {
		String spec = pp.spec;
		int si = pp.index;
		char delim;
		int len = spec.length();
		for (int i = si; i < len; i++) {
			delim = spec.charAt(i);
			if (delim == ',' || delim == '(' || delim == ')') {
				pp.index = i;
				return spec.substring(si, i);
			}
		}
		logger.info("Failed to find delimiter in '" + pp.spec.substring(si) + "'");
		return null;
	}
	
	/**
	 * Each descriptor is built once before sorting rather than in the comparator. The sort is by
	 * display name with case-sensitive compareTo, and Arrays.sort on objects is stable, so equal
	 * names keep their order. Results are written back with set, so the list must support it.
	 */
	public static void sort(List chains) {
		int i = 0;
		int size = chains.size();
		SortRec[] recs = new SortRec[size];
		for (i = 0; i < size; ++i) {
			DisplayChain chain = (DisplayChain)chains.get(i);
			DisplayChainDesc desc = chain.getCurrentChainDesc();
			recs[i] = new SortRec(chain, desc);
		}
		Arrays.sort(recs, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return ((SortRec)o1).desc.getDisplayName().compareTo(((SortRec)o2).desc.getDisplayName());
			}
		});
		for (i = 0; i < size; ++i) {
			chains.set(i, recs[i].chain);
		}
	}

	/**
	 * Equality and hash both use the key spec, the same test _addPermutation uses to reject
	 * duplicates.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || !(obj instanceof DisplayChain)) {
			return false;
		}
		return getChainKeySpec().equals(((DisplayChain)obj).getChainKeySpec());
	}

	@Override
	public int hashCode() {
		return getChainKeySpec().hashCode();
	}
	
	/**
	 * Yields a chain only for exactly one match; none or several give null.
	 */
	public static DisplayChain findChainByOutputType(List options, String dataType) {
		List candidates = findChainsByOutputType(options, dataType);
		if (candidates.size() == 1) {
			return (DisplayChain)candidates.get(0);
		} else if (candidates.size() > 1) {
			return null;
		}
		return null;
	}
	
	/**
	 * A mutable cursor shared by the recursive parse calls, so each level resumes where the
	 * previous one stopped.
	 */
	private static class ParsePosition {
		public String spec;
		public int index;
	}
	
	/**
	 * Pairs a chain with its descriptor, computed once for sorting.
	 */
	private static class SortRec {
		final DisplayChain chain;
		final DisplayChainDesc desc;
		SortRec(DisplayChain nchain, DisplayChainDesc ndesc) {
			chain = nchain;
			desc = ndesc;
		}
	}

}
