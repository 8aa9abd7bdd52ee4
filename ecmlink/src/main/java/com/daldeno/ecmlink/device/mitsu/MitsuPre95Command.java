/*
 * Maps feature names to one-byte command codes and builds single-byte commands from them. A caller
 * looks up a code with getFeatureCmdId and passes it to the constructor, whose base class sends
 * that byte as the whole request.
 */
package com.daldeno.ecmlink.device.mitsu;

import java.util.Hashtable;

public class MitsuPre95Command extends MitsuSingleByteCommand {

    /**
     * Public but absent from cmdIds, so getFeatureCmdId never returns it; callers pass it to the
     * constructor themselves.
     */
    public static final int CMDID_CLEAR_DTC = 0xCA;
    
    private static final int CMDID_MUTII_BCS_ON = 0xF1;
    private static final int CMDID_MUTII_EGR_ON = 0xF3;
    private static final int CMDID_MUTII_FPS_ON = 0xF4;
    private static final int CMDID_MUTII_EVAP_ON = 0xF5;
    private static final int CMDID_MUTII_FUELPUMP_ON = 0xF6;
    /**
     * Injector codes count down: injector 1 is 0xFC and injector 6 is 0xF7.
     */
    private static final int CMDID_MUTII_INJ6_DISABLE = 0xF7;
    private static final int CMDID_MUTII_INJ5_DISABLE = 0xF8;
    private static final int CMDID_MUTII_INJ4_DISABLE = 0xF9;
    private static final int CMDID_MUTII_INJ3_DISABLE = 0xFA;
    private static final int CMDID_MUTII_INJ2_DISABLE = 0xFB;
    private static final int CMDID_MUTII_INJ1_DISABLE = 0xFC;

    static Hashtable cmdIds = new Hashtable();
    static {
        cmdIds.put("bcsAct", new Integer(CMDID_MUTII_BCS_ON));
        cmdIds.put("egrAct", new Integer(CMDID_MUTII_EGR_ON));
        cmdIds.put("fpsAct", new Integer(CMDID_MUTII_FPS_ON));
        cmdIds.put("evapAct", new Integer(CMDID_MUTII_EVAP_ON));
        cmdIds.put("fuelpumpAct", new Integer(CMDID_MUTII_FUELPUMP_ON));
        cmdIds.put("inj6Disable", new Integer(CMDID_MUTII_INJ6_DISABLE));
        cmdIds.put("inj5Disable", new Integer(CMDID_MUTII_INJ5_DISABLE));
        cmdIds.put("inj4Disable", new Integer(CMDID_MUTII_INJ4_DISABLE));
        cmdIds.put("inj3Disable", new Integer(CMDID_MUTII_INJ3_DISABLE));
        cmdIds.put("inj2Disable", new Integer(CMDID_MUTII_INJ2_DISABLE));
        cmdIds.put("inj1Disable", new Integer(CMDID_MUTII_INJ1_DISABLE));
    }
    
	MitsuPre95Command(int cmdId) {
		super(cmdId);
	}

    /**
     * Returns the code for a known name, e.g. inj3Disable gives 0xFA, and -1 for any other name.
     */
    static int getFeatureCmdId(String featureName) {
        Integer id = (Integer) MitsuPre95Command.cmdIds.get(featureName);
        if (id != null) return id.intValue();
        return -1;
    }
}
