/*
 * Names the "sys" data area and its "System" label; its alias hooks do nothing, and device files
 * are reported as parsed without being read.
 */
package com.daldeno.ecmlink.device.data;

import java.util.List;
import java.util.Map;

public class SystemDataAdapter extends DataAdapter
{
    public String getDeviceAreaName()
    {
        return "sys";
    }

    public String getDeviceFullName()
    {
        return "System";
    }

    protected void installAliasCandidates(Map newNormalizedCandidateAliases)
    {
    }

    public boolean parseDeviceFile(DataFile datafile)
    {
        return true;
    }

    protected void newAliasAssignments(int objectId, int nAssignments, List assignedItems)
    {
    }
}
