package com.daldeno.ecmlink.device;

import com.daldeno.ecmlink.util.LogUtil;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.binding.list.ArrayListModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Manages the list of available serial ports on this system, for 
 * providing combo-boxes for users to choose a port, as well as any 
 * potential background threads scanning for serial port availability.
 */
public class SerialPortManager extends Model implements Runnable
{

    // Static fields
    // -------------------------------------------------------------------------

    public static final String PROPERTYNAME_FORCED_PORTID           = "forcedPortId";
    public static final String PROPERTYNAME_SKIPPED_PORTID_LIST     = "skippedPortIdList";
    public static final String PROPERTYNAME_PORTID_LIST_FROM_OS_MODEL = "portIdListFromOsModel";
    public static final String PROPERTYNAME_DO_BACKGROUND_PORT_SCAN = "doBackgroundPortScan";

    public static final String VALUE_EMPTY_PORTID = "none";
    
    
    // Member fields
    // -------------------------------------------------------------------------

    private String forcedPortID = VALUE_EMPTY_PORTID;
    private ArrayList skippedPortIdList = new ArrayList(); 
    private ArrayListModel portIdListFromOsModel = new ArrayListModel();
    private Thread backgroundThread;

    /** 
     * If enabled, the background thread periodically opens and closes all
     * serial ports to find out which ones are currently usable.
     */
    private boolean doBackgroundPortScan;
    private static final boolean DEFAULT_DO_BACKGROUND_PORT_SCAN = false;
    
    private Logger logger = Logger.getLogger(SerialPortManager.class.getName());
    
    
    // Static fields
    // -------------------------------------------------------------------------
    
    /** Singleton instance. */
    private static SerialPortManager instance;

    /** How long the background thread sleeps between scans */
    private static final long SERIAL_PORT_MONITOR_SLEEP_MILLIS = 2500;
    
    
    // Constructors/finalizers
    // -------------------------------------------------------------------------

    private SerialPortManager()
    {
        this.backgroundThread = new Thread(this);
        backgroundThread.setName("SerialPortManager");
        this.backgroundThread.setDaemon(true);
        this.backgroundThread.setPriority(Thread.MIN_PRIORITY);
        // The scan thread starts only outside tools mode; otherwise getPortIdListFromOsModel
        // should only be used with scanning off, or the shared model stays empty.
        if (!DeviceManagerFactory.isRunningAsTools())
            this.backgroundThread.start();
    }
    

    // Static factories
    // -------------------------------------------------------------------------
    
    /**
     * Get singleton instance.
     * 
     * @return Created singleton instance.
     */
    public synchronized static SerialPortManager getInstance()
    {
        // The lock on the class makes lazy creation start at most one background thread.
        if (instance == null) {
            instance = new SerialPortManager();
        }
        return instance;
    }
    
    
    // Member methods
    // -------------------------------------------------------------------------

    public boolean getDoBackgroundPortScan() { return this.doBackgroundPortScan; }
    public void setDoBackgroundPortScan(boolean value)
    {
        boolean oldProp = this.doBackgroundPortScan;
        this.doBackgroundPortScan = value;
        firePropertyChange(PROPERTYNAME_DO_BACKGROUND_PORT_SCAN, oldProp, value);
    }

    /**
     * Returns our generally preferred default port id for this platform,
     * taken right off the serial port list if possible, or just a "good guess"
     * if not possible.
     */
    public String getDefaultPlatformPortId()
    {
        String retval = null;
        try
        {
            ArrayList portList = getPortIdList();
            if (portList.size() > 0)
                retval = (String) portList.get(0);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Exception e)
        {
            // Swallow
        }
        // Retval will be null if list has none, give yet another guess as a last resort
        if (retval == null)
            retval = "COM1";
            
        return retval;
    }
    
    /**
     * Set forced port ID.  This fires the {@link #PROPERTYNAME_FORCED_PORTID} 
     * property change.
     * 
     * @param input The port ID to set forced.
     */
    public void setForcedPortId(String input)
    {
        if (input == null)
            input = VALUE_EMPTY_PORTID;
        // Null, blank or whitespace-only input is stored as "none". Interning keeps stored ids as
        // canonical strings.
        String value = input.trim().intern();
        if (value.length() == 0)
            value = VALUE_EMPTY_PORTID;
        Object oldValue = forcedPortID;
            
        forcedPortID = value;
        firePropertyChange(PROPERTYNAME_FORCED_PORTID, oldValue, value, false);
    }
    /**
     * Returns the currently forced port id string.  Will be VALUE_EMPTY_PORTID ("none") if nothing
     * has been forced.
     * 
     * @return Port ID currently used.
     */
    public String getForcedPortId() { return this.forcedPortID; }
    
    
    /**
     * Set the list of ports which should be skipped when autobauding or doing
     * device connect attempts.
     */
    public void setSkippedPortIdList(ArrayList portIdList)
    {
        // Copied before sorting so the caller's list is not reordered or later shared.
        ArrayList fullPortList = new ArrayList(portIdList);
        Collections.sort(fullPortList);
        this.setSortedSkippedPortIdList(fullPortList);
    }
    private void setSortedSkippedPortIdList(ArrayList portIdList)
    {
        ArrayList oldList = this.skippedPortIdList;
        this.skippedPortIdList = portIdList;
        firePropertyChange(PROPERTYNAME_SKIPPED_PORTID_LIST, oldList, this.skippedPortIdList, false);
    }
    public ArrayList getSkippedPortIdList() { return this.skippedPortIdList; }
    
    /**
     * Return the list of ports found in the system.
     * 
     * @return List of port names.
     */
    public ArrayListModel getPortIdListFromOsModel()
    {
        // If we're doing background port scanning, we can just return the model instance
        if (getDoBackgroundPortScan())
            return this.portIdListFromOsModel;

        // Background port scanning isn't on. We rebuild the list on every call.
        ArrayListModel tmpModel = new ArrayListModel();
        try
        {
            tmpModel.addAll(Arrays.asList(DevicePort.getPortIdList()));
            // Guard against nulls in list.
            for (Iterator it=tmpModel.iterator(); it.hasNext();)
                if (it.next() == null)
                    it.remove();
            Collections.sort(tmpModel);
        }
        catch (IOException ix)
        {
            // Ignored, returns what was collected
        }
        return tmpModel;
    }

    private void setPortIdListFromOsModel(ArrayListModel portIdListFromOs)
    {
        // This code must update a model instance in place for JComboBox tracking, so
        // instead of just doing setX method, we go through list and update in place.
        
        // Clear out any removed entries
        this.portIdListFromOsModel.retainAll(portIdListFromOs);
        // Now, scan through new list and add any entries which aren't there yet
        if (this.portIdListFromOsModel.size() == 0)
            this.portIdListFromOsModel.addAll(portIdListFromOs);
        else
        {
            int portCount = portIdListFromOs.size();
            for (int ix=0; ix<portCount; ++ix)
            {
                if (ix >= this.portIdListFromOsModel.getSize())
                    this.portIdListFromOsModel.add(portIdListFromOs.get(ix));
                else if (!portIdListFromOs.get(ix).equals(this.portIdListFromOsModel.get(ix)))
                    this.portIdListFromOsModel.add(ix, portIdListFromOs.get(ix));
            }
        }
        
        // And broadcast, always firing since the model instance stays the same.
        firePropertyChange(PROPERTYNAME_PORTID_LIST_FROM_OS_MODEL, null, this.portIdListFromOsModel, true);
    }

    
    /**
     * Return a list of all port names which can be used within ecmlink.  This 
     * list includes the forced port id, as well as all port ids from the OS.
     * 
     * @return List of port ID names.
     */
    public synchronized ArrayList getPortIdList()
    {
        ArrayList combinedPortIdList = new ArrayList();
        combinedPortIdList.addAll(this.getPortIdListFromOsModel());
        
        // The forced id may duplicate an OS port, in which case it appears twice.
        if (!VALUE_EMPTY_PORTID.equals(getForcedPortId()))
            combinedPortIdList.add(getForcedPortId());

        Collections.sort(combinedPortIdList);
        
        return combinedPortIdList;
    }
    
    /**
     * This is a utility for getting a sorted list of ports to scan through, which
     * are to be used in either autobitrate detection, or trying to connect to a device.  It
     * both removes port numbers which should be skipped, as well as adding the "preferredPortId"
     * if it is not already in the list.
     * 
     * @param preferredPortId Preferred port ID to include.
     * @return List of port id names to try.
     */
    public ArrayList getUsePortIdList(String preferredPortId)
    {
        ArrayList retvalThisPort = this.getPortIdList();
        
        // Now, strip out all ports which should be skipped, as determined by user settings.
        for (Iterator it=this.skippedPortIdList.iterator(); it.hasNext(); )
        {
            Object tmpPortName = it.next();
            // remove() drops only the first occurrence, so a duplicated forced id may survive one
            // skip entry.
            retvalThisPort.remove(tmpPortName);
        }
        // If the preferred port id currently isn't part of the list
        // of ports to try, we add it and re-sort the list.
        if (preferredPortId != null && retvalThisPort.indexOf(preferredPortId) == -1)
        {
            retvalThisPort.add(preferredPortId);
            Collections.sort(retvalThisPort);
        }
        
        return retvalThisPort;
    }
    
    /**
     * Run in a separate background thread, will scan the OS every so often to
     * compile a list of available serial ports, so that ports added to or removed
     * from the system while ecmlink is running show up on any device
     * id-selection combo boxes.
     */
    public void run()
    {
        logger.info("SerialPortManager background thread started");
        ArrayList lastPortNameList = new ArrayList(); 
        ArrayList thisPortNameList = new ArrayList(); 
        while (true)
        {
            try
            {
                // Sleeps first, so the first scan happens 2.5 s after start and enabling scanning
                // takes effect within one period.
                Thread.sleep(SERIAL_PORT_MONITOR_SLEEP_MILLIS);
            
                // User can turn off scanning after enabling by setting the bean property.
                if (!getDoBackgroundPortScan())
                    continue;
            
                try
                {
                    String[] portNames = DevicePort.getPortIdList();
                    LogUtil.logList(logger, Level.FINEST, "Pre-loop port list:", portNames);
        
                    // Now, for each of these port names, we try to open the port, and
                    // only add those which are not reported as invalid to our usable port name list.

                    thisPortNameList.clear();
                    
                    for (int ix=0; ix<portNames.length; ++ix)
                    {
                        DevicePort tmpPort = new DevicePort(portNames[ix]);
                        boolean isUsablePort = false;
                        try
                        {
                            // Each port is opened and closed in turn to test usability; a port
                            // held by another program makes open() fail.
                            tmpPort.open();
                            isUsablePort = true;
                        }
                        catch (Exception ignored)
                        {
                            // Any failure other than "Port not valid" still counts as usable, e.g.
                            // a port in use by another app. A null exception message would throw
                            // here and abort this scan.
                            if (ignored.getMessage().indexOf("Port not valid") == -1)
                                isUsablePort = true;
                        }
                        finally
                        {
                            tmpPort.close();
                        }
                        
                        if (isUsablePort)
                            thisPortNameList.add(portNames[ix]);
                    }
                    Collections.sort(thisPortNameList);
                }
                catch (IOException ix)
                {
                    // If listing fails, this cycle is skipped and the model keeps its last list.
                    continue;
                }
                
                LogUtil.logArrayList(logger, Level.FINEST, "Post-loop port list:", thisPortNameList);
        
                // If we find we have a different set of port names then what we last scanned,
                // we need to set that into the model.
                
                if (!thisPortNameList.equals(lastPortNameList))
                {
                    LogUtil.logArrayList(logger, Level.INFO, "New port list from OS:", thisPortNameList);
    
                    // New port list... set it APART from what we had before, so properties fire
                    // if needed.
                    setPortIdListFromOsModel(new ArrayListModel(thisPortNameList));

                    lastPortNameList.clear();
                    lastPortNameList.addAll(thisPortNameList);
                }
            }
            catch (Exception e)
            {
                logger.log(Level.WARNING, "SerialPortMonitor background thread exception", e);
            }
        }
        
    }


    public void restoreFrom(Preferences root)
    {
        Preferences node = root.node("serialport");
        setForcedPortId(node.get(PROPERTYNAME_FORCED_PORTID, VALUE_EMPTY_PORTID).intern());
        // "none" decodes to an empty list and the empty list encodes back to "none", so the skip
        // list round-trips.
        setSkippedPortIdList(decodeArrayList(node.get(PROPERTYNAME_SKIPPED_PORTID_LIST, "none")));
        setDoBackgroundPortScan(node.getBoolean(PROPERTYNAME_DO_BACKGROUND_PORT_SCAN, DEFAULT_DO_BACKGROUND_PORT_SCAN));
    }


    public void storeIn(Preferences root)
    {
        Preferences node = root.node("serialport");
        node.put(PROPERTYNAME_FORCED_PORTID, getForcedPortId());
        node.put(PROPERTYNAME_SKIPPED_PORTID_LIST, encodeArrayList(getSkippedPortIdList()));
        node.putBoolean(PROPERTYNAME_DO_BACKGROUND_PORT_SCAN, getDoBackgroundPortScan());
    }


    /**
     * Given a serialized array list in the form of "COM1 COM2" or "COM1, COM2" or ", COM1,COM2" or "/dev/ttyS0"
     * return the ArrayList object of tokens.  Only the tokens are returned, the separating
     * characters are stripped out.
     * 
     * @param input
     */
    private static final ArrayList decodeArrayList(String input)
    {
        ArrayList outputList = new ArrayList();
        String trimmedInput = input.trim();
        if (!trimmedInput.equals("none") && (trimmedInput.length() != 0))
        {
            // Spaces and commas both separate, so "COM1, COM2", "COM1 COM2" and ",COM1,COM2" all
            // give [COM1, COM2]; port names containing spaces or commas cannot be stored.
            StringTokenizer st = new StringTokenizer(trimmedInput, " ,");
            while (st.hasMoreTokens())
            {
                outputList.add(st.nextToken());
            }
        }
        
        return outputList;
    }
    
    
    private static final String encodeArrayList(ArrayList input)
    {
        if (input.size() == 0)
        {
            return "none";
        }
        else
        {
            StringBuffer retval = new StringBuffer();
            for (Iterator it = input.iterator(); it.hasNext(); )
            {
                retval.append(it.next().toString());
                if (it.hasNext())
                    retval.append(", ");
            }
            return retval.toString();
        }
    }



}
