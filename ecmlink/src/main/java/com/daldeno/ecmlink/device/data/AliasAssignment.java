/*
 * Records one alias assignment reported for a device: its id and serial, the device's own
 * location, the alias it maps to, and optional display-name and description overrides. Accessors
 * expose the parts, getFinalAlias folds the overrides into a LocationAlias, and write and read
 * move the record through a binary stream in one fixed field order, with the Location and
 * LocationAlias nested as their own records.
 */
package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.FileUtils;
import com.daldeno.ecmlink.util.XFormatter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AliasAssignment {
	private final int deviceId;
	private final int serialNumber;
	private final Location deviceLocation;
	private final LocationAlias alias;
	private final String displayNameOverride;
	private final String descriptionOverride;
	
	private static final int FILE_VERSION = 1;
	/**
	 * Marker and version written ahead of each record, so read can check them before it parses any
	 * field.
	 */
	private static final long FILE_MARKER = -2871285583388103956L;
	
	public AliasAssignment(int deviceId, int serial, Location deviceLoc, LocationAlias alias, String nameOverride, String descOverride) {
		this.deviceId = deviceId;
		this.serialNumber = serial;
		this.deviceLocation = deviceLoc;
		this.alias = alias;
		this.displayNameOverride = nameOverride;
		this.descriptionOverride = descOverride;
	}
	/**
	 * @return the device location
	 */
	public Location getDeviceLocation() {
		return deviceLocation;
	}
	
	/**
	 * @return the alias
	 */
	public LocationAlias getAlias() {
		return alias;
	}

	/**
	 * Each call builds a new LocationAlias from the stored alias and both overrides, either of
	 * which may be null.
	 */
	public LocationAlias getFinalAlias() {
		return new LocationAlias(getAlias(), getDisplayNameOverride(), getDescriptionOverride());
	}
	
	/**
	 * Convenience method
	 * @return the assigned name for the assigned location
	 */
	public String getLocationAssignedName() {
		return deviceLocation.getAssignedName();
	}
	
	/**Convenience method*/
	public String getAliasAssignedName() {
		return alias.getAssignedName();
	}

	/**
	 * @return the displayNameOverride, or <code>null</code> if one wasn't provided
	 */
	public String getDisplayNameOverride() {
		return displayNameOverride;
	}

	/**
	 * @return the descriptionOverride, or <code>null</code> if one wasn't provided
	 */
	public String getDescriptionOverride() {
		return descriptionOverride;
	}

	@Override
	public String toString() {
		return "AliasAssignment: deviceId " + deviceId + ", serial " + XFormatter.toHex4(serialNumber)
				+ ", location " + deviceLocation.getAssignedName() + ", alias "	+ alias.getAssignedName()
				+ ", displayNameOverride " + displayNameOverride
				+ ", desciptionOverride " + descriptionOverride;
	}
	
	/**
	 * Field order here must match read exactly: marker and version, device id, serial, location,
	 * alias, then the two nullable strings.
	 */
	public void write(DataOutputStream dos) throws IOException {
		FileUtils.writeMarkerAndVersion(dos, FILE_MARKER, FILE_VERSION);
		dos.writeInt(deviceId);
		dos.writeInt(serialNumber);
		deviceLocation.write(dos);
		alias.write(dos);
		FileUtils.writeNullableString(displayNameOverride, dos);
		FileUtils.writeNullableString(descriptionOverride, dos);
	}
	
	public static AliasAssignment read(DataInputStream dis) throws IOException {
		// Checks the marker and version that write puts first, so this must run before any field
		// is read.
		FileUtils.readFileVersion(dis, "Location", FILE_MARKER, FILE_VERSION);
		int deviceId = dis.readInt();
		int serial = dis.readInt();
		Location deviceLoc = Location.read(dis);
		LocationAlias alias = LocationAlias.read(dis);
		String nameOverride = FileUtils.readNullableString(dis);
		String descOverride = FileUtils.readNullableString(dis);
		return new AliasAssignment(deviceId, serial, deviceLoc, alias, nameOverride, descOverride);
	}
}
