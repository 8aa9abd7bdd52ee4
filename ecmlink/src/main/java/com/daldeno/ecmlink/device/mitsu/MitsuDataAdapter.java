/*
 * Adapts the shared DataAdapter to Mitsu devices. It supplies the converter package and the area
 * names, passes device-id support checks to the device manager, rebuilds device ids into location
 * ids, and rewrites four-digit hex file suffixes as decimal device ids. Both alias hooks are
 * empty.
 */
package com.daldeno.ecmlink.device.mitsu;

import com.daldeno.ecmlink.device.data.DataAdapter;

import java.util.List;
import java.util.Map;

public class MitsuDataAdapter extends DataAdapter {

	private final MitsuDeviceManager deviceManager;
	
	public MitsuDataAdapter(MitsuDeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}
	
	public String getConverterPackageName() { 
		return getClass().getPackage().getName() + ".converter";
	}
	public String getDeviceAreaName() { return "mitsu"; }
	public String getDeviceFullName() { return "Mitsu"; }

	public int getLocationDeviceId(int devId) {
		
		// Keeps the top byte, puts the definition id converted by MitsuDeviceMap from bits 16-23
		// back into bits 16 and up, and drops the low 16 bits.
		return (devId & ~0xFFFFFF) |  
			(MitsuDeviceMap.convertToLocationDefinitionId(devId, (devId & 0xFF0000)
					>> 16) << 16);
	}
	
	public boolean supportsDeviceId(int devId) {
		return deviceManager.supportsDeviceId(devId);
	}
	
	protected void newAliasAssignments(int devId, int defId, List invalidConfigData) {
		// nothing
	}
	protected void installAliasCandidates(Map aliases) {
		// nothing
	}

	/** Replaces a trailing four-digit hex number after "mitsu." with the matching decimal device id. */
	public String adjustFileSpec(String fileSpec) {

        int offIndex = fileSpec.indexOf("mitsu.");
        
        // Only matches when exactly four characters follow the first "mitsu.", since that prefix
        // is 6 characters long.
        if (offIndex != -1 && fileSpec.length() == offIndex + 4 + 6) {
          
            String devnum = fileSpec.substring(offIndex + 4 + 2, offIndex + 4 + 6).toUpperCase();
                     
            try {
            	int shift = 16;
                // Example: "mitsu.7F05" gives 0x7F05 << 16 = 2131034112. Any value of 0x8000 or
                // more sets the sign bit and gives a negative decimal, and non-hex characters fall
                // through to return the spec unchanged.
                int devId = (Integer.parseInt(devnum, 16) << shift); 
                
                return fileSpec.substring(0, offIndex + 4 + 2) + Integer.toString(devId);
            } catch (NumberFormatException nfe) {}
        }
        
        return fileSpec;
	}	
}
