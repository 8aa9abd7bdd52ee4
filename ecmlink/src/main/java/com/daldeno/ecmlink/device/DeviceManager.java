package com.daldeno.ecmlink.device;

import com.daldeno.ecmlink.device.data.DeviceDatastreamInterface;
import com.daldeno.ecmlink.device.exception.DeviceInterruptedException;
import com.daldeno.ecmlink.util.GenericListenerAdapter;
import com.jgoodies.binding.beans.Model;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * High-level model of a device that Embed can manage. The subclasses will
 * override this using device-specific commands that implement the underlying
 * needs of this model. This class handles managing threads that manage the
 * connections and protocol analysis. Using this class does NOT preclude using
 * device specific methods via casting, but be wary of over-use as this breaks
 * the abstraction.
 * 
 */
public abstract class DeviceManager extends Model {
    /**
     * Property name for doPortScan.
     */
    public static final String PROPERTYNAME_DO_PORT_SCAN = "doPortScan";

    /**
     * Property name for doAutoConnect.
     */
    public static final String PROPERTYNAME_DO_AUTO_CONNECT = "doAutoConnect";

    /**
     * Property name for doPoll.
     */
    public static final String PROPERTYNAME_DO_POLL = "doPoll";

    /**
     * Property name for pollsPerMinute.
     */
    public static final String PROPERTYNAME_POLLS_PER_MINUTE = "pollsPerMinute";

    /**
     * Property name for initialPortId. This takes the port ID.
     */
    public static final String PROPERTYNAME_INITIAL_PORTID = "initialPortId";

    /**
     * Property name for rememberGoodPort.
     */
    public static final String PROPERTYNAME_REMEMBER_GOOD_PORT = "rememberGoodPort";

    /**
     * Property name to indicate connect port has changed. This contains the
     * port object, but it must NOT be held by the properties dialog. The dialog
     * is to query the model state for the port later on.
     */
    public static final String PROPERTYNAME_CURRENT_PORT = "currentPort";

    /**
     * Property name for connect status change. This will give a true value if a
     * connection is established and is indicative of the connection going live.
     */
    public static final String PROPERTYNAME_PORT_CONNECT_STATUS = "portConnectStatus";

    /**
     * The property name for the DeviceManager-specific cached data used to
     * speed up grabbing static info the connected device reports that never
     * changes.
     */
    public static final String PROPERTYNAME_DEVICE_CACHE_DATA = "deviceCacheData";

    // ======================================================================
    // Default property values

    /**
     * The default value of the {@link #PROPERTYNAME_DO_PORT_SCAN} property.
     */
    private static final boolean DEFAULT_DO_PORT_SCAN = true;

    /**
     * The default value of the {@link #PROPERTYNAME_DO_AUTO_CONNECT} property.
     */
    private static final boolean DEFAULT_DO_AUTO_CONNECT = false;

    /**
     * The default value of the {@link #PROPERTYNAME_DO_POLL} property.
     */
    private static final boolean DEFAULT_DO_POLL = false;

    /**
     * The default value for the {@link #PROPERTYNAME_POLLS_PER_MINUTE}
     * property.
     */
    private static final int DEFAULT_POLLS_PER_MINUTE = 25;

    /**
     * The default value of the {@link #PROPERTYNAME_REMEMBER_GOOD_PORT}
     * property.
     */
    private static final boolean DEFAULT_REMEMBER_GOOD_PORT = true;

    /**
     * The default amount of time in milliseconds to wait before an autoconnect
     * request is queued up. This is NOT a preference setting, it's available
     * only for Subclasses to change for a given device.
     */
    protected static final long DEFAULT_AUTOCONNECT_MILLIS = 3000;

    /**
     * Logger for this class.
     */
    private static final Logger logger = Logger.getLogger(DeviceManager.class
            .getName());

    // ======================================================================
    // Data shared with subclasses

    /**
     * The thread that sends commands to the device.
     */
    private DeviceManagerTxThread txThread;

    /**
     * The thread that reads data from the device.
     */
    private DeviceManagerRxThread rxThread;

    // ======================================================================
    // Initialization phase data

    /**
     * The port ID string originally scanned or restored from.
     */
    private String initialPortId;

    // ======================================================================
    // Getter/setter property data

    /**
     * Holds value of property doPortScan.
     */
    private boolean doPortScan;

    /**
     * Holds value of property doAutoConnect.
     */
    private boolean doAutoConnect;

    /**
     * Holds value of property doPoll.
     */
    private boolean doPoll;

    /**
     * Holds value of property pollsPerMinute.
     */
    private int pollsPerMinute;

    /**
     * Holds value of property rememberGoodPort.
     */
    private boolean rememberGoodPort;

    /**
     * Holds value of property currentPort.
     */
    private DevicePort currentPort;

    /**
     * Holds value of property portConnectStatus.
     */
    private boolean portConnectStatus;

    /**
     * Holds value of property deviceCacheData.
     */
    private DeviceCacheData deviceCacheData;

    // ======================================================================
    // Other data

    /**
     * The current interface that holds the latest datastream data read from it.
     */
    protected DeviceDatastreamInterface datastreamInterface;

    /**
     * List interested in device events.
     */
    protected GenericListenerAdapter deviceListeners = new GenericListenerAdapter(
            DeviceListener.class);

    /**
     * Used to synchronize sending of new statuses for the device.
     */
    Object statusTextMutex = new Object();

    // ======================================================================
    // Public common interface

    /**
     * Creates a new instance.
     */
    protected DeviceManager() {
    }

    /**
     * Called by {@link DeviceManagerFactory} to finish all initialization
     * for the object. Until this method is completed the device manager is not
     * ready for use.
     */
    void startup() {
        // The rx thread is created and started first because the tx thread is given a reference to
        // it in its constructor.
        rxThread = new DeviceManagerRxThread(this);
        // Both threads are daemons, so they never keep the JVM alive on exit, and they run at
        // minimum priority to yield to the user interface.
        rxThread.setDaemon(true);
        rxThread.setPriority(Thread.MIN_PRIORITY);
        rxThread.start();

        txThread = new DeviceManagerTxThread(this, rxThread);
        txThread.setDaemon(true);
        txThread.setPriority(Thread.MIN_PRIORITY);
        txThread.start();
    }

    /**
     * Returns true if it is invoked from inside the TX thread (via methods
     * processing something by tx thread). Making a synchronous call from method
     * executed in this state may cause deadlock, with tx thread waiting on
     * itself to execute pending request.
     * 
     * This method allows subclasses to distinguish between calls made directly
     * from tx processing thread (eg. via device_*() methods) and requests
     * queued by external threads.
     * 
     * @return true if the currently executing thread is the same as the tx
     *         thread, false if executing inside another thread, including rx
     *         thread.
     */
    protected boolean isInTxThread() {
        // This compares the running thread with txThread, so it returns false until startup() has
        // created that thread.
        return Thread.currentThread() == txThread;
    }

    /** {@inheritDoc} */
    public int getConnectedDeviceId() throws IOException, DeviceException {
        return device_getConnectedDeviceId();
    }

    /** {@inheritDoc} */
    public int getConnectedSerialNum() throws IOException, DeviceException {
        return device_getConnectedSerialNum();
    }

    /** {@inheritDoc} */
    public int getConnectedFirmwareId() throws IOException, DeviceException {
        return device_getConnectedFirmwareId();
    }

    /**
     * Returns true if the specified ID could be supported by this class. Logic
     * here does NOT indicate a device is connected, only that one of the
     * supported ID's could be handled by this class.
     * 
     * @param id
     *            The ID to check support for.
     * @return True if the specified ID is compatible with this interface class.
     */
    public boolean supportsDeviceId(int id) {
        return device_supportsDeviceId(id);
    }

    /**
     * Get the datastream interface, creating it on first use.
     */
    public DeviceDatastreamInterface getDatastreamInterface() {
        // The interface is created lazily and the check is not synchronized, so two threads
        // calling at once could each create one.
        if (datastreamInterface == null)
            datastreamInterface = device_createDatastreamInterface();
        return datastreamInterface;
    }

    /**
     * Add listener to the list that gets informed about events on the
     * connection.
     */
    public void addDeviceListener(DeviceListener l) {
        deviceListeners.addListener(l);
    }

    /**
     * Remove listener from the list that gets informed about connection events.
     */
    public void removeDeviceListener(DeviceListener l) {
        deviceListeners.removeListener(l);
    }

    /** {@inheritDoc} */
    public boolean isConnected() {
        return device_isConnected();
    }

    /**
     * Wrapper to handle safely sending a command to a device. If there aren't
     * any problems, the command is sent and this method returns normally. If
     * there is a problem, the message text field of the exception generally
     * contains a human-readable description of the issue. Sub-classes should
     * invoke this method from public methods in order to safely execute the
     * device-related methods that need to be listened for by the interfaces
     * connecting to this.
     * 
     * The command is queued on the tx thread and this method waits until it
     * has been processed there.
     * 
     * @param cmd
     *            The control structure for the command (WRITE, READ, etc).
     */
    protected Object manager_sendCommand(DeviceCommand cmd)
            throws IOException, DeviceException {
        // USER_REQUEST_START is fired before queuing, and USER_REQUEST_END fires in the finally
        // block, so every start gets a matching end even on interrupt.
        deviceListeners.fire(DeviceListener.METHODNAME_USER_REQUEST_START);
        DeviceManagerTxThread.CommandRec cmdRec = new DeviceManagerTxThread.CommandRec(cmd);

        // The record's monitor is taken before queuing so the tx thread cannot notify before this
        // thread has begun waiting; a notify sent earlier would be lost.
        synchronized (cmdRec) {
            txThread.addUnsentCommandRec(cmdRec);
            try {
                // This blocks until the tx thread notifies on the record; calling it from the tx
                // thread itself would deadlock, as isInTxThread warns.
                cmdRec.wait();
            } catch (InterruptedException e) {
                // An interrupt abandons the wait, but the record stays queued and may still be
                // processed later.
                throw new DeviceInterruptedException(
                        "Request to device was interrupted");
            } finally {
                deviceListeners.fire(DeviceListener.METHODNAME_USER_REQUEST_END);
            }
        }
        // Exceptions raised on the tx thread are stored in the record and thrown again here on the
        // calling thread, after the lock is released.
        cmdRec.rethrowAnyExceptions();
        // The result is whatever device_sendCommand returned, which may be null when no response
        // is expected.
        return cmdRec.getResponse();
    }

    /**
     * Getter for property deviceCacheData.
     * 
     * @return Value of property deviceCacheData.
     */
    public DeviceCacheData getDeviceCacheData() {
        return this.deviceCacheData;
    }

    /**
     * Setter for property deviceCacheData.
     * 
     * @param deviceCacheData
     *            New value of property deviceCacheData.
     */
    protected void setDeviceCacheData(DeviceCacheData deviceCacheData) {
        DeviceCacheData old = this.deviceCacheData;
        this.deviceCacheData = deviceCacheData;
        firePropertyChange(PROPERTYNAME_DEVICE_CACHE_DATA, old, deviceCacheData);
    }

    /**
     * Called once for each known device manager when the factory is created.
     */
    public abstract void manager_install();

    // ======================================================================
    // Abstract methods for subclasses

    /**
     * Get human readable name for device. This should just be the model number
     * and other short identifiers that help the user pick a model.
     * 
     * @param id
     *            The device identifier number.
     * @return The device display name.
     */
    protected abstract String device_getDeviceDisplayName(int id);

    /**
     * Returns true if the specified ID could be supported by this class. Logic
     * here does NOT indicate a device is connected, only that one of the
     * supported ID's could be handled by this class.
     * 
     * @param id
     *            The ID to check support for.
     * @return True if the specified ID is compatible with this interface class.
     */
    protected abstract boolean device_supportsDeviceId(int id);

    /**
     * Get the device-specific ID string used as a root for device- specific
     * preferences storage.
     * 
     * @return ID string that identifies the device to the system.
     */
    protected abstract String device_getPreferencesId();

    /**
     * Opens a connection to the device being managed on the given port and
     * confirms that the expected device is present on the other end.
     * 
     * Device-specific methods should take care to ensure that if an exception
     * takes place during the connection (establishment and confirmation)
     * process, the port should be explicitly closed. This should prevent
     * leaving resources locked up.
     * 
     * @param port
     *            The port to open a connection on.
     * @return The list of supported Device IDs of the device(s) found.
     * @throws IOException
     *             There was an error trying to communicate with the device over
     *             the link.
     * @throws DeviceException
     *             There was a higher-level issue specific to the device, but is
     *             not related to the link.
     */
    protected abstract Collection device_openConnection(DevicePort port)
            throws IOException, DeviceException;

    /**
     * Invoked by tx thread to generate open sequence command bytes for the
     * specified target device port.
     */
    protected abstract void device_doOpenTask(Object targetPort)
            throws IOException, DeviceException;

    /**
     * Simple test for the device being connected.
     * 
     * @return True if the device is connected.
     */
    protected abstract boolean device_isConnected();

    /**
     * Sends a command to the device. This is invoked in the context of the tx
     * thread.
     * 
     * This method is responsible for throwing exceptions as they occur. These
     * will be trapped by the tx thread and returned to the main methods calling
     * for device activity.
     * 
     * @param cmd
     *            The control structure used to indicate what command should be
     *            sent. The subclass will probably want to cast to derived type.
     * @return Special object that may be used to indicate the response to the
     *         command issued. If there is no response expected then null is
     *         returned.
     * @throws IOException
     *             There was an error trying to communicate with the device over
     *             the link.
     * @throws DeviceException
     *             There was a higher-level issue specific to the device, but is
     *             not related to the link.
     */
    protected abstract Object device_sendCommand(DeviceCommand cmd)
            throws IOException, DeviceException;

    /**
     * Called by the rxThread to have the device consume data read from the
     * port and dispatch the resulting messages to listeners.
     * 
     * @param rxData
     *            The received bytes, each as an unsigned value.
     * @param dataSize
     *            The number of valid entries in rxData.
     */
    protected abstract void device_parseAndDispatchRxData(int rxData[],
            int dataSize);

    /**
     * Invoked by tx thread to ask device to submit poll request.
     */
    protected abstract void device_poll();

    /**
     * Disconnects the attached device.
     */
    protected abstract void device_closeConnection();

    /**
     * Restore settings from a user preferences node. This method accepts a leaf
     * node from system preferences within which the related data will be found.
     * 
     * @param node
     *            The node from within the preferences used to restore settings.
     */
    protected abstract void device_restoreFrom(Preferences node);

    /**
     * Write out settings to a user preferences node. This method accepts a leaf
     * node from system preferences within which the related data will be
     * stored.
     * 
     * @param node
     *            The node from within the preferences used to store settings.
     */
    protected abstract void device_storeIn(Preferences node);

    /**
     * Identity of the connected device, read in the context of the tx thread.
     */
    protected abstract int device_getConnectedDeviceId() throws IOException, DeviceException;

    protected abstract int device_getConnectedSerialNum() throws IOException, DeviceException;

    protected abstract int device_getConnectedFirmwareId() throws IOException, DeviceException;

    /**
     * Creates the device's datastream interface; called once, on first use.
     */
    protected abstract DeviceDatastreamInterface device_createDatastreamInterface();

    // ======================================================================
    // Getters and Setters

    /**
     * Getter for property doPortScan. When true and scanning is supported by
     * the device, the auto-detection process will scan ports looking for a
     * device to gather data from.
     * 
     * @return Value of property doPortScan.
     */
    public boolean getDoPortScan() {
        return this.doPortScan;
    }

    /**
     * Setter for property doPortScan.
     * 
     * @param doPortScan
     *            New value of property doPortScan.
     */
    public void setDoPortScan(boolean doPortScan) {
        boolean old = this.doPortScan;
        this.doPortScan = doPortScan;
        firePropertyChange(PROPERTYNAME_DO_PORT_SCAN, old, doPortScan);
    }

    /**
     * Getter for property doAutoConnect. When true, the system will try to
     * automatically connect to the device.
     * 
     * @return Value of property doAutoConnect.
     */
    public boolean getDoAutoConnect() {
        return this.doAutoConnect;
    }

    /**
     * Setter for property doAutoConnect.
     * 
     * @param doAutoConnect
     *            New value of property doAutoConnect.
     */
    public void setDoAutoConnect(boolean doAutoConnect) {
        boolean old = this.doAutoConnect;
        this.doAutoConnect = doAutoConnect;
        firePropertyChange(PROPERTYNAME_DO_AUTO_CONNECT, old, doAutoConnect);
    }

    /**
     * Getter for property doPoll. When this is true, automatic periodic
     * polling is taking place. When this is false, only commands sent trigger
     * communication over the device port.
     * 
     * @return Value of property doPoll.
     */
    public boolean getDoPoll() {
        return this.doPoll;
    }

    /**
     * Setter for property doPoll.
     * 
     * @param doPoll
     *            New value of property doPoll.
     */
    public void setDoPoll(boolean doPoll) {
        boolean old = this.doPoll;
        this.doPoll = doPoll;
        firePropertyChange(PROPERTYNAME_DO_POLL, old, doPoll);
    }

    /**
     * Getter for property pollsPerMinute. This gets the rate that polls will be
     * done in polling mode.
     * 
     * @return Value of property pollsPerMinute.
     */
    public int getPollsPerMinute() {
        return this.pollsPerMinute;
    }

    /**
     * Setter for property pollsPerMinute.
     * 
     * @param pollsPerMinute
     *            New value of property pollsPerMinute.
     */
    public void setPollsPerMinute(int pollsPerMinute) {
        int old = this.pollsPerMinute;
        this.pollsPerMinute = pollsPerMinute;
        firePropertyChange(PROPERTYNAME_POLLS_PER_MINUTE, old, pollsPerMinute);
    }

    /**
     * Getter for property initialPortId.
     * 
     * @return Value of property initialPortId.
     */
    public String getInitialPortId() {
        return this.initialPortId;
    }

    /**
     * Setter for property initialPortId.
     * 
     * @param initialPort
     *            New value of property initialPortId.
     */
    public void setInitialPortId(String initialPort) {
        String old = this.initialPortId;
        this.initialPortId = initialPort;
        firePropertyChange(PROPERTYNAME_INITIAL_PORTID, old, initialPort);
    }

    /**
     * Getter for property rememberGoodPort. When true, the port of a
     * successful connection is stored as the initial port ID.
     * 
     * @return Value of property rememberGoodPort.
     */
    public boolean getRememberGoodPort() {
        return this.rememberGoodPort;
    }

    /**
     * Setter for property rememberGoodPort.
     * 
     * @param rememberGoodPort
     *            New value of property rememberGoodPort.
     */
    public void setRememberGoodPort(boolean rememberGoodPort) {
        boolean old = this.rememberGoodPort;
        this.rememberGoodPort = rememberGoodPort;
        firePropertyChange(PROPERTYNAME_REMEMBER_GOOD_PORT, old,
                rememberGoodPort);
    }

    /**
     * Getter for property currentPort. This indicates the port used for the
     * current connection. If there is no connection this returns null.
     * 
     * @return Value of property currentPort.
     */
    public DevicePort getCurrentPort() {
        return this.currentPort;
    }

    /**
     * Setter for property currentPort. A replaced port is closed.
     * 
     * @param currentPort
     *            New value of property currentPort.
     */
    protected void setCurrentPort(DevicePort currentPort) {
        DevicePort old = this.currentPort;
        this.currentPort = currentPort;
        // The rx thread is given the new port before the old one is closed, so it stops treating
        // the old port as current.
        rxThread.setPort(currentPort);
        // The old port is closed only when it is really being replaced; setting the same port
        // again leaves it open.
        if (old != currentPort && old != null) {
            old.close();
        }
        // Connect status drops to false only on a move from a port to no port; changing to another
        // port keeps the status as it was.
        if (old != null && currentPort == null) {
            deviceListeners.fire(DeviceListener.METHODNAME_CONNECT_STATUS,
                    false);
            setPortConnectStatus(false);
        }
        firePropertyChange(PROPERTYNAME_CURRENT_PORT, old, currentPort);
    }

    /**
     * Invoked when the device has been connected to. This sets the current port
     * to the one it got hooked to.
     */
    protected void setConnectedPort(DevicePort connectedPort) {
        // The port is set first and the status afterwards, so listeners that see true can already
        // read the new current port.
        setCurrentPort(connectedPort);
        setPortConnectStatus(true);
        deviceListeners
                .fire(DeviceListener.METHODNAME_CONNECT_STATUS, true);
        // With rememberGoodPort on, the next restore starts from this port; a null connectedPort
        // would throw here.
        if (rememberGoodPort)
            setInitialPortId(connectedPort.getPortId());
    }

    /**
     * Getter for property portConnectStatus. This is true if the device manager
     * successfully opened a port and it has been validated as being the proper
     * device in use.
     * 
     * @return Value of property portConnectStatus.
     */
    public boolean getPortConnectStatus() {
        return this.portConnectStatus;
    }

    /**
     * Setter for property portConnectStatus.
     * 
     * @param portConnectStatus
     *            New value of property portConnectStatus.
     */
    private void setPortConnectStatus(boolean portConnectStatus) {
        boolean old = this.portConnectStatus;
        this.portConnectStatus = portConnectStatus;
        firePropertyChange(PROPERTYNAME_PORT_CONNECT_STATUS, old,
                portConnectStatus);
    }

    /**
     * Invoked in any tab to allow it to set the current status text. It's sent
     * out to all status listeners.
     * 
     * @param statusFormatted
     *            The newly formatted HTML/text for the status area.
     */
    public void sendNewStatusText(String statusFormatted) {
        // Status updates are serialized so listeners never receive two texts interleaved from
        // different threads.
        synchronized (statusTextMutex) {
            deviceListeners.fire(DeviceListener.METHODNAME_STATUS_TEXT_UPDATE,
                    statusFormatted);
        }
    }

    /**
     * Restore settings from a user preferences node. This method accepts a
     * preferences node (typically the root node) within which the related data
     * will be found, in a child node named by the device preferences ID.
     * 
     * @param prefs
     *            The preferences to locate connection data from.
     */
    public void restoreFrom(Preferences prefs) {
        // Each manager keeps its settings in a child node named by its preferences ID, so managers
        // sharing one parent node do not collide.
        Preferences devNode = prefs.node(device_getPreferencesId());

        // Read the connection settings.
        setDoPortScan(devNode.getBoolean(PROPERTYNAME_DO_PORT_SCAN,
                DEFAULT_DO_PORT_SCAN));
        setDoAutoConnect(devNode.getBoolean(PROPERTYNAME_DO_AUTO_CONNECT,
                DEFAULT_DO_AUTO_CONNECT));
        setDoPoll(devNode.getBoolean(PROPERTYNAME_DO_POLL, DEFAULT_DO_POLL));
        setPollsPerMinute(devNode.getInt(PROPERTYNAME_POLLS_PER_MINUTE,
                DEFAULT_POLLS_PER_MINUTE));
        // When no port was saved, the platform default port from SerialPortManager is used.
        setInitialPortId(devNode.get(PROPERTYNAME_INITIAL_PORTID,
                SerialPortManager.getInstance().getDefaultPlatformPortId()));
        setRememberGoodPort(devNode.getBoolean(
                PROPERTYNAME_REMEMBER_GOOD_PORT, DEFAULT_REMEMBER_GOOD_PORT));
        // Common settings are restored first so subclass code can rely on them.
        device_restoreFrom(devNode);
    }

    /**
     * Write out settings to a user preferences node. This method accepts a
     * preferences node (typically the root node) within which the related data
     * will be stored, in a child node named by the device preferences ID.
     * 
     * @param prefs
     *            The preferences to store connection data onto.
     */
    public void storeIn(Preferences prefs) {
        Preferences devNode = prefs.node(device_getPreferencesId());

        // Store the connection settings.
        devNode.putBoolean(PROPERTYNAME_DO_PORT_SCAN, getDoPortScan());
        devNode.putBoolean(PROPERTYNAME_DO_AUTO_CONNECT, getDoAutoConnect());
        devNode.putBoolean(PROPERTYNAME_DO_POLL, getDoPoll());
        devNode.putInt(PROPERTYNAME_POLLS_PER_MINUTE, getPollsPerMinute());
        // Preferences.put throws on a null value, so this fails if initialPortId was never set.
        devNode.put(PROPERTYNAME_INITIAL_PORTID, getInitialPortId());
        devNode.putBoolean(PROPERTYNAME_REMEMBER_GOOD_PORT,
                getRememberGoodPort());
        device_storeIn(devNode);
    }
}
