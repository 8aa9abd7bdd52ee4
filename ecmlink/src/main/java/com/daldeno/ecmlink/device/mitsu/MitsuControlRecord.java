/*
 * A config record that turns a scan-tool bitmask field into one-shot device commands and keeps DTC
 * data. When the field changes to a nonzero value, scantoolListener queues setScanToolMask on the
 * event thread through MainActions. setScanToolMask maps the single-bit mask to a MitsuCommandMgr
 * feature, sends one command through the device manager and posts status text, then resets the
 * field to 0. updateLists reads codes through MitsuDTC into two parallel list models. setDTCS and
 * getDTCs copy values between a List and the fixed 16-slot DTC field.
 */
package com.daldeno.ecmlink.device.mitsu;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.exception.DeviceInternalException;
import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float16ListField;
import com.daldeno.ecmlink.util.XFormatter;
import com.jgoodies.binding.list.ArrayListModel;

import foxtrot.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class MitsuControlRecord extends ConfigRecord
{
    //
    // Constants
    //
    public static final int MAX_DTC_COUNT = 16;
    
    
    /**
     * These are the keys the constructor registers the two fields under; every getField lookup
     * below depends on these exact strings.
     */
    public static final String
        DTC_TABLE_FIELD_NAME = "DtcTable",
        SCANTOOL_CTL_FIELD_NAME = "ScanToolCtlMod";
        
    /**
     * Each value is one bit, and together they fill the low nine bits, equal to the 0x1ff given to
     * BitMaskField. setScanToolMask accepts only a mask equal to exactly one of them, so a
     * combination such as 0x0003 is rejected.
     */
    public static final int
        SCANTOOL_EVAP_MASK =        0x0001,
        SCANTOOL_FUEL_PUMP_MASK =   0x0002,
        SCANTOOL_FPS_MASK =         0x0004,
        SCANTOOL_EGR_MASK =         0x0008,
        SCANTOOL_BCS_MASK =         0x0010,
        INJ_CYL_1_MASK =            0x0020,
        INJ_CYL_2_MASK =            0x0040,
        INJ_CYL_3_MASK =            0x0080,
        INJ_CYL_4_MASK =            0x0100;
        
    /**
     * Boolean feature names, each bound in the constructor to one bit of the scan-tool field.
     */
    public static final String
        FEATURE_EVAP_ON = "evapOn",
        FEATURE_FUEL_PUMP_ON="fuelPumpOn",
        FEATURE_FPS_ON="fpsOn",
        FEATURE_EGR_ON="egrOn",
        FEATURE_BCS_ON="bcsOn";
        
    /**
     * These injector features are registered with an extra true argument to booleanAccessor,
     * unlike the five activation features above.
     */
    public static final String
        FEATURE_INJ1_OFF = "inj1Off",
        FEATURE_INJ2_OFF = "inj2Off",
        FEATURE_INJ3_OFF = "inj3Off",
        FEATURE_INJ4_OFF = "inj4Off";


    //
    // Members    
    //
    private final MitsuDeviceManager deviceManager;

    /**
     * Passed to MitsuDTC.getDTCDesc to pick the description text for each code.
     */
    private final int definitionId;
    
    /**
     * Parallel models filled by updateLists: index i here holds a code as XFormatter.toHex4 text,
     * and the same index of listMdlDTCDescs holds its description.
     */
    ArrayListModel listMdlDTCs = new ArrayListModel();
    ArrayListModel listMdlDTCDescs = new ArrayListModel();

    
	static final Logger logger = Logger.getLogger( MitsuControlRecord.class.getName());
    /**
     * Log levels are read once at class load, so raising the logger level later does not enable
     * these guarded messages.
     */
    private static final boolean
        loggingFinest = logger.isLoggable( Level.FINEST),
        loggingFiner = logger.isLoggable( Level.FINER),
        loggingFine = logger.isLoggable( Level.FINE);

    
    PropertyChangeListener scantoolListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent event)
        {
            // The mask is read when the event fires and captured in the closure, so a later field
            // change does not alter which command gets sent.
            final int mask = getScantoolMask();
            
            // A zero mask sends nothing. This also stops the reset to 0 in setScanToolMask's
            // finally from setting off another send.
            if ( mask != 0)
                SwingUtilities.invokeLater( 
                    new Runnable() 
                    {
                        // Runs on the event thread and wraps the blocking send, which can include
                        // a 6-second wait, in a foxtrot Task given to
                        // MainActions.handleMainFrameTask.
                        public void run()
                        {
                            // Send activation command on the Main Thread
                            MainActions.handleMainFrameTask( 
                                new Task()
                                {
                                    public Object run() throws Exception
                                    {
                                        setScanToolMask( mask);
                                        
                                        return( null);
                                    }
                                }, true);
                        }
                    });
        }
    };
    
    /**
     * Precondition: mask equals exactly one SCANTOOL_ or INJ_ constant. Any other value, including
     * 0, throws DeviceInternalException before the try block, so in that case the field is not
     * reset. It must not be called on the event dispatch thread, where the invokeAndWait in
     * _setScanToolField throws an Error.
     */
    public void setScanToolMask( int mask) throws DeviceException, IOException
    {
        // translate MUTII mask to string feature name
        String featureName;

        if ( loggingFine)
            logger.fine( "Requested to send mask 0x" + XFormatter.toHex4( mask)); 

        // Example: 0x0040 maps to FEATURE_INJ2_DISABLE, which Mitsu97UpCommand turns into command
        // 0xdb.
        if ( mask == SCANTOOL_EVAP_MASK)
            featureName = MitsuCommandMgr.FEATURE_EVAP_ACTIVATION;
        else if ( mask == SCANTOOL_FUEL_PUMP_MASK)
            featureName = MitsuCommandMgr.FEATURE_FUELPUMP_ACTIVATION;
        else if ( mask == SCANTOOL_FPS_MASK)
            featureName = MitsuCommandMgr.FEATURE_FPS_ACTIVATION;
        else if ( mask == SCANTOOL_EGR_MASK)
            featureName = MitsuCommandMgr.FEATURE_EGR_ACTIVATION;
        else if ( mask == SCANTOOL_BCS_MASK)
            featureName = MitsuCommandMgr.FEATURE_BCS_ACTIVATION;
        else if ( mask == INJ_CYL_1_MASK)
            featureName = MitsuCommandMgr.FEATURE_INJ1_DISABLE;
        else if ( mask == INJ_CYL_2_MASK)
            featureName = MitsuCommandMgr.FEATURE_INJ2_DISABLE;
        else if ( mask == INJ_CYL_3_MASK)
            featureName = MitsuCommandMgr.FEATURE_INJ3_DISABLE;
        else if ( mask == INJ_CYL_4_MASK)
            featureName = MitsuCommandMgr.FEATURE_INJ4_DISABLE;
        else
            throw( new DeviceInternalException( 
                    "Invalid mask requested (0x" + XFormatter.toHex4( mask) + ")"));

        if ( loggingFine)
            logger.fine( "Translated to feature '" + featureName + "'");

        try
        {
            // The connected device ID picks the command table. createCommandForFeature returns
            // null when the device type is neither 97-up nor pre-95, or when that type's table
            // lacks the feature.
            final int deviceId = deviceManager.getConnectedDeviceId();
            final MitsuCommand c = MitsuCommandMgr.createCommandForFeature( deviceId, featureName);
            
            if ( c != null)
            {
                // We will send this activation command a single time.
                // No retries. 
                c.setTryCount( 1);
                
                // Some of our activation commands disable the line
                // until the activation completes (injector mappings, for example).
                if ( MitsuDeviceMap.isPre95DeviceId( deviceId))
                {
                    // Only pre-95 device IDs get these settings; other commands keep their
                    // built-in timeout, and noResponseOk stays at its false default.
                    c.setTimeoutMillis( 2500L);
                    c.setNoResponseOk( true);
                }
                
                logger.fine( "Sending activation command");
                deviceManager.sendNewStatusText("Sending action request, cmdId = 0x" + XFormatter.toHex2( c.getCmdId()));
                
                // Relies on sendCommand returning a command object. A reply with no data counts as
                // success, which covers the pre-95 case where the line goes quiet.
                final MitsuCommand response = deviceManager.sendCommand( c);
                
                if ( !response.hasResponseData())
                {
                    logger.fine( "Got no response; good!");
                    deviceManager.sendNewStatusText("Got no response; assuming good");
                }
                else
                {
                    int responseCode = response.getResponseData();
                    
                    logger.fine( "Got response to activation command: 0x" + XFormatter.toHex2( responseCode));
                    
                    // Zero is the only success code. Any other byte, such as 0x01, is reported as
                    // a failure with no retry.
                    if ( responseCode == 0)
                    {
                        deviceManager.sendNewStatusText("Action request returned good response.  Waiting for deactivation to take place.");
                        
                        // Wait for the deactivation before we reset the scantool field.
                        try
                        {
                            // Blocks this thread for 6 s so the field is cleared only after the
                            // action has had time to end. An interrupt is swallowed and the reset
                            // follows at once.
                            Thread.sleep( 6000);
                        }
                        catch ( Exception e)
                        {
                        }
                    }
                    else // non-zero response code 
                    {
                        deviceManager.sendNewStatusText("Action request failed, resp code = 0x" + XFormatter.toHex2( responseCode));
                    }
                }    
            }
            else
            {
                deviceManager.sendNewStatusText("FAILED: Unable to map feature to action");
            }
        }
        finally
        {
            // Reset the scantool field to off.
            _setScanToolField( 0);
        }
    }
    
    // Reset the scantool field to all zeroes.
    private void _setScanToolField( final int value)
    {
        // invokeAndWait runs the set, and any field listeners, on the event thread and waits for
        // it to finish. An interruption or an exception from the Runnable is ignored, which can
        // leave the field unchanged.
        try
        {
            SwingUtilities.invokeAndWait(
                    new Runnable() 
                      {
                          public void run() 
                          {
                              // BitMaskField takes a float, so the int is widened. Setting it
                              // fires scantoolListener, which does nothing for 0.
                              getField( SCANTOOL_CTL_FIELD_NAME).setValue( (float) value);
                          }
                    });
        }
        catch ( InterruptedException e)
        {
            // Do nothing
        }
        catch ( InvocationTargetException e)
        {
            // Do nothing
        }

    }
    
    // Gets the mask as it stands in the scantool field
    private int getScantoolMask()
    {
    	// Truncates the stored value to int, so 16.0f gives 0x10 (SCANTOOL_BCS_MASK). A non-Number
    	// value throws ClassCastException.
    	return ( (Number) scantoolField.getValue()).intValue();
    }

    //
    // Scan Tool Mask
    //
    private BitMaskField scantoolField;
    
    public MitsuControlRecord( MitsuDeviceManager deviceManager, int definitionId)
    {
        super( 0x7f000000, 1);

        this.deviceManager = deviceManager;
        this.definitionId = definitionId;
        
    	scantoolField = new BitMaskField( 0x1ff);
        addField( SCANTOOL_CTL_FIELD_NAME, scantoolField);
        // From here on, every value change of this field, including the reset in setScanToolMask,
        // reaches scantoolListener.
        scantoolField.addValueChangeListener( scantoolListener);
        // The DTC table has MAX_DTC_COUNT slots, the count that setDTCS and getDTCs loop over.
        addField( DTC_TABLE_FIELD_NAME, new Float16ListField( MAX_DTC_COUNT));
        
        addFeature( FEATURE_EVAP_ON, booleanAccessor( SCANTOOL_CTL_FIELD_NAME, SCANTOOL_EVAP_MASK));
        addFeature( FEATURE_FUEL_PUMP_ON, booleanAccessor( SCANTOOL_CTL_FIELD_NAME, SCANTOOL_FUEL_PUMP_MASK));
        addFeature( FEATURE_FPS_ON, booleanAccessor( SCANTOOL_CTL_FIELD_NAME, SCANTOOL_FPS_MASK));
        addFeature( FEATURE_EGR_ON, booleanAccessor( SCANTOOL_CTL_FIELD_NAME, SCANTOOL_EGR_MASK));
        addFeature( FEATURE_BCS_ON, booleanAccessor( SCANTOOL_CTL_FIELD_NAME, SCANTOOL_BCS_MASK));
        addFeature( FEATURE_INJ1_OFF, booleanAccessor( SCANTOOL_CTL_FIELD_NAME, INJ_CYL_1_MASK, true));
        addFeature( FEATURE_INJ2_OFF, booleanAccessor( SCANTOOL_CTL_FIELD_NAME, INJ_CYL_2_MASK, true));
        addFeature( FEATURE_INJ3_OFF, booleanAccessor( SCANTOOL_CTL_FIELD_NAME, INJ_CYL_3_MASK, true));
        addFeature( FEATURE_INJ4_OFF, booleanAccessor( SCANTOOL_CTL_FIELD_NAME, INJ_CYL_4_MASK, true));
    }

    public int getDefinitionId()
    {
        return( definitionId);
    }
    
    /** 
     * @see com.daldeno.ecmlink.device.records.ConfigRecord#getDescription()
     */
    public String getDescription()
    {
        return "Mitsu Control Record";
    }
    
    /**
     * Rebuilds both models from MitsuDTC.getDTCList, taking entries in order up to the first zero.
     * For example, [0x0123, 0x0456, 0, 0x0789] gives two rows and skips 0x0789. Clearing happens
     * after the read, so if getDTCList throws the old rows remain; if getDTCDesc throws, the
     * models are left partly filled.
     */
    public void updateLists() throws IOException, DeviceException
    {
        java.util.List dtcList = MitsuDTC.getDTCList( deviceManager);
        
        listMdlDTCs.clear();
        listMdlDTCDescs.clear();
        
        Iterator it = dtcList.iterator();
        Integer dtcCode;
        
        // A zero code ends the list
        while(it.hasNext())
        {
            // Each element must be an Integer; a null element throws NullPointerException at
            // intValue.
            dtcCode = (Integer) it.next();
            if(dtcCode.intValue() != 0)
            {
                listMdlDTCs.add(XFormatter.toHex4(dtcCode.intValue()));
                listMdlDTCDescs.add(MitsuDTC.getDTCDesc(deviceId, definitionId, dtcCode));
            }
            else
            {
                break;
            }
        }
    
    }
    
    /**
     * Clears on the device first, then re-reads, so the models show what the device reports after
     * the clear instead of being emptied locally.
     */
    public void clearDTCs() throws IOException, DeviceException 
    {
        MitsuDTC.clearDTCs(deviceManager);
        updateLists();
    }
    
    /**
     * Always writes all MAX_DTC_COUNT slots. Entries fill from index 0, a shorter list is padded
     * with 0, and entries past 16 are ignored; a 3-element list leaves slots 3 to 15 at 0. Every
     * element used must be a Number.
     */
    public void setDTCS(List list)
    {
        Float16ListField field = (Float16ListField) getField(DTC_TABLE_FIELD_NAME);
        
        for (int i = 0; i < MAX_DTC_COUNT; i++) 
        {
            if (i >= list.size())
            {
                field.put(i, new Float(0));
            }
            else 
            {
                field.put(i, new Float(((Number)list.get(i)).floatValue()));
            }
        }
    }
    
    /**
     * Always returns 16 Integers, each slot converted with intValue, so zero padding written by
     * setDTCS comes back as trailing zeros.
     */
    public List getDTCs()
    {
        Float16ListField dtcList = (Float16ListField) getField(DTC_TABLE_FIELD_NAME);
        java.util.List list = new ArrayList();
        
        for(int i =0; i < MAX_DTC_COUNT; i++)
        {
            list.add(new Integer((int)dtcList.get(i).intValue()));
        }
    
        return list;

        
    }

    /**
     * Returns the live model rather than a copy; updateLists clears and refills this same object,
     * so views bound to it see each update.
     */
    public ArrayListModel getListMdlDTCs()
    {
        return listMdlDTCs;
    }

    /**
     * The same live object that updateLists refills; its indexes line up with getListMdlDTCs.
     */
    public ArrayListModel getListMdlDTCDescs()
    {
        return listMdlDTCDescs;
    }
}
