package com.daldeno.ecmlink.device.data;

import java.util.List;

/**
 * Entry in a DisplayChainDesc which refers to either a TOCLocation or Location. It may
 * be created from a TOCLocation or Location and specifies the exact information to fetch from
 * a given packet.
 */
class LocationChainEntry extends DisplayChainEntry {
    private Location location;
    private String locationAssignedName, locationDisplayName, locationDisplayNameOverride, locationDataType;
    /** Points to the correct toc entry, or is TOCINDEX_NONE */
    private int tocIndex = TOCINDEX_NONE;
    static final int TOCINDEX_NONE = -1;

    LocationChainEntry(String assignedName, String displayName,String displayNameOverride, String dataType) {
        super("typeLocation");
        setLocationData(assignedName, displayName, displayNameOverride, dataType);
    }

    LocationChainEntry(Location location) {
        super("typeLocation");
        setLocationData(location.getAssignedName(), location.getDisplayName(), location.getDisplayNameOverride(), location.getDataType());
        this.location = location;
    }

    private LocationChainEntry(LocationChainEntry copy, ConverterChainEntry nextEntry, int nextEntryBin) {
        super("typeLocation", nextEntry, nextEntryBin);
        setLocationData(copy.locationAssignedName, copy.locationDisplayName, copy.locationDisplayNameOverride, copy.locationDataType);
        this.location = copy.location;
        this.tocIndex = copy.tocIndex;
    }

    private void setLocationData(String locationAssignedName, String locationDisplayName, String locationDisplayNameOverride, String locationDataType) {
        this.locationAssignedName = locationAssignedName;
        this.locationDisplayName = locationDisplayName;
        this.locationDisplayNameOverride = locationDisplayNameOverride;
        this.locationDataType = locationDataType;
    }

    /** Returns a entry key including the data type of the entry. */
    @Override
    String getKeyDescriptor() {
        return locationAssignedName + "/" + locationDataType;
    }

    @Override
    String getLocalKey() {
        return locationAssignedName;
    }

    /** Returns a descriptor that uniquely identifies this ChainEntry */
    @Override
    String getDescriptor() {
        // A literal "null" is written for a missing override, and parseDescriptor turns that back
        // into null.
        return locationAssignedName + "/" + locationDisplayName + "/" + locationDisplayNameOverride + "/" + locationDataType;
    }

    /**
     * Returns null for anything but four slash-separated parts whose last part starts with
     * "data."; a name containing '/' cannot round-trip.
     */
    static LocationChainEntry parseDescriptor(String descriptor) {
        String[] parts = descriptor.split("/");
        if(parts.length != 4) return null;
        if(!parts[3].startsWith("data.")) return null;
        if(parts[2].equals("null")) parts[2] = null;
        return new LocationChainEntry(parts[0], parts[1], parts[2], parts[3]);
    }

    /** Applies any overrides contained in this entry to the DisplayChainDesc. */
    @Override
    void applyOverrides(DisplayChainDesc desc) {
        // The live Location's override wins over the one parsed from a descriptor.
        if (!desc.isRawChain()) {  
            if(location != null && location.getDisplayNameOverride() != null) {
                desc.setDisplayName(location.getDisplayNameOverride());
            } else if (locationDisplayNameOverride != null) {
                desc.setDisplayName(locationDisplayNameOverride);
            }
        }
    }

    /**
     * Fills the display name only when the chain has none.
     */
    void _applyOverrides(DisplayChainDesc desc) {
        if(!desc.hasDisplayName()) {
            if(location != null) desc.setDisplayName(location.getDisplayName());
            else if(locationDisplayName != null)desc.setDisplayName(locationDisplayName);
        }
    }

    /** Does nothing, a LocationChainEntry adds no preference sections. */
    @Override
    void addEditPrefsSections(List sections, DataPreferences descDataPrefs) {}

    /** Return the data type of this Location. */
    @Override
    String getOutputDataType() {
        return locationDataType;
    }

    /** Returns a copy of this LocationChainEntry linked to the given next entry and bin. */
    @Override
    DisplayChainEntry createCopy(ConverterChainEntry nextEntry, int entryId) {
        return new LocationChainEntry(this, nextEntry, entryId);
    }

    @Override
    void loopReset(DataPreferences prefs) {}

    Location getLocation() {
        return location;
    }

    String getLocationAssignedName() {
        return locationAssignedName;
    }

    String getLocationDataType() {
        return locationDataType;
    }

    /** Returns the index associated with this LocationChainEntry, and TOCINDEX_NONE if no match found. */
    int registerTOC(LocationTOC toc) {
        if (toc == null) {
            registerLocation(null, TOCINDEX_NONE);
            return TOCINDEX_NONE;
        }

        List entries = toc.getTOCEntries();
        int entryCount = entries.size();
        LocationTOCEntry matchingEntry;

        for (int i = 0; i < entryCount; i++) {
            matchingEntry = (LocationTOCEntry) entries.get(i);
            if (matchingEntry != null) {
                if (matches(matchingEntry.getLocation())) {
                    registerLocation(matchingEntry.getLocation(), i);
                    return i;
                }
            }
        }
        registerLocation(null, TOCINDEX_NONE);
        return TOCINDEX_NONE;
    }

    final float processPacket(TSDataPacket packet) {
        if (tocIndex != TOCINDEX_NONE) {
            float data = packet.data[tocIndex];
            // Float.MIN_VALUE marks missing data and is returned as is without running the next
            // entry; it is also returned when there is no TOC match.
            if (data == Float.MIN_VALUE) {
                return data;
            }
            return nextEntry.processData(packet.timestampMicros, data, nextEntryBin);
        } else {
            return Float.MIN_VALUE;
        }
    }

    boolean matches(Location testLocation) {
        return testLocation.matches(locationAssignedName, locationDataType);
    }

    boolean hasTOCAssociation() {
        return tocIndex != TOCINDEX_NONE;
    }

    private void registerLocation(Location location, int tocIndex) {
        this.location = location;
        this.tocIndex = tocIndex;
        if (location != null) {
            // Taking the TOC Location's names means the descriptor afterwards reflects the
            // device's definition.
            setLocationData(location.getAssignedName(), location.getDisplayName(), location.getDisplayNameOverride(), location.getDataType());
        }
    }
}
