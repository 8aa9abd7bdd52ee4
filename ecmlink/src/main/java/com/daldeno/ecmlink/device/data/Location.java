package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.DeviceMap;
import com.daldeno.ecmlink.util.BasicStrings;
import com.daldeno.ecmlink.util.FileUtils;
import com.daldeno.ecmlink.util.XFormatter;
import com.jgoodies.binding.BindingUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A <code>Location</code> is a named data address out of ECM memory. The name of
 * the <code>Location</code> will be used to associate the data value with a
 * Location when inserting data into an object model.
 */
public class Location {
    private static final String UNKNOWN_DATATYPE_PREFIX = "unknown_";
    private final String assignedName, desc, displayName, displayNameOverride;
    private final int deviceId, address, size, minfwid, maxfwid;
    private final String dataType;

    private static final Integer DEFAULT_MINFWID = new Integer(0);
    private static final Integer DEFAULT_MAXFWID = new Integer(65535);
    /**
     * Version 2 added displayNameOverride after displayName; read() still accepts streams that
     * lack it.
     */
    private static final int FILE_VERSION = 2;
    /**
     * Written first by write() and checked by read() so a stream positioned at anything other than
     * a Location fails fast.
     */
    private static final long FILE_MARKER = -2738028873483246749L;

    /** A Location that specifies a new Alias Location without changing the real Location. */
    public Location(Location realLocation, LocationAlias aliasLocation) {
        deviceId = realLocation.deviceId;
        assignedName = realLocation.assignedName;
        address = realLocation.address;
        size = realLocation.size;
        minfwid = realLocation.minfwid;
        maxfwid = realLocation.maxfwid;

        displayName = aliasLocation.getDisplayName();
        displayNameOverride = aliasLocation.getDisplayNameOverride();
        desc = aliasLocation.getDescription();
        // The alias supplies the naming and data type, while device, address, size and firmware
        // range stay those of the real Location.
        dataType = checkDataType(aliasLocation.getDataType());
    }

    /** Synthesizes a Location for an address with no known definition. */
    public Location(int deviceId, int address, int size) {
        this.deviceId = deviceId;
        // The name is built from device id and hex address, so two unknown Locations at the same
        // address on one device share a name.
        assignedName = deviceId + "_" + XFormatter.toHex4(address);
        displayName = "0x" + XFormatter.toHex4(address);
        displayNameOverride = null;
        desc = "Unknown location";
        this.address = address;
        this.size = size;
        minfwid = DEFAULT_MINFWID.intValue();
        maxfwid = DEFAULT_MAXFWID.intValue();
        // The "unknown_" prefix lets read() recognise this synthesized type later and try to swap
        // in the real definition at the same address.
        dataType = checkDataType(UNKNOWN_DATATYPE_PREFIX + assignedName);
    }

    /** Creates a Location from a database DataObject. */
    Location(DataObject location) {
        // The node key needs at least four dot-separated parts: index 2 is the device id and index
        // 3 the assigned name.
        String[] nodparts = BasicStrings.dotSplit(location.getNodeKey());
        // Integer.decode accepts decimal, "0x" hex or leading-zero octal, so the key may hold the
        // id in any of these forms.
        deviceId = Integer.decode(nodparts[2]).intValue();
        assignedName = nodparts[3];
        displayName = location.getString("dispname");
        displayNameOverride = null;
        desc = location.getString("desc");
        // Lower-cased before normalising, so data types from the database compare equal regardless
        // of case.
        dataType = checkDataType(location.getString("datatype").toLowerCase());

        address = location.getInteger("addr");
        size = location.getInteger("size");
        minfwid = location.getInteger("minfwid", DEFAULT_MINFWID).intValue();
        maxfwid = location.getInteger("maxfwid", DEFAULT_MAXFWID).intValue();
        // The database and file paths validate, while the alias and synthesized constructors skip
        // validateConstruct().
        validateConstruct();
    }

    /** Used to read in a Location from a file, see Location.read() */
    private Location(int deviceId,
                    String assignedName,
                    String displayName,
                    String displayNameOverride,
                    String description,
                    int address,
                    int size,
                    String dataType) {
        this.deviceId = deviceId;
        this.assignedName = assignedName;
        this.displayName = displayName;
        this.displayNameOverride = displayNameOverride;
        desc = description;
        this.address = address;
        this.size = size;
        this.dataType = checkDataType(dataType);
        minfwid = DEFAULT_MINFWID.intValue();
        maxfwid = DEFAULT_MAXFWID.intValue();
        validateConstruct();
    }

    /**
     * A data type with exactly three dot-separated parts is kept; anything else is put under
     * "data.sys." with its dots turned to underscores, e.g. "unknown_1_0x0A10" gives
     * "data.sys.unknown_1_0x0A10" and "a.b" gives "data.sys.a_b".
     */
    private String checkDataType(String dataType) {
        String[] parts = BasicStrings.dotSplit(dataType);
        // Assumes dataType is non-null, so the null check in validateConstruct() can never fire
        // for this field.
        return parts.length == 3 ? dataType : "data.sys." + dataType.replace('.', '_');
    }

    private void validateConstruct() {
        if (!DeviceMap.isValidDeviceId(deviceId))
            throw new IllegalArgumentException("Provided unknown deviceId " + deviceId + " on Location construction");
        if (displayName == null)
            throw new IllegalArgumentException("Must provide displayName for Location construction");
        if (dataType == null)
            throw new IllegalArgumentException("Must provide dataType for Location construction");
    }

    /** Returns the device id where this Location belongs */
    public int getDeviceId() {
        return deviceId;
    }

    /** Returns the assigned name of this Location, for instance "rpm" */
    public String getAssignedName() {
        return assignedName;
    }

    /** Returns the display name as defined by the device. */
    public String getDisplayName() {
        return displayName;
    }

    /** Returns the user display name override if exists. */
    public String getDisplayNameOverride() {
        return displayNameOverride;
    }

    /** Returns either the user display name override if exists otherwise it returns the defined device display name. */
    public String getOverridenDisplayName() {
        return displayNameOverride != null ? displayNameOverride : displayName;
    }

    /** If a description was provided, returns the description, otherwise returns the display name of this Location. */
    public String getDescription() {
        return desc == null ? displayName : desc;
    }

    /** Returns the dataType for this Location, made of three dot-separated parts */
    public String getDataType() {
        return dataType;
    }

    /** Returns true if the provided assigned name and data type match this Location object. */
    public boolean matches(String assignedName, String dataType) {
        // BindingUtils.equals treats two nulls as equal, so a null argument matches only a null
        // field.
        return BindingUtils.equals(this.assignedName, assignedName)
                && BindingUtils.equals(this.dataType, dataType);
    }

    /** Returns true if the provided location object matches this Location object. */
    public boolean matches(Location otherLocation) {
        return matches(otherLocation.getAssignedName(), otherLocation.getDataType());
    }

    /** Returns the memory address of this Location */
    public int getAddress() {        return address; }

    /** Returns the minimum firmware ID that this Location exists in */
    public int getMinFwid() {        return minfwid; }

    /** Returns the maximum firmware ID that this Location exists in */
    public int getMaxFwid() {        return maxfwid; }

    /** Returns the size of this Location */
    public int getSize() {        return size;  }

    /** Writes out an instance of location to the provided output stream. */
    public void write(DataOutputStream fileOutput) throws IOException {
        // The field order here must match read() exactly; changing it means raising FILE_VERSION.
        FileUtils.writeMarkerAndVersion(fileOutput, FILE_MARKER, FILE_VERSION);
        fileOutput.writeInt(deviceId);
        FileUtils.writeNullableString(assignedName, fileOutput);
        FileUtils.writeNullableString(displayName, fileOutput);
        FileUtils.writeNullableString(displayNameOverride, fileOutput);
        FileUtils.writeNullableString(desc, fileOutput);
        fileOutput.writeInt(address);
        fileOutput.writeInt(size);
        FileUtils.writeNullableString(dataType, fileOutput);
    }

    /** Reads in an instance of location from the file input stream */
    public static Location read(DataInputStream fileInput) throws IOException {
        int fileVersion = FileUtils.readFileVersion(
                fileInput,
                Location.class.getSimpleName(),
                FILE_MARKER,
                FILE_VERSION);

        int deviceId = fileInput.readInt();
        String assignedName = FileUtils.readNullableString(fileInput);
        String displayName = FileUtils.readNullableString(fileInput);
        String displayNameOverride;
        // Only version 2 streams carry the override; version 1 streams go straight from
        // displayName to desc.
        if(fileVersion == 2){
            displayNameOverride = FileUtils.readNullableString(fileInput);
        } else {
            displayNameOverride = null;
        }

        String desc = FileUtils.readNullableString(fileInput);
        int address = fileInput.readInt();
        int size = fileInput.readInt();
        String dataType = FileUtils.readNullableString(fileInput);

        /* Outside tools mode, try to resolve an unknown data type to the known
         * Location at the same address. */
        if (!DeviceManagerFactory.isRunningAsTools() && dataType.indexOf("unknown_") != -1) {
            // A match replaces name, display name and type but keeps the stored override,
            // description and size.
            Location potentialLocation = DataManager.getLocationByAddress(deviceId, address, -1);
            if (potentialLocation != null) {
                assignedName = potentialLocation.getAssignedName();
                displayName = potentialLocation.getDisplayName();
                dataType = potentialLocation.getDataType();
            }
        }

        // The firmware range is not stored in the stream, so every read Location gets the default
        // range.
        return new Location(deviceId, assignedName, displayName, displayNameOverride, desc, address, size, dataType);
    }

    @Override
    public boolean equals(Object o) {
        if(o == this) return true;
        if(o == null || (!(o instanceof Location))) return false;

        Location rhs = (Location) o;
        // displayName and dataType are dereferenced without null checks, which relies on every
        // constructor having set them.
        return (rhs.address == address &&
                rhs.deviceId == deviceId &&
                rhs.size == size &&
                dataType.equals(rhs.dataType) &&
                displayName.equals(rhs.displayName) &&
                BindingUtils.equals(rhs.displayNameOverride, displayNameOverride) &&
                (desc == null ? rhs.desc == null : (rhs.desc == null ? false : desc.equals(rhs.desc))));
    }

    @Override
    public int hashCode() {
        // Equal objects hash the same because every field used here also takes part in equals;
        // displayNameOverride is compared but not hashed.
        return dataType.hashCode() + 23*displayName.hashCode() + 23*address
                + 23*deviceId + 23*size + 23*(desc == null ? 0 : desc.hashCode());
    }
}
