/*
 * Supplies the command type and the feature-to-command-ID table that MitsuCommandMgr uses for
 * device IDs that MitsuDeviceMap reports as 97-up. A static table, filled once at class load, maps
 * FEATURE_* names from MitsuCommandMgr to activation and injector-disable IDs. getFeatureCmdId
 * returns -1 for a name not in the table. That matches MitsuCommandMgr.CMDID_NULL, so no command
 * is built. The constructor only hands the ID to MitsuSingleByteCommand.
 */
package com.daldeno.ecmlink.device.mitsu;

import java.util.Hashtable;

/**
 * Single byte command for the '97 and later Mitsu ECUs.
 */
public class Mitsu97UpCommand extends MitsuSingleByteCommand
{
    // Command ID codes for the activation commands
    private static final int
        CMDID_MUTII_BCS_ON = 0xd3,
        CMDID_MUTII_EGR_ON = 0xd5,
        CMDID_MUTII_FPS_ON = 0xd6,
        CMDID_MUTII_EVAP_ON =  0xd7,
        CMDID_MUTII_FUELPUMP_ON = 0xd8,
        CMDID_MUTII_INJ6_DISABLE = 0xdf,
        CMDID_MUTII_INJ5_DISABLE = 0xde,
        CMDID_MUTII_INJ4_DISABLE = 0xdd,
        CMDID_MUTII_INJ3_DISABLE = 0xdc,
        CMDID_MUTII_INJ2_DISABLE = 0xdb,
        CMDID_MUTII_INJ1_DISABLE = 0xda;


    // Clear DTC command.
    public static final int CMDID_CLEAR_DTC = 0xfc;
            
    // Mode 253 - Get ECU definition ID
    public static final int CMDID_MUTII_ID_REQUEST = 0xfd;

    // Mode 254 - Get config byte 1
    public static final int CMDID_MUTII_CONFIGBYTE1_REQUEST = 0xfe;

    // Mode 255 - Get config byte 2
    public static final int CMDID_MUTII_CONFIGBYTE2_REQUEST = 0xff;

    /**
     * Maps the feature name to the command ID.
     */
    static Hashtable cmdIds = new Hashtable();
    /**
     * Runs once when the class loads. Keys are the exact MitsuCommandMgr FEATURE_* strings, so a
     * lookup with any other text, such as "inj3Off", finds nothing.
     */
    static
    {
        cmdIds.put( MitsuCommandMgr.FEATURE_BCS_ACTIVATION, 
                new Integer( CMDID_MUTII_BCS_ON) );
        cmdIds.put( MitsuCommandMgr.FEATURE_EGR_ACTIVATION, 
                new Integer( CMDID_MUTII_EGR_ON) );
        cmdIds.put( MitsuCommandMgr.FEATURE_FPS_ACTIVATION, 
                new Integer( CMDID_MUTII_FPS_ON) );
        cmdIds.put( MitsuCommandMgr.FEATURE_EVAP_ACTIVATION, 
                new Integer( CMDID_MUTII_EVAP_ON) );
        cmdIds.put( MitsuCommandMgr.FEATURE_FUELPUMP_ACTIVATION, 
                new Integer( CMDID_MUTII_FUELPUMP_ON) );
        cmdIds.put( MitsuCommandMgr.FEATURE_INJ6_DISABLE, 
                new Integer( CMDID_MUTII_INJ6_DISABLE) );
        cmdIds.put( MitsuCommandMgr.FEATURE_INJ5_DISABLE, 
                new Integer( CMDID_MUTII_INJ5_DISABLE) );
        cmdIds.put( MitsuCommandMgr.FEATURE_INJ4_DISABLE, 
                new Integer( CMDID_MUTII_INJ4_DISABLE) );
        cmdIds.put( MitsuCommandMgr.FEATURE_INJ3_DISABLE, 
                new Integer( CMDID_MUTII_INJ3_DISABLE) );
        cmdIds.put( MitsuCommandMgr.FEATURE_INJ2_DISABLE, 
                new Integer( CMDID_MUTII_INJ2_DISABLE) );
        cmdIds.put( MitsuCommandMgr.FEATURE_INJ1_DISABLE, 
                new Integer( CMDID_MUTII_INJ1_DISABLE) );
    };

    /**
     * Package-private, so instances are made inside this package, for example by
     * MitsuCommandMgr.createBasicCommand.
     */
    Mitsu97UpCommand( int cmdId)
    {
        super(cmdId);
    }
    
    /**
     * Example: "inj3Disable" gives 0xdc, while an unknown name gives -1. A null featureName makes
     * Hashtable.get throw NullPointerException rather than return -1.
     */
    static int getFeatureCmdId( String featureName)
    {
        Integer i = (Integer) cmdIds.get( featureName);
        
        if ( i != null)
            return( i.intValue());
        else
            return( -1);
    }
}
