package com.daldeno.ecmlink.device.ecmlink;

public class OBDReadyFlag {
    private final String name;
    private final int bitmask;

    public final static String STATE_COMPLETE = "COMPLETE";
    public final static String STATE_INCOMPLETE = "INCOMPLETE";

    public OBDReadyFlag(String name, int bitmask) {
        this.name = name;
        this.bitmask = bitmask;
    }

    public String getName() {
        return name;
    }

    /**
     * A zero bitmask never reads as complete. Example: bitmask 0x04 with flags 0x00 gives
     * COMPLETE, with flags 0x04 gives INCOMPLETE.
     */
    public String getStateText(int flags) {
        // Special case, our readiness flag bits are an inverted mask.
        //   each '0' bit indicates a test that must have been run / completed
        return bitmask != 0 && (flags & bitmask) == 0 ? STATE_COMPLETE : STATE_INCOMPLETE;
    }
}
