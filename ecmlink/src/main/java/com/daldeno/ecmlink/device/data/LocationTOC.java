package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.FileUtils;
import com.daldeno.ecmlink.util.GenericListenerAdapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The device specific list of available ECM memory locations for a given PCM.
 * The list of LocationTOCEntry is exposed unmodifiable, however a new list can be set.
 * Listeners are notified of any changes.
 */
public class LocationTOC {
    /** This constant is useful for initialization before a valid list is known. */
    public static final LocationTOC EMPTY_TOC = new LocationTOC(0, Collections.EMPTY_LIST);
    /** The DeviceId of the device which this list of LocationTOCEntry's refers to */
    final int deviceId;

    /** LocationTOCEntry references, cannot be null. */
    List tocEntries;

    private static final int FILE_VERSION = 1;
    private static final long FILE_MARKER = 5226005630510217106L;
    private GenericListenerAdapter tocListeners = new GenericListenerAdapter(LocationTOCListener.class);

    /**
     * Creates a LocationTOC instance. The provide list is copied for safety, so subsequent
     * changes to the passed in list will have no effect.
     * @param deviceId the deviceId for which the provided locationentries represent
     * @param tocEntries A list of LocationTOCEntry entries.
     */
    public LocationTOC(int deviceId, List tocEntries) {
        this.deviceId = deviceId;
        // Copied so the caller's list can change without affecting this TOC.
        this.tocEntries = new ArrayList(tocEntries);
    }

    /**
     * Creates a LocationTOC instance, initializes it with an empty list.
     * @param deviceId the deviceId for which the provided locationentries represent
     */
    public LocationTOC(int deviceId) {
        this.deviceId = deviceId;
        tocEntries = new ArrayList();
    }

    /** Creates a copy of the given LocationTOC. */
    public LocationTOC(LocationTOC toc) {
        this(toc.deviceId, new ArrayList(toc.tocEntries));
    }

    /** Returns the matched LocationTOCEntry or null if no matching LocationTOCEntry is found. */
    public LocationTOCEntry findMatchingEntry(String assignedName, String dataType) {
        LocationTOCEntry entry;
        Iterator entries = tocEntries.iterator();
        while (entries.hasNext()) {
            entry = (LocationTOCEntry) entries.next();
            if (entry.getLocation().matches(assignedName, dataType)) {
                return entry;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return tocEntries.size() == 0;
    }

    /** The deviceId for which this list represents */
    public int getDeviceId() {
        return deviceId;
    }

    /** The unmodifiable list of LocationTOCEntry */
    public List<LocationTOCEntry> getTOCEntries() {
        return Collections.unmodifiableList(tocEntries);
    }

    /**
     * Replaces the current list of LocationTOCEntry with the provided list.
     * Listeners are notified only if the new list differs from the current one.
     * @param newList may be null but not recommended (use EMPTY_LIST instead)
     */
    public void setTOCEntries(List newList) {
        // A null list is treated as empty, so clearing the TOC still notifies listeners when it
        // had entries.
        if (newList == null) {
            newList =  Collections.EMPTY_LIST;
        }
        // Listeners fire only when the new list differs by List.equals. The list is stored as
        // given, not copied, so the caller must not modify it afterwards.
        if (!newList.equals(tocEntries)) {
            List oldList = tocEntries;
            this.tocEntries = newList;
            tocListeners.fireMethod(LocationTOCListener.METHODNAME_NEW_LOCATION_LIST,LocationTOCListener.PARAMETER_TYPES_NEW_LOCATION_LIST,
                                    new Object[] {oldList, newList});
        }
    }

    public void addLocationTOCListener(LocationTOCListener l) {
        tocListeners.addListener(l);
    }

    public void removeLocationTOCListener(LocationTOCListener l) {
        tocListeners.removeListener(l);
    }

    public void write(DataOutputStream fileOutput) throws IOException {
        FileUtils.writeMarkerAndVersion(fileOutput, FILE_MARKER, FILE_VERSION);
        fileOutput.writeInt(deviceId);
        // Entries are written through each LocationTOCEntry's write(), so nulls are not expected
        // in the list.
        FileUtils.writeList(tocEntries, fileOutput);
    }

	public static LocationTOC read(DataInputStream fileInput) throws IOException {
        FileUtils.readFileVersion(
            fileInput,
            LocationTOC.class.getSimpleName(),
            FILE_MARKER,
            FILE_VERSION);

        int deviceId = fileInput.readInt();
        ArrayList entries = new ArrayList();
        FileUtils.readList(fileInput, entries, LocationTOCEntry.class);

        return new LocationTOC(deviceId, entries);
    }
	
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null || (!(o instanceof LocationTOC))) return false;
        return (deviceId == ((LocationTOC) o).deviceId) && tocEntries.equals(((LocationTOC) o).tocEntries);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only deviceId and the entries.
        return deviceId*23 + tocEntries.hashCode();
    }
}
