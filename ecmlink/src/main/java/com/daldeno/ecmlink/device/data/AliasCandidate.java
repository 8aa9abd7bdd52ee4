/*
 * Pairs a candidate Location with a display name and a list of group ids; getAssignedLocationName
 * reports the location's assigned name.
 */
package com.daldeno.ecmlink.device.data;

import java.util.List;

public class AliasCandidate {
	private final Location candidateLoc;
	/* Not currently used. */
	private final List validGroupIds;
	private final String displayName;
	
	/**
	 * Keeps the list reference as passed, and DataAdapter gives every candidate the same static
	 * list.
	 */
	public AliasCandidate(Location candidateLoc, List validGroupIds, String displayName) {
		this.candidateLoc = candidateLoc;
		this.validGroupIds = validGroupIds;
		this.displayName = displayName;
	}
	
	/**
	 * @return the assignedName of the candidate location
	 */
	public String getAssignedLocationName() {
		return candidateLoc.getAssignedName();
	}

	public Location getCandidateLocation() {
		return candidateLoc;
	}
	
	public String getDisplayName() {
		return displayName;
	}
}
