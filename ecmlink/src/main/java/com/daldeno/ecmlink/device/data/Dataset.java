package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.FileUtils;
import com.daldeno.ecmlink.util.GenericListenerAdapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * A Dataset object corresponds to one complete datalog, which may contain two
 * streams, a "main" data stream and an auxiliary stream.
 * 
 * All data and metadata is contained within the Dataset object, and a Dataset object can
 * be written to and read from a data stream.
 */
public class Dataset implements Serializable {
    /**
     * True only for datasets built with the public constructor. Datasets read from a stream are
     * offline and cannot be reset.
     */
    private boolean liveDataset;

    // Both mainDataTOC/auxDataTOC will be null if data is not present
    private LocationTOC mainDataTOC;
    private LocationTOC auxDataTOC;
    
    // Both mainData/auxData will be null if the stream is not present
    private ArrayList mainData;
    private ArrayList auxData;
    
    // ConfigData will be non-null if the stream or file is present
    private DeviceConfigData mainConfigData;
    private DeviceConfigData auxConfigData;
    
    private GenericListenerAdapter listenerAdapter;
    private Collection listeners;
    
    private static Logger logger = Logger.getLogger(Dataset.class.getName());

    public Dataset() {
        listenerAdapter = new GenericListenerAdapter(DatasetListener.class);
        listeners = listenerAdapter.getListeners();

        liveDataset = true;
    }
    
    protected Dataset(LocationTOC mainDataTOC, ArrayList mainData, DeviceConfigData mainConfigData,
    					LocationTOC auxDataTOC, ArrayList auxData, DeviceConfigData auxConfigData) {
        listenerAdapter = new GenericListenerAdapter(DatasetListener.class);
        listeners = listenerAdapter.getListeners();
        
        liveDataset = false;

        this.mainDataTOC = mainDataTOC;
        this.mainData = mainData;
        this.mainConfigData = mainConfigData;
        this.auxDataTOC = auxDataTOC;
        this.auxData = auxData;
        this.auxConfigData = auxConfigData;
    }
    
    /**
     * Sets the stream state -- will result in a streamStart or streamStop event
     * being fired, and will also close datalog file, if open
     */
    void setStreamState(boolean streamStart) {
	    // The file is closed under the lock so that newDataReceived cannot write to a stream that
	    // is being closed. Listeners are fired outside the lock.
	    synchronized (this) {
	    	if (!streamStart) {
	    		closeFileStream();
	    	}
	    }
        listenerAdapter.fire((streamStart ? "streamStart" : "streamStop"));
    }

    public void addDatasetListener(DatasetListener listener) {
        listenerAdapter.addListener(listener);
    }
    public void removeDatasetListener(DatasetListener listener) {
        listenerAdapter.removeListener(listener);
    }
    
    public boolean isLiveDataset() {
        return liveDataset;
    }

    /**
     * If returns null, no data is present for this stream of data
     */
    public LocationTOC getMainDataTOC() {
        return mainDataTOC;
    }
    /**
     * If returns null, no data is present for this stream
     */
    public LocationTOC getAuxDataTOC() {
        return auxDataTOC;
    }

    /**
     * Returns true if main data exists, else false.
     */
    public boolean hasMainData() {
        return mainData != null;
    }
    /**
     * Returns true if aux data exists, else false.
     */
    public boolean hasAuxData() {
        return auxData != null;
    }

    /**
     * Returns the main data stream.  If null, main data is not present
     */
    public ArrayList getMainData() {
        return mainData;
    }
    /**
     * Returns the aux data stream.  If null, aux data is not present
     */
    public ArrayList getAuxData() {
        return auxData;
    }

    /**
     * Returns the Main data's stream information (device config at the time of)
     */
    public DeviceConfigData getMainConfigData() {
        return mainConfigData;
    }
    /**
     * Returns the Aux data's stream information (device config at the time of)
     */
    public DeviceConfigData getAuxConfigData() {
        return auxConfigData;
    }

    /**
     * Only streams with a TOC are kept. A config given without its TOC is dropped, and the lists
     * start out empty.
     */
    void reset(LocationTOC mainDataTOC, LocationTOC auxDataTOC, DeviceConfigData mainConfigData, DeviceConfigData auxConfigData) {
    if (!this.isLiveDataset()) {
        throw new IllegalStateException("Reset called on an offline Dataset");
    }
    
	    synchronized (this) {
	        boolean mainDataPresent = (mainDataTOC != null);
	        boolean auxDataPresent  = (auxDataTOC != null);
	        
	        // The TOCs are copied, so later changes to the caller's objects do not reach this
	        // dataset.
	        this.mainDataTOC = (mainDataPresent ? new LocationTOC(mainDataTOC) : null);
	        this.auxDataTOC = (auxDataPresent ? new LocationTOC(auxDataTOC) : null);
	
	        this.mainConfigData = (mainDataPresent ? mainConfigData : null);
	        this.auxConfigData = (auxDataPresent ? auxConfigData : null);
	        
	        this.mainData = (mainDataPresent ? new ArrayList() : null);
	        this.auxData = (auxDataPresent ? new ArrayList() : null);
	    }
	    
	    listenerAdapter.fireMethod(DatasetListener.METHODNAME_RESET, DatasetListener.PARAMETER_TYPES_RESET,
	                                new Object[]{ this.mainDataTOC, this.auxDataTOC });
    }
    
    /**
     * Data for a stream that is not present is dropped without firing any event. A write failure
     * stops file logging but keeps the data in memory.
     */
    void newDataReceived(boolean primaryStream, List data) {
	    synchronized (this) {
	        List liveData = primaryStream ? mainData : auxData;
	        // No existing data stream??  Let's not do anything then.
	        if (liveData == null) {
	            return;
	        }
	
	        liveData.addAll(data);
	        
	        if (liveOs != null) {
		    	try {
		    		writePackets(primaryStream, data, liveOs);
		        } catch (IOException ex) {
		        	logger.warning("Datalog stopped, " + ex.toString());

		        	closeFileStream();
		        }
	        }
	    }
	    
	    // Fire the event after we've added any data (and written it out to file)
	    for (Iterator it = listeners.iterator(); it.hasNext(); ) {
	        DatasetListener listener = (DatasetListener)it.next();
	        listener.streamDataReceived(primaryStream, data);
	    }
    }
    
    public synchronized void closeFileStream() {
    	if (liveOs != null) {
    		try { liveOs.close(); } catch (IOException ex) {}
    		
    		liveOs = null;
    		liveDatalog = null;
    	}
    }
    
    /**
     * Keeps only the packets with startTimeSec <= timestamp <= endTimeSec, then shifts every kept
     * packet so the earliest one across both streams is at 0. For example, if the kept timestamps
     * are 5 and 8, they become 0 and 3.
     */
    void clipData(double startTimeSec, double endTimeSec) {
        synchronized (this) {
            if (!hasAuxData() && !hasMainData()) {
                return;
            }
    
            ArrayList mainList = new ArrayList();
            ArrayList auxList = new ArrayList();
            
            copyPacketsBetweenTimes(this.mainData, mainList, startTimeSec, endTimeSec);
            copyPacketsBetweenTimes(this.auxData, auxList, startTimeSec, endTimeSec);
    
            // Clear the old data, note that these actual ArrayLists are attached to the DataSet object
            // so they still point to the same spot.
            // And record the smallest timestamp.
            double smallestTime = Double.MAX_VALUE;
            if (this.mainData != null) {
                this.mainData.clear();
                if (mainList.size() > 0) {
                    TSDataPacket firstPack = (TSDataPacket)mainList.get(0);
                    if (firstPack.timestampMicros < smallestTime) {
                        smallestTime = firstPack.timestampMicros;
                    }
                }
        }
        
        if (this.auxData != null) {
                this.auxData.clear();

                if (auxList.size() > 0) {
                    TSDataPacket firstPack = (TSDataPacket)auxList.get(0);
                    if (firstPack.timestampMicros < smallestTime) {
                        smallestTime = firstPack.timestampMicros;
                    }
                }
            }
            
            // If the stuff is empty, there will be MAX_VALUE, so we shouldn't copy it over.
        if (smallestTime != Double.MAX_VALUE) {
            // Both streams use the same offset so that they stay aligned with each other.
            copyPacketsWithOffset(mainList, this.mainData, -smallestTime);
            copyPacketsWithOffset(auxList, this.auxData, -smallestTime);
        }
    
            // temp lists, now copied over, can be cleared
            mainList.clear();
            auxList.clear();
        }
        listenerAdapter.fire("timeChanged");        
    }

    /**
     * Both bounds are inclusive. The bounds are compared directly with timestampMicros, with no
     * conversion of units.
     */
    private void copyPacketsBetweenTimes(List src, List dest, double startTimeSec, double endTimeSec) {
        if (src == null || dest == null || src.size() == 0) {
            return;
        }
        
        for (Iterator it = src.iterator(); it.hasNext(); ) {
            TSDataPacket pkt = (TSDataPacket)it.next();
            if (pkt.timestampMicros >= startTimeSec && pkt.timestampMicros <= endTimeSec) {
                dest.add(pkt);
            }
        }
    }
        
    private void copyPacketsWithOffset(List src, List dest, double offsetTimeMicros) {
        if (src == null || dest == null || src.size() == 0) {
            return;
        }
        
        for (Iterator it = src.iterator(); it.hasNext(); ) {
            TSDataPacket pkt = (TSDataPacket)it.next();
            dest.add(new TSDataPacket(pkt, offsetTimeMicros));
        }
    }

    /** Returns the datalog file, if any, which will be updated when live packets are received */
    public DatalogFile getLiveDatalog() {
    	return liveDatalog;
    }
    
    // If non-null, then we will append newly received packets to the file as well as
    // the in-memory mainData and auxData
	DataOutputStream liveOs;
	DatalogFile liveDatalog;
	
    ///////////////////////////////////////////////////////////////////////////
    
    private static final int FILE_VERSION = 1;
    private static final long FILE_MARKER = -1661500088796167515L;

    /**
     * This function writes out the DataSet to a DataOutputStream.
     * If liveDatalog is not null, then changes made to the dataset that occur during
     * this liveDatalog connection will be appended out to the file as soon as they
     * are received.
     * 
     * To stop saving to file, make sure you call closeFileStream.
     * 
     * @param os OutputStream to write data to
     * @param liveDatalog if not null, the stream is kept and new data received will
     *                    be appended to this stream. 
     */
    public synchronized void write(DataOutputStream os, DatalogFile liveDatalog) throws IOException {
        // The layout is: marker and version, then for each stream a presence flag with its TOC and
        // config, then packets until end of file. Each packet is tagged with a boolean that says
        // which stream it belongs to.
        FileUtils.writeMarkerAndVersion(os, FILE_MARKER, FILE_VERSION);
        
        writeTOCandConfig(os, mainDataTOC, mainConfigData);
        writeTOCandConfig(os, auxDataTOC, auxConfigData);

        // Write out the data
        writeData(true, mainData, os);
        writeData(false, auxData, os);
        
        // The stream is kept so that later packets are appended to it, after the stored data.
        if (liveDatalog != null) {
        	this.liveOs = os;
        	this.liveDatalog = liveDatalog;
        }
    }

    private static final void writeTOCandConfig(DataOutputStream os, LocationTOC toc, DeviceConfigData configData) throws IOException {
        // If the stream is present, we MUST have a DeviceConfigData as well
        if (toc == null) {
            os.writeBoolean(false);
        } else if (configData == null) {
            logger.warning("Failed to write out Dataset due to inconsisent state.  Has TOC but no configData.");
            os.writeBoolean(false);            
        } else {
            os.writeBoolean(true);              // It is there
            toc.write(os);
            configData.write(os);
        }
    }
    
    private static final void writeData(boolean primaryStream, List data, DataOutputStream os) throws IOException {
        // data is null when this stream is not present
        if (data == null) {
        	return;
        }
        
        for (Iterator it = data.iterator(); it.hasNext();) {
            TSDataPacket tsDataPacket = (TSDataPacket) it.next();
            os.writeBoolean(primaryStream);
            tsDataPacket.write(os);
        }        
    }
    
    /**
     * Uses the same per-packet tagging as writeData, so appended packets read back the same way.
     */
    private static final void writePackets(boolean primaryStream, List data, DataOutputStream os) throws IOException {
    	int len = data.size();
    	for (int i = 0; i < len; i++) {
            os.writeBoolean(primaryStream);
            ((TSDataPacket)data.get(i)).write(os);
    	}
    }
    
    // Read in a single dataset from a file stream
    public static final Dataset read(DataInputStream is) throws IOException {
        FileUtils.readFileVersion(is, "Dataset", FILE_MARKER, FILE_VERSION);

        boolean isPresent;
        LocationTOC mainToc = null, auxToc = null;
        DeviceConfigData mainConfigData = null, auxConfigData = null;
        ArrayList mainDataList = null, auxDataList = null;
        
        // Load TOC data
        isPresent = is.readBoolean();        
        if (isPresent) {
            mainToc = LocationTOC.read(is);
            mainConfigData = DeviceConfigData.read(is);
            mainDataList = new ArrayList();
        }
        
        isPresent = is.readBoolean();
        if (isPresent) {
            auxToc = LocationTOC.read(is);            
            auxConfigData = DeviceConfigData.read(is);
            auxDataList = new ArrayList();
        }
        
        // Loop until we run out of packets
        boolean primaryStream;
        // The packet list has no count, so reading stops at end of file. A packet cut off partway
        // through is also dropped this way.
        try {
            for (;;) {
                primaryStream = is.readBoolean();
                TSDataPacket loadedPacket = TSDataPacket.read(is);
                
                if (primaryStream) {
                    mainDataList.add(loadedPacket);
                } else {
                    auxDataList.add(loadedPacket);
                }
            }
        } catch (EOFException ex) {}
        
        return new Dataset(mainToc, mainDataList, mainConfigData, auxToc, auxDataList, auxConfigData);
    }
}
