/*
 * Turns time-stamped dataset packets into display rows. Each packet from the main or aux stream is
 * passed through every active DisplayChain, and the results become one float per chain, stored in
 * displayPackets and sorted by timestamp. Listeners on the Dataset, the data preferences, the
 * units model and both location TOCs trigger a reset, a full recalculation or an incremental
 * append, and each of these then fires a DisplaySetListener event. registerModels must come first,
 * and setDisplayChains supplies the chains. State is guarded by this object's lock, and events
 * fire only after that lock is released.
 */
package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.model.UnitsModel;
import com.daldeno.ecmlink.util.GenericListenerAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

/**
 * Used to display data
 */
public class DisplaySet {
	/**
	 * Parallel to displayChains: index i in displayableMain or displayableAux says whether chain i
	 * is fed from that stream, and resetDisplayable sets at most one of the two flags per chain.
	 */
	private DisplayChain[] displayChains = new DisplayChain[0];
	private boolean[] displayableMain = new boolean[0];
	private boolean[] displayableAux = new boolean[0];
	
	/**
	 * Each entry's data array holds one value per chain in displayChains order, and
	 * Float.MIN_VALUE marks a chain with no value.
	 */
	private final ArrayList displayPackets = new ArrayList(); //Stores the actual processed display packets
	
	private Dataset dataset;
    private DataPreferences converterPrefs;
    private LocationTOC mainTOC;
    private LocationTOC auxTOC;

    private GenericListenerAdapter listenerAdapter =
    	new GenericListenerAdapter(DisplaySetListener.class);

    /**
     * Changing units or conversion preferences alters every computed value, so both listeners
     * rebuild all packets instead of patching them.
     */
    PropertyChangeListener unitsListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            recalcAllAndNotify();
        }
    };

    PreferenceChangeListener prefsListener = new PreferenceChangeListener() {
        public void preferenceChange(PreferenceChangeEvent evt) {
            recalcAllAndNotify();
        }
    };

    /**
     * streamStart clears the rows and restarts chain state, while streamStop changes nothing.
     */
    DatasetListener dsListener = new DatasetListener() {
        public void reset(LocationTOC mainTOC, LocationTOC auxTOC) {
            handleTOCReset(mainTOC, auxTOC);
        }
        
        public void streamDataReceived(boolean isMain, List processedDataPackets) {
            handleNewData(isMain, processedDataPackets);
        }
        
        public void streamStart() {
            resetDisplayPackets();
        }
        
        public void streamStop() {
        }
        
        public void timeChanged() {
            handleDatasetTimeChanged();
        }
    };
    
    /**
     * Any change to a TOC's location list may make chains gain or lose their sources, so
     * displayability is re-evaluated.
     */
    LocationTOCListener tocListener = new LocationTOCListener() {
        public void newLocationList(List newSet, List nowAbsent) {
            handleTOCChange();
        }
    };

    /**
     * @param dataset Dataset surrounding the data
     */
    public void registerModels(Dataset dataset, DataPreferences converterPrefs) {
        // Only one dataset may be attached; deregisterModels clears it so this can be called
        // again.
        if (this.dataset!=null) {
            throw new IllegalStateException("DisplaySet already has Dataset");
        }

        this.dataset=dataset;
        this.converterPrefs=converterPrefs;

        dataset.addDatasetListener(dsListener);
        converterPrefs.addPreferenceChangeListener(prefsListener);
        UnitsModel.getInstance().addPropertyChangeListener(unitsListener);

        // Listeners are attached before the current TOCs are pulled, which builds the initial
        // flags and fires displayReset.
        handleTOCReset(dataset.getMainDataTOC(), dataset.getAuxDataTOC());
    }
    
    /**
     * converterPrefs is dereferenced without a check, so registerModels must have run first.
     */
    public void deregisterModels() {
        if (dataset!=null) {
            dataset.removeDatasetListener(dsListener);
            dataset=null;
        }
        
        converterPrefs.removePreferenceChangeListener(prefsListener);
        UnitsModel.getInstance().removePropertyChangeListener(unitsListener);
    }
    
    /**
     * Recalculates all display packets and notifies listeners that the values changed
     */
    void recalcAllAndNotify() {
    	// The recalculation is locked, but the event fires afterwards so listeners run without
    	// holding this lock.
    	synchronized(this) {
    		recalcAllPackets();
    	}
    	listenerAdapter.fire(
        		DisplaySetListener.METHODNAME_DISPLAY_CHAINS_OR_VALUES_CHANGED);
    }

    /**
     * Returns the live array without locking; resetDisplayable may replace its elements in place.
     */
    public DisplayChain[] getDisplayChains() {
    	return displayChains;
    }
    
    /**
     * descs[i] describes displayChains[i].
     */
    public synchronized DisplayChainDesc[] getDisplayChainDescs() {
    	DisplayChainDesc[] descs = new DisplayChainDesc[displayChains.length];
    	for(int i = 0; i < descs.length; i++) {
    		descs[i] = displayChains[i].getCurrentChainDesc();
    	}
    	return descs;
    }
    
    /**
     * The caller's array becomes the live chain array, so same-name replacements made by
     * resetDisplayable also appear in it. Example: 200 rows before, 150 rows after and no swap
     * fires CHAINS_OR_VALUES_CHANGED; zero rows on either side fires RESET.
     */
    public void setDisplayChains(DisplayChain[] newDisps) {
    	boolean previouslyHadData;
    	boolean hasNewData;
    	ResetDisplayStatus status;
    	synchronized(this) {
    		previouslyHadData = displayPackets.size() != 0;
    		this.displayChains = newDisps;
	    	displayableMain = new boolean[displayChains.length];
	    	displayableAux = new boolean[displayChains.length];

	    	status = resetDisplayable();
    		recalcAllPackets();
	    	hasNewData = displayPackets.size() != 0;
    	}
	    	
    	if(!previouslyHadData || !hasNewData || status.chainsSwapped) {
    		//Notify listener of new set of data
        	listenerAdapter.fire(
        		DisplaySetListener.METHODNAME_DISPLAY_RESET);
    	} else {
    		//Notify listener that the current set of data has changed
        	listenerAdapter.fire(
        		DisplaySetListener.METHODNAME_DISPLAY_CHAINS_OR_VALUES_CHANGED);
    	}
    }
    
    public void setDisplayChains(List newDisps) {
    	setDisplayChains((DisplayChain[])newDisps.toArray(new DisplayChain[0]));
    }
    
    public ArrayList getDisplayPackets() {
    	return displayPackets;
    }
    
    public void clipData(double clipstart, double clipend) {
        dataset.clipData(clipstart, clipend);
    }
    
    /**
     * Relies on the list being sorted by time; an empty list gives 0.0.
     */
    public synchronized double getDisplayPacketMaxTime() {
    	final int numPackets = displayPackets.size();
    	if(numPackets == 0)
    		return 0.0d;
    	return ((TSDataPacket)displayPackets.get(numPackets-1)).timestampMicros;
    }
    
    /**
     * Returns the row at or just before the given time, sized to the current chain count. Example:
     * rows at 100, 200 and 300 with time 250 give binarySearch -3, firstIndex 2, so row 1 (t=200)
     * is copied. A time before every row, or no rows, gives all Float.MIN_VALUE.
     */
    public synchronized float[] getMostRecentData(double currentTimeMicros) {
    	float[] ret = new float[displayChains.length];
    	if(ret.length > 0) {
	    	int startIndex = Collections.binarySearch(displayPackets, new TSDataPacket(currentTimeMicros, new float[0]), displayPacketComparator);
	    	if(startIndex >= 0) {
    			float[] tdpData = ((TSDataPacket)displayPackets.get(startIndex)).data;
    			System.arraycopy(tdpData, 0, ret, 0, tdpData.length);
    		} else {
		    	int firstIndex = -startIndex - 1; //Get first higher index
    			if(firstIndex == 0) {
    				Arrays.fill(ret, Float.MIN_VALUE);
    			} else {
    				float[] tdpData = ((TSDataPacket)displayPackets.get(firstIndex-1)).data;
    				System.arraycopy(tdpData, 0, ret, 0, tdpData.length);
    			}
	    	}
    	}
    	return ret;
    }
    
    /**
     * An exact match at 200 (index 1) returns 0, the row before it. Time 250 (insertion point 2)
     * returns 1. The result never drops below 0.
     */
    public synchronized int getPreviousPacketIndex(double currentTimeMicros) {
    	int prevIndex = getPacketIndex(currentTimeMicros);
    	return prevIndex == 0 ? prevIndex : prevIndex-1;
    }
    
    /**
     * With no rows, the given time is returned unchanged.
     */
    public synchronized double getPreviousPacketTime(double currentTimeMicros) {
    	if(displayPackets.size() == 0) {
    		return currentTimeMicros;
    	}
    	int previousIndex = getPreviousPacketIndex(currentTimeMicros);
    	return ((TSDataPacket)displayPackets.get(previousIndex)).timestampMicros;
    }
    
    /**
     * Returns the first row strictly later than the time, or size() if none exists. For example,
     * an exact hit at 200 (index 1) returns 2.
     */
    public synchronized int getNextPacketIndex(double currentTimeMicros) {
    	int nextIndex = getPacketIndex(currentTimeMicros);
    	if(nextIndex == displayPackets.size())
    		return nextIndex;
    	double packetTime = ((TSDataPacket)displayPackets.get(nextIndex)).timestampMicros;
    	if(packetTime > currentTimeMicros)
    		return nextIndex;
    	return nextIndex+1;
    }
    
    /**
     * Past the last row, the result is clamped to the last row's time.
     */
    public synchronized double getNextPacketTime(double currentTimeMicros) {
    	if(displayPackets.size() == 0) {
    		return currentTimeMicros;
    	}
		int nextIndex = getNextPacketIndex(currentTimeMicros);
		//Check if at end
		if(nextIndex == displayPackets.size())
			nextIndex--;
		return ((TSDataPacket)displayPackets.get(nextIndex)).timestampMicros;
    }
    
    /**
     * The result ranges from 0 to size(), where size() means the time is later than every row.
     */
    public synchronized int getPacketIndex(double currentTimeMicros) {
    	int startIndex = Collections.binarySearch(displayPackets, new TSDataPacket(currentTimeMicros, new float[0]), displayPacketComparator);
    	if(startIndex < 0) {
    		//No exact match: use the insertion point, the lowest index with a later timestamp
    		startIndex = -startIndex-1;
    	}
    	return startIndex;
    }
    
    /**
     * Zero or one row both give 0. Ties go to the earlier row because the test is strict. Example:
     * rows 100 and 200 with time 150 give packetIndex 1 and equal distances of 50, so 0 is
     * returned.
     */
    public synchronized int getNearestPacket(double currentTimeMicros) {
    	int packetIndex;
    	
    	final int numPackets = displayPackets.size();
    	if(numPackets <= 1)
    		return 0;
    	
    	packetIndex = getPacketIndex(currentTimeMicros);
    	if(packetIndex == numPackets) {
    		return packetIndex-1;
    	}
    	if(packetIndex == 0)
    		return packetIndex;
    	
    	TSDataPacket me = (TSDataPacket)displayPackets.get(packetIndex);
    	TSDataPacket nearIndex = (TSDataPacket)displayPackets.get(packetIndex-1);
    	
    	if(me.timestampMicros == currentTimeMicros)
    		return packetIndex;
    	if(Math.abs(currentTimeMicros-me.timestampMicros) < Math.abs(currentTimeMicros-nearIndex.timestampMicros))
    		return packetIndex;
    	return packetIndex-1;
    } 
    
    /**
     * Returns 0 when there is one row, not that row's timestamp.
     */
    public synchronized double getNearestTimestamp(double currentTimeMicros) {
    	if(displayPackets.size() <= 1)
    		return 0d;
    	
    	return ((TSDataPacket)displayPackets.get(getNearestPacket(currentTimeMicros))).timestampMicros;
    }
    
    /**
     * Moves tocListener from the old TOCs to the new ones and clears the rows without recomputing
     * them from the dataset. RESET is always fired.
     */
    protected void handleTOCReset(LocationTOC mainTOC, LocationTOC auxTOC) {
    	synchronized(this) {
    		if(this.mainTOC != null) {
    			this.mainTOC.removeLocationTOCListener(tocListener);
    		}
    		if(this.auxTOC != null) {
    			this.auxTOC.removeLocationTOCListener(tocListener);
    		}
    		this.mainTOC = mainTOC;
    		this.auxTOC = auxTOC;
    		if(this.mainTOC != null) {
    			this.mainTOC.addLocationTOCListener(tocListener);
        	}
    		if(this.auxTOC != null) {
    			this.auxTOC.addLocationTOCListener(tocListener);
        	}
    		resetDisplayable();
    		resetDisplayPackets();
    	}
    	
    	listenerAdapter.fire(
    		DisplaySetListener.METHODNAME_DISPLAY_RESET);
    }
    
    protected void handleTOCChange() {
    	ResetDisplayStatus status;
    	
    	synchronized(this) {
    		status = resetDisplayable();
    		// Packets are recomputed when some chain gained or lost displayability or when a chain
    		// was swapped for a replacement.
    		if(status.displayableStatusChanged || status.chainsSwapped) {
    			//Need to renew data, packets sets changed, recalculating is only option
    			recalcAllPackets();
    		}
    	}
    	
    	// A swap outranks a displayability change because the replaced chain's earlier output no
    	// longer applies.
    	if(status.chainsSwapped) {
    		//This operation invalidated all previous data
    		listenerAdapter.fire(
        		DisplaySetListener.METHODNAME_DISPLAY_RESET);
    	} else if(status.displayableStatusChanged) {
    		//Current data has changed
        	listenerAdapter.fire(
        		DisplaySetListener.METHODNAME_DISPLAY_CHAINS_OR_VALUES_CHANGED);
        }
    }
    
    /**
     * Every row is rebuilt because chain output depends on dataset time.
     */
    protected void handleDatasetTimeChanged() {
    	synchronized(this) {
    		recalcAllPackets();
    	}
    	
    	listenerAdapter.fire(
        		DisplaySetListener.METHODNAME_DISPLAY_TIME_CHANGED);
    }
    
    /**
     * Only the new packets are processed, using the flags of their stream, and the resulting rows
     * are appended in arrival order without sorting.
     */
    protected void handleNewData(boolean isMain, List incoming) {
    	synchronized(this) {
    		processData(incoming, isMain ? displayableMain : displayableAux, displayPackets);
    	}
    	listenerAdapter.fire(
        		DisplaySetListener.METHODNAME_DISPLAY_VALUES_ADDED);
    }
    
    /**
     * Callers hold this object's lock, so the lock order is this object first, then dataset.
     * Clearing happens even when no dataset is attached.
     */
    private final void recalcAllPackets() {
    	resetDisplayPackets();
   	
    	if(dataset == null)
    		return; //Safe check against null access after removal from dataset
    	
    	// Holding the dataset lock keeps main and aux data from changing while both are processed.
    	// The aux packets are appended after all main packets, and the list is then sorted by time.
    	synchronized(dataset) {
    		//Take snapshots of all data within the synchronization region
    		ArrayList mainPackets = dataset.hasMainData() ? 
    				dataset.getMainData() : new ArrayList();
    		ArrayList auxPackets = dataset.hasAuxData() ?
    				dataset.getAuxData() : new ArrayList();
    		
    		//Process all data before releasing the dataset for any other operation
    		processData(mainPackets, displayableMain, displayPackets);
    		processData(auxPackets, displayableAux, displayPackets);
    		Collections.sort(displayPackets, displayPacketComparator);
    	}
    }
    
    /**
     * Only displayable chains are reset, which restarts their state before packets are replayed
     * from the beginning.
     */
    private final void resetDisplayPackets() {
    	displayPackets.clear();
    	for(int i = 0; i < displayChains.length; i++)
    		if(displayChains[i].isDisplayable())
    			displayChains[i].loopReset(converterPrefs);
    }
    /**
     * Each packet goes to every active chain in chain order, while inactive slots stay
     * Float.MIN_VALUE. A row is emitted only if at least one chain produced a different value, so
     * packets that no chain uses leave no row.
     */
    private final void processData(List incoming, boolean[] activeChannels,
    		List output) {
    	final int numDataPackets = incoming.size();
    	final int numDisplayChains = activeChannels.length;
    	
    	float[] chainResults = new float[numDisplayChains];
    	
    	for(int i = 0; i < numDataPackets; i++) {
			TSDataPacket data = (TSDataPacket)incoming.get(i);
			boolean hasData = false;
			// The fill runs before each packet so values from the previous packet cannot leak into
			// skipped slots.
			Arrays.fill(chainResults, Float.MIN_VALUE); //Reset valid tracker
	    	for(int j = 0; j < numDisplayChains; j++) {
	    		if(activeChannels[j]) {
	    			float value = displayChains[j].processPacket(data);
	    			chainResults[j] = value;
	    			if(!hasData && value != Float.MIN_VALUE)
	    				hasData = true;
	    		}
	    	}
	    	if(hasData)
	    		output.add(new TSDataPacket(data.timestampMicros,
	    				chainResults));
    	}
    }
    
    /**
     * Each incoming chain is swapped for a same-name chain generated from the main TOC, or failing
     * that the aux TOC, and is kept as-is if neither matches. Unused generated chains are appended
     * afterwards, main first. This method reads the TOCs but changes no state.
     */
    public List generateAllDisplayable(List incoming) {
    	List returnable = new ArrayList();
    	List mainDisplayable = null, auxDisplayable = null, 
			mainDisplayableDesc = null, auxDisplayableDesc = null;
		
    	if(mainTOC != null) {
    		mainDisplayable = DisplayChain.generateDisplayChains(mainTOC);
    		mainDisplayableDesc = generateDisplayChainDescs(mainDisplayable);
    	}
    	if(auxTOC != null) {
    		auxDisplayable = DisplayChain.generateDisplayChains(auxTOC);
    		auxDisplayableDesc = generateDisplayChainDescs(auxDisplayable);
    	}
    	
    	for(DisplayChain chain : (List<DisplayChain>)incoming) {
    		DisplayChain found = findCompatibleChain(chain, mainDisplayable, mainDisplayableDesc);
    		if(found == null) //No match, search aux
    			found = findCompatibleChain(chain, auxDisplayable, auxDisplayableDesc);
    		returnable.add(found != null ? found : chain);
    	}
    	
    	
    	if(mainDisplayable != null)
    		returnable.addAll(mainDisplayable);
    	if(auxDisplayable != null)
    		returnable.addAll(auxDisplayable);
    	
    	return returnable;
    }
    
    /**
     * Runs under this object's lock. Candidate lists are rebuilt from the TOCs on every call
     * because findCompatibleChain consumes them.
     */
    private ResetDisplayStatus resetDisplayable() {
    	//Prepare status
    	ResetDisplayStatus status = new ResetDisplayStatus();
    	
    	//Find displayable chains of received TOCs
		List mainDisplayable = null, auxDisplayable = null, 
			mainDisplayableDesc = null, auxDisplayableDesc = null;
		
    	if(mainTOC != null) {
    		mainDisplayable = DisplayChain.generateDisplayChains(mainTOC);
    		mainDisplayableDesc = generateDisplayChainDescs(mainDisplayable);
    	}
    	if(auxTOC != null) {
    		auxDisplayable = DisplayChain.generateDisplayChains(auxTOC);
    		auxDisplayableDesc = generateDisplayChainDescs(auxDisplayable);
    	}
    	
		//Update viability status
    	for(int i = 0, n = displayChains.length; i < n; i++) {
    		//Perform updates of data
    		DisplayChain current = displayChains[i]; //May be replaced below
    		boolean wasActiveToStart = current.isDisplayable();
    		boolean isNowActive = current.registerTOC(mainTOC, auxTOC);
    		
    		// A chain that cannot bind to either TOC is replaced by one with the same display
    		// name, so one name is never matched twice.
    		if(!isNowActive) {
    			//no items: find a compatible match
    			DisplayChain found = findCompatibleChain(current, mainDisplayable, mainDisplayableDesc);
    			if(found == null)
    				found = findCompatibleChain(current, auxDisplayable, auxDisplayableDesc);
    			if(found != null) {
    				//Match found, register it and replace the chain
    				current = found;
    				isNowActive = current.registerTOC(mainTOC, auxTOC);
    				displayChains[i] = current;
    				
    				status.chainsSwapped = true;
    			}
    		}

    		// The comparison is between the old chain's state before the call and the current
    		// chain, or its replacement, afterwards.
    		status.displayableStatusChanged = status.displayableStatusChanged || (wasActiveToStart != isNowActive);
    		
    		if(current.isMain()) {
    			displayableMain[i] = current.isDisplayable();
    			displayableAux[i] = false;
    		} else {
    			displayableAux[i] = current.isDisplayable();
    			displayableMain[i] = false;
    		}
    	}
    	
    	//Return status for determination of operations required
    	return status;
    }
    
    /**
     * Matching is by exact display name. A matched entry is removed from both lists so it can
     * serve only one chain. Null lists or lists of different sizes yield null.
     */
    private static DisplayChain findCompatibleChain(DisplayChain querier, List searchables, List searchableDescs) {
    	if(querier == null || searchableDescs == null || 
    			searchables == null || searchables.size() != searchableDescs.size()) {
    		return null;
    	}
    	
    	DisplayChainDesc desc = querier.getCurrentChainDesc();
    	for(int i = 0, n = searchables.size(); i < n; i++) {
    		if(desc.getDisplayName().equals(
    				((DisplayChainDesc)searchableDescs.get(i)).getDisplayName())) {
    			DisplayChain found = (DisplayChain)searchables.get(i);
    			searchableDescs.remove(i);
    			searchables.remove(i);
    			return found;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * A null list gives null, and descs[i] describes chains[i].
     */
    public static List generateDisplayChainDescs(List chains) {
    	if(chains == null)
    		return null;
    	ArrayList descs = new ArrayList();
    	for(DisplayChain chain : (List<DisplayChain>)chains) {
    		descs.add(chain.getCurrentChainDesc());
    	}
    	return descs;
    }
    
    /**
     * Orders rows by timestamp only; binarySearch probes with a dummy row that has just a time.
     */
    private final Comparator displayPacketComparator = new Comparator() {
		public final int compare(Object o1, Object o2) {
			return Double.compare(((TSDataPacket)o1).timestampMicros,
					((TSDataPacket)o2).timestampMicros);
		}
    };
    
    //
    //Listener registration methods
    //
    public void addDisplaySetListener(DisplaySetListener dsl) {
    	listenerAdapter.addListener(dsl);
    }
    
    public void removeDisplaySetListener(DisplaySetListener dsl) {
    	listenerAdapter.removeListener(dsl);
    }
    
    /**
     * Tells the callers of resetDisplayable whether to recalculate the rows and which event to
     * fire.
     */
    private static class ResetDisplayStatus {
    	boolean displayableStatusChanged;
    	boolean chainsSwapped;
    }
    
    
}
