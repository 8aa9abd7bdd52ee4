package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a Location as defined in the Table of Contents on our decoders.
 * Locations that we want to refer to in ECMLink are canonical names. In the
 * case where the device doesn't expose the canonical name, but provides an
 * alternate location, that alternate location will be set in the TOCLocation
 * and this will be an aliased location.
 */
public class LocationTOCEntry {
    /** The real (expanded form) Location */
    private final Location realLocation;
    /** Alias Location or same as real for non-aliased locations */
    private final Location aliasedLocation;
    /** True when the remote device will fill this Location with data. */
    private final boolean alwaysPresent;

    private static final int FILE_VERSION = 1;
    /**
     * This is the same marker Location uses, so the marker alone cannot tell the two streams
     * apart.
     */
    private static final long FILE_MARKER = -2738028873483246749L;

    /** Create an aliased TOCLocation, or a non-aliased one when aliasedLocation is null. */
    public LocationTOCEntry(Location realLocation, Location aliasedLocation, boolean alwaysPresent) {
        this.realLocation = realLocation;
        // With no alias, both fields refer to the same Location, which isAliased() relies on.
        this.aliasedLocation = aliasedLocation == null ? realLocation : aliasedLocation;
        this.alwaysPresent = alwaysPresent;
    }

    /** Returns the real Location */
    public Location getRealLocation() {
        return realLocation;
    }

    /** Returns the aliased Location, or the real Location if not aliased. */
    public Location getLocation() {
        return aliasedLocation;
    }

    /** Returns the display name for this Location. */
    public String getDisplayName() {
        return getLocation().getDisplayName();
    }

    /** Returns the list display name for this Location. */
    public String getListDisplayName() {
        // Check if the names are the same.
        String name = getRealLocation().getOverridenDisplayName();
        String alias = getLocation().getOverridenDisplayName();
        // Names that differ give "real(alias)", for example "rpm(engine speed)".
        if (name.equals(alias)) {
            return name;
        }

        return name + "(" + alias + ")";
    }

    /** Returns the data type for this Location. */
    public String getDataType() {
        return getLocation().getDataType();
    }

    /** Returns the description if present, or the display name for this Location. */
    public String getDescription() {        return getLocation().getDescription();  }

    public boolean isAlwaysPresent() {   return alwaysPresent;  }

    public boolean isAliased() {
        // Different objects with the same data type do not count as aliased.
        if (aliasedLocation != realLocation) {
            // aliases can be different without aliasing
            return !aliasedLocation.getDataType().equals(realLocation.getDataType());
        }
        return false;
    }

    public void write(DataOutputStream fileOutput) throws IOException {
        FileUtils.writeMarkerAndVersion(fileOutput, FILE_MARKER, FILE_VERSION);
        FileUtils.writeObject(realLocation, fileOutput);
        FileUtils.writeObject(aliasedLocation, fileOutput);
        fileOutput.writeBoolean(alwaysPresent);
    }

	public static LocationTOCEntry read(DataInputStream fileInput) throws IOException {
        FileUtils.readFileVersion(
                fileInput,
                LocationTOCEntry.class.getSimpleName(),
                FILE_MARKER,
                FILE_VERSION);

        Location realLocation = (Location) FileUtils.readObject(fileInput, Location.class);
        // A non-aliased entry writes the same Location twice, so after reading, the two are equal
        // but separate objects; isAliased() still gives false because it compares data types.
        Location aliasedLocation = (Location) FileUtils.readObject(fileInput, Location.class);
        boolean alwaysPresent = fileInput.readBoolean();
        return new LocationTOCEntry(realLocation, aliasedLocation, alwaysPresent);
    }

    /** Compares the real and aliased Locations, ignoring alwaysPresent */
    public boolean equalsIgnorePresent(LocationTOCEntry other) {
        return realLocation.equals(other.realLocation) && aliasedLocation.equals(other.aliasedLocation);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null || (!(o instanceof LocationTOCEntry))) return false;
        final LocationTOCEntry other = (LocationTOCEntry) o;
        return realLocation.equals(other.realLocation)
            && aliasedLocation.equals(other.aliasedLocation)
            && alwaysPresent == other.alwaysPresent;
    }

    @Override
    public int hashCode() {
        return realLocation.hashCode() + 7 * aliasedLocation.hashCode()
            + 13 * (alwaysPresent ? 1 : 19);
    }
}
