package com.daldeno.ecmlink.device.mitsu;

public class MitsuCommandMgr
{
    public static final int CMDID_NULL=-1;
    
    public final static String
        FEATURE_BCS_ACTIVATION = "bcsAct",
        FEATURE_EGR_ACTIVATION = "egrAct",
        FEATURE_FPS_ACTIVATION = "fpsAct",
        FEATURE_EVAP_ACTIVATION = "evapAct",
        FEATURE_FUELPUMP_ACTIVATION = "fuelpumpAct",
        FEATURE_INJ6_DISABLE = "inj6Disable",
        FEATURE_INJ5_DISABLE = "inj5Disable",
        FEATURE_INJ4_DISABLE = "inj4Disable",
        FEATURE_INJ3_DISABLE = "inj3Disable",
        FEATURE_INJ2_DISABLE = "inj2Disable",
        FEATURE_INJ1_DISABLE = "inj1Disable";

    
    private static final int 
        // Mode 253 - Def ID
        CMDID_MUTII_ID_REQUEST = 0xfd,

        // Mode 254 - Config 1
        CMDID_MUTII_CONFIGBYTE1_REQUEST = 0xfe,
        
        // Mode 255 - Config 2
        CMDID_MUTII_CONFIGBYTE2_REQUEST = 0xff;
    
    /**
     * Creates a command for the given feature.
     * @param featureName one of the FEATURE_* strings.
     * @return a command that can either be queued or executed.
     */
    public static MitsuCommand createCommandForFeature( int deviceId, String featureName)
    {
        MitsuCommand c = null;
        int cmdId = CMDID_NULL;
        
        // Post-'97 and pre-'95 devices use separate code tables. Any other device id leaves cmdId
        // as CMDID_NULL, so the method returns null.
        if ( MitsuDeviceMap.is97UpDeviceId( deviceId))
        {
            cmdId = Mitsu97UpCommand.getFeatureCmdId( featureName);
        }
        else if ( MitsuDeviceMap.isPre95DeviceId( deviceId))
        {
            cmdId = MitsuPre95Command.getFeatureCmdId( featureName);
        }
        
        if ( cmdId != CMDID_NULL)
            c = createBasicCommand( deviceId, cmdId);
        
        return( c);
    }
    
    /**
     * Constructs an appropriate read data object by picking some defaults.
     * 
     * @param cmdId Command ID.
     */
    public static MitsuCommand createReadCommand( int deviceId, int cmdId)
    {
        // Check device ID to see which validation rules to check.
        if ( MitsuDeviceMap.is97UpDeviceId( deviceId))
        {
            // assert that the command is a valid MUT command for the device
            // type.
            if ( !( cmdId >= 0 && cmdId <= 127))
            {
                // Command is invalid.  Correct it by defaulting to a common
                // command.
                cmdId = 0;
            }
        }
        else // pre '95 mut
        {
            // Ranges are 0-127 for '97 and later and 0-61 for every other device. An out-of-range
            // id is replaced with 0 rather than rejected.
            if ( !( cmdId >= 0 && cmdId <= 61))
            {
                // Command is invalid.  Correct it by defaulting to command zero
                cmdId = 0;
            }
        }
        
        return( MitsuCommandMgr.createBasicCommand( deviceId, cmdId));
    }
    
    /**
     * Creates a command for clearing the DTC list.
     */
    public static MitsuCommand createDTCClearCommand( int deviceId)
    {
        // 0xca is the default clear code, and '97 and later ECUs use 0xfc. A device id of neither
        // family still gets null from createBasicCommand.
        int cmdId = 0xca;
        
        if ( MitsuDeviceMap.is97UpDeviceId( deviceId))
            cmdId = 0xfc;
        
        return( createBasicCommand( deviceId, cmdId));
    }
    
    public static MitsuCommand createDefinitionIdReadCommand( int deviceId)
    {
        return( createBasicCommand( deviceId, CMDID_MUTII_ID_REQUEST));
    }
    
    public static MitsuCommand createConfig1ReadCommand( int deviceId)
    {
        return( createBasicCommand( deviceId, CMDID_MUTII_CONFIGBYTE1_REQUEST));
    }
    
    public static MitsuCommand createConfig2ReadCommand( int deviceId)
    {
        return( createBasicCommand( deviceId, CMDID_MUTII_CONFIGBYTE2_REQUEST));
    }
    
    /**
     * Returns null for a device id that belongs to neither known family. Every factory method in
     * this class can therefore return null.
     */
    private static MitsuCommand createBasicCommand( int deviceId, int cmdId)
    {
        if ( MitsuDeviceMap.is97UpDeviceId( deviceId))
            return( new Mitsu97UpCommand( cmdId));
        else if ( MitsuDeviceMap.isPre95DeviceId( deviceId))
            return( new MitsuPre95Command( cmdId));
        else
            return( null);
    }
}
