package com.daldeno.ecmlink.device.data;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the "user" area with no aliases of its own.
 */
public class UserDataAdapter extends DataAdapter
{
    public String getDeviceAreaName()
    {
        return "user";
    }

    public String getDeviceFullName()
    {
        return "User Defined";
    }

    protected void installAliasCandidates(final Map newNormalizedCandidateAliases)
    {
    }

    public boolean parseDeviceFile(DataFile datafile)
    {
        // delegate to the adapter owning the file's area, if any
        DataAdapter adapter = DataManager.getAdapterByArea(datafile.getFileAreaName());
        // Unknown areas count as parsed successfully, so files without an owning adapter are not
        // rejected.
        if (adapter != null)
            return adapter.parseDeviceFile(datafile);
        else
            return true;  // parsed okay, but nothing to be done
    }

    protected void newAliasAssignments(int objectId, int nAssignments, List assignedItems)
    {
    }
}
