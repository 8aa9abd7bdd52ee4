package com.daldeno.ecmlink.device.data;

import java.util.List;

/**
 * Interface for classes that receive new alias assignments.
 */
public interface AliasAssignmentInterface {
    /**
     * Receives the full list of new alias assignments in one call.
     */
    public void newAliasAssignments(List aliases);
}
