package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.BasicStrings;
import com.daldeno.ecmlink.util.FileUtils;
import com.daldeno.ecmlink.util.ListUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The alias Location that is a convenient name for a real Location.
 */
public class LocationAlias {
    /**
     * The only group accepted by validateConstruct(); new groups must be added to validGroups.
     */
    public static final String GROUP_5V = "5v";
    public static final String[] validGroups = {GROUP_5V};

    private final String assignedName, groupID, displayName, displayNameOverride, selectionName, desc, dataType;
    private static final int FILE_VERSION = 1;
    private static final long FILE_MARKER = 7414411342836369351L;

    /** Creates a new LocationAlias from an existing LocationAlias with a new display name override and description. */
    public LocationAlias(LocationAlias Locationalias, String displayNameOverride, String description) {
        this.assignedName = Locationalias.assignedName;
        this.groupID = Locationalias.groupID;
        this.dataType = Locationalias.dataType;
        this.selectionName = Locationalias.selectionName;
        this.displayName = Locationalias.displayName;
        this.displayNameOverride = displayNameOverride;

        // A null description keeps the source alias's description rather than clearing it.
        this.desc = description != null ? description : Locationalias.desc;
    }

    /** Creates a LocationAlias from a database DataObject. */
    LocationAlias(DataObject locationAlias) {
        // The assigned name is index 2 of the node key here, whereas Location takes index 3.
        assignedName = BasicStrings.dotSplit(locationAlias.getNodeKey())[2];
        displayName = locationAlias.getString("dispname");
        displayNameOverride = null;
        selectionName = locationAlias.getString("selectionname");
        desc = locationAlias.getString("desc");
        dataType = locationAlias.getString("datatype");
        groupID = locationAlias.getString("group");
        validateConstruct();
    }

    private LocationAlias(String assignedName,
                          String displayName,
                          String selectionName,
                          String description,
                          String groupID,
                          String dataType,
                          String displayNameOverride) {
        this.assignedName = assignedName;
        this.displayName = displayName;
        this.selectionName = selectionName;
        this.desc = description;
        this.groupID = groupID;
        this.dataType = dataType;
        this.displayNameOverride = displayNameOverride;
        validateConstruct();
    }

    /**
     * Every field except assignedName, desc and displayNameOverride is mandatory, and the group
     * must be one of validGroups.
     */
    private void validateConstruct() {
        if (displayName == null) throw new IllegalArgumentException("Must provide displayName for LocationAlias construction");
        if (selectionName == null) throw new IllegalArgumentException("Must provide selectionName for LocationAlias construction");
        if (dataType == null) throw new IllegalArgumentException("Must provide dataType for LocationAlias construction");
        if (groupID == null) throw new IllegalArgumentException("Must provide group for LocationAlias construction");
        if (!ListUtil.contains(validGroups, groupID)) {
            throw new IllegalArgumentException("Specified group ID " + groupID + " is invalid");
        }
    }

    /** Returns the assigned name of this LocationAlias, for instance "rpm" */
    public String getAssignedName() {
        return assignedName;
    }

    /** Returns the display name of this LocationAlias. */
    public String getDisplayName() {
        return displayName;
    }

    /** Returns the display name override of this LocationAlias. */
    public String getDisplayNameOverride() {
        return displayNameOverride;
    }

    /** Returns the selection name of this LocationAlias */
    public String getSelectionName() {        return selectionName;   }

    /** If a description was provided, returns the description, otherwise returns the
     * display name of this LocationAlias. */
    public String getDescription() {
        return desc == null ? displayName : desc;
    }

    /** Returns the dataType for this LocationAlias */
    public String getDataType() {
        return dataType;
    }

    /** Returns the group ID for this LocationAlias. */
    public String getGroupID() {
        return groupID;
    }

    /** Writes out an instance of LocationAlias to the provided output stream. */
    public void write(DataOutputStream fileOutput) throws IOException {
        // The field order must match read() exactly, with the override written last.
        FileUtils.writeMarkerAndVersion(fileOutput, FILE_MARKER, FILE_VERSION);
        FileUtils.writeNullableString(assignedName, fileOutput);
        FileUtils.writeNullableString(displayName, fileOutput);
        FileUtils.writeNullableString(selectionName, fileOutput);
        FileUtils.writeNullableString(desc, fileOutput);
        FileUtils.writeNullableString(groupID, fileOutput);
        FileUtils.writeNullableString(dataType, fileOutput);
        FileUtils.writeNullableString(displayNameOverride, fileOutput);
    }

    /** Reads in an instance of LocationAlias from the file input stream */
    public static LocationAlias read(DataInputStream fileInput) throws IOException {

        // The returned version is ignored because only version 1 exists. The Location class name
        // is only the label passed for this stream; the LocationAlias marker is what gets checked.
        FileUtils.readFileVersion(
                fileInput,
                Location.class.getSimpleName(),
                FILE_MARKER,
                FILE_VERSION);

        String assignedName = FileUtils.readNullableString(fileInput);
        String displayName = FileUtils.readNullableString(fileInput);
        String selectionName = FileUtils.readNullableString(fileInput);
        String desc = FileUtils.readNullableString(fileInput);
        String groupID = FileUtils.readNullableString(fileInput);
        String dataType = FileUtils.readNullableString(fileInput);
        String displayNameOverride = FileUtils.readNullableString(fileInput);

        // The read values go through validateConstruct(), so a stream with a missing field or an
        // unknown group throws IllegalArgumentException.
        return new LocationAlias(assignedName, displayName, selectionName, desc, groupID, dataType, displayNameOverride);
    }
}
