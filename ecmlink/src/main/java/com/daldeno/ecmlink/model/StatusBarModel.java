package com.daldeno.ecmlink.model;

import com.daldeno.ecmlink.device.DeviceListener;
import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.jgoodies.binding.beans.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

/*
* This class is a sort of a service for a status bar, bridging a connections/commands layer
* and a UI layer. Because it does generate events, a UI status bar view can be independent.
*/

public class StatusBarModel extends Model implements DeviceListener, Runnable {
    /**
     * The three property names are the keys status bar views bind to, so renaming one silently
     * detaches its view.
     */
    public static final String PROPERTYNAME_STATUS_TEXT = "statusText";
    public static final String PROPERTYNAME_STATUS_PROGRESS = "statusProgress";
    public static final String PROPERTYNAME_STATUS_STATE = "statusState";

    public static final int STATE_ONLINE = 0;
    public static final int STATE_OFFLINE = 1;
    public static final int STATE_BUSY = 2;
    public static final int STATE_ERROR = 3; // this is typically for 1 command, but it puts the status line in error state till connection
    private static final String EMPTY_NEW_STATUS_TEXT = "";
    private static final int EMPTY_NEW_STATUS_PROGRESS = -1;
    /**
     * The -1 values and the empty string mark "nothing pending"; the background loop compares
     * against them to decide whether an update is waiting.
     */
    private static final int EMPTY_NEW_STATUS_STATE = -1;

    // default time to sleep if no updates processed
    private static final long DEFAULT_SLEEP_TIME = 1000;
    // update responsiveness control
    private static final long TEXT_UPDATE_MILLIS = 750; // text in status line updates once every .75 seconds
    private static final long TEXT_LINGER_MILLIS = 3500; // text stays around for specified time
    private static final long STATE_UPDATE_MILLIS = 500; // state in status line updates once every .5 seconds
    private static final long STATE_LINGER_MILLIS = 1000; // state stays around for specified time
    /**
     * Deadlines within 50 ms of now count as due, so the loop acts on them instead of issuing a
     * wait that short.
     */
    private static final long MILLIS_RESOLUTION = 50; // processing within specified millis doesn't do a sleep

    private final MainModel mainModel;
    private final DeviceManagerFactory deviceManagerFactory;
    private final boolean isPrimary;

    private String statusText = EMPTY_NEW_STATUS_TEXT;
    private int statusProgress = EMPTY_NEW_STATUS_PROGRESS;
    private int statusState = EMPTY_NEW_STATUS_STATE;

    private boolean connectedStatus; // kept of connection status

    private Thread backgroundThread;

    // Times when pending status updates may be shown or cleared
    private long nextStatusTextMillis;
    private long nextStatusTextClearMillis;

    private long nextStatusStateMillis;
    private long nextStatusStateClearMillis;

    private boolean userRequestInProgress;

    private String nextStatusText = EMPTY_NEW_STATUS_TEXT;
    private int nextStatusProgress = EMPTY_NEW_STATUS_PROGRESS;
    private int nextStatusState = EMPTY_NEW_STATUS_STATE;

    public StatusBarModel(boolean isPrimary) {
        super();

        // Note: this StatusBarModel represents either the main or auxiliary DeviceManager
        mainModel = MainModel.getInstance();
        this.isPrimary = isPrimary;
        deviceManagerFactory = DeviceManagerFactory.getInstance();

        String propertyName;
        if (isPrimary) {
            propertyName = "mainDeviceManager";
        } else {
            propertyName = "auxDeviceManager";
        }

        // The adapter holds this model as its device listener and moves it from the old device
        // manager to the new one whenever the factory swaps them.
        final PropertyChangeListenerAdapter listener = new PropertyChangeListenerAdapter(this); // needs to be kept for rebinding

        // listen for property change
        deviceManagerFactory.addPropertyChangeListener(propertyName, listener);

        // The thread runs for the whole life of this object and holds its monitor except while in
        // wait().
        backgroundThread = new Thread(this);
        backgroundThread.setName("StatusBar");
        backgroundThread.setDaemon(true); // set daemon so VM can terminiate the thread
        backgroundThread.setPriority(Thread.MIN_PRIORITY);
        backgroundThread.start();
    }

    /* *********************************** DeviceListener ***************************************** */

    public synchronized void connectAttemptStart() {
        connectProgress((0));
    }

    /**
     * Only the latest progress value is kept; values that arrive between two loop passes overwrite
     * each other.
     */
    public synchronized void connectProgress(int percentCompleteIndicator) {
        nextStatusProgress = percentCompleteIndicator;
        notifyAll();
    }

    public synchronized void connectAttemptEnd() {
        connectProgress((0));
    }

    /**
     * connectedStatus is what the state returns to once a busy or error state has lingered long
     * enough.
     */
    public synchronized void connectStatus(boolean isConnected) {
        nextStatusState = (isConnected) ? STATE_ONLINE : STATE_OFFLINE;
        connectedStatus = isConnected;
        notifyAll();
    }

    public synchronized void commandSendStart() {
        nextStatusState = STATE_BUSY;
        notifyAll();
    }

    public synchronized void commandSendEndError() {
        nextStatusState = STATE_ERROR;
        notifyAll();
    }

    /**
     * A successful command returns the state to online through the same path as a connect.
     */
    public void commandSendEnd() {
        connectStatus(true);
    }

    public synchronized void userRequestStart() {
        userRequestInProgress = true;
    }

    /**
     * This write happens without the monitor, so it may be seen by the loop a pass late; it also
     * does not wake the loop.
     */
    public void userRequestEnd() {
        userRequestInProgress = false;
    }

    public synchronized void statusTextUpdate(String statusText) {
        Logger.getLogger("statusbar").info(statusText);
        nextStatusText = statusText;
        notifyAll();
    }

    // background thread procesing
    public synchronized void run() {
        nextStatusTextClearMillis = Long.MAX_VALUE;
        nextStatusStateClearMillis = Long.MAX_VALUE;
        nextStatusTextMillis = nextStatusStateMillis = System.currentTimeMillis();

        while (true) {
            final long millisNow = System.currentTimeMillis();

            final boolean showBackgroundStatus = mainModel.getShowBackgroundStatus();

            // This compares references, not contents: only the exact constant object counts as
            // "nothing pending", so any text passed to statusTextUpdate, even an empty one, counts
            // as pending.
            if (nextStatusText != EMPTY_NEW_STATUS_TEXT) {

                // do update
                if (nextStatusTextMillis - millisNow <= MILLIS_RESOLUTION) {
                    // Background text is hidden unless a user request is active or background
                    // status is on, but its arrival still clears the bar and starts the linger
                    // timer.
                    if (userRequestInProgress || showBackgroundStatus) {
                        setStatusText(nextStatusText);
                        nextStatusTextMillis = millisNow + TEXT_UPDATE_MILLIS; // wait this long till next update
                    } else {
                        setStatusText(EMPTY_NEW_STATUS_TEXT); // clear so status bar is empty
                    }
                    // Example: text shown at t=0 is cleared at about t=3500 unless newer text
                    // replaces it first.
                    nextStatusTextClearMillis = millisNow + TEXT_LINGER_MILLIS;
                    nextStatusText = EMPTY_NEW_STATUS_TEXT;
                }
            } else {
                // see if we can clear the status text now and no longer need to clear it in the future
                if (nextStatusTextClearMillis - millisNow < MILLIS_RESOLUTION) {
                    setStatusText(EMPTY_NEW_STATUS_TEXT);
                    nextStatusTextClearMillis = Long.MAX_VALUE; // don't clear again
                }
            }

            if (nextStatusState != EMPTY_NEW_STATUS_STATE) {
                if (nextStatusStateMillis - millisNow <= MILLIS_RESOLUTION) { // time to show update
                    // Online and offline are always shown; busy and error only during a user
                    // request or with background status on.
                    final boolean showConnectionStatus = nextStatusState == STATE_ONLINE || nextStatusState == STATE_OFFLINE;

                    if (userRequestInProgress || showBackgroundStatus || showConnectionStatus) {
                        setStatusState(nextStatusState);
                        nextStatusStateMillis = millisNow + STATE_UPDATE_MILLIS; // wait this long till next update
                    }
                    // After the linger time the state falls back to online or offline from
                    // connectedStatus, so an error state stays until that time passes.
                    nextStatusStateClearMillis = millisNow + STATE_LINGER_MILLIS;
                    nextStatusState = EMPTY_NEW_STATUS_STATE;
                }
            } else {
                // see if we can clear the status state now and no longer need to clear it in the future
                if (nextStatusStateClearMillis - millisNow < MILLIS_RESOLUTION) {
                    setStatusState((connectedStatus) ? STATE_ONLINE : STATE_OFFLINE);
                    nextStatusStateClearMillis = Long.MAX_VALUE; // don't clear again
                }
            }

            // Progress has no throttle: each pending value is applied on the next pass.
            if (nextStatusProgress != EMPTY_NEW_STATUS_PROGRESS) {
                if (userRequestInProgress || showBackgroundStatus) {
                    setStatusProgress(nextStatusProgress);
                } else {
                    setStatusProgress(0);
                }
                nextStatusProgress = EMPTY_NEW_STATUS_PROGRESS;
            }

            // The sleep is the smallest time until any pending update or clear deadline, capped at
            // one second.
            long sleepTimeMillis = DEFAULT_SLEEP_TIME;
            if (nextStatusText != EMPTY_NEW_STATUS_TEXT)
                sleepTimeMillis = Math.min(sleepTimeMillis, nextStatusTextMillis - millisNow);
            if (nextStatusState != EMPTY_NEW_STATUS_STATE)
                sleepTimeMillis = Math.min(sleepTimeMillis, nextStatusStateMillis - millisNow);
            sleepTimeMillis = Math.min(Math.min(sleepTimeMillis, nextStatusTextClearMillis - millisNow), nextStatusStateClearMillis - millisNow);
            // A negative result means a deadline has already passed or the clock moved backwards;
            // the default sleep keeps the loop from spinning.
            if (sleepTimeMillis < 0)
                sleepTimeMillis = DEFAULT_SLEEP_TIME; // set back to default so we don't go so fast due to bad clock

            try {
                // Sleeps of 50 ms or less are skipped, and the loop runs again at once.
                if (sleepTimeMillis > MILLIS_RESOLUTION)
                    wait(sleepTimeMillis);
            } catch (ThreadDeath te) {
                throw te;
            } catch (Throwable t) {
                // Do not let the thread die, eat the throwable!
            }
        }
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public int getStatusProgress() {
        return statusProgress;
    }

    /**
     * These setters fire from the background thread, not the Swing event thread, so listeners that
     * touch components must hand off themselves.
     */
    public void setStatusProgress(int statusProgress) {
        int oldValue = this.statusProgress;
        this.statusProgress = statusProgress;
        firePropertyChange(PROPERTYNAME_STATUS_PROGRESS, oldValue, this.statusProgress);
    }

    public int getStatusState() {
        return statusState;
    }

    public void setStatusState(int statusState) {
        int oldValue = this.statusState;
        this.statusState = statusState;
        firePropertyChange(PROPERTYNAME_STATUS_STATE, oldValue, this.statusState);
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        // Null becomes an empty string so listeners and getStatusText never see null.
        if (statusText == null) // safety
            statusText = "";

        String oldValue = this.statusText;
        this.statusText = statusText;
        firePropertyChange(PROPERTYNAME_STATUS_TEXT, oldValue, this.statusText);
    }

    // This only here so we ensure that we are always rebinded to any new devicemanagers whenever property change
    static class PropertyChangeListenerAdapter implements PropertyChangeListener {
        DeviceListener listener;

        PropertyChangeListenerAdapter(DeviceListener listener) {
            this.listener = listener;
        }

        /**
         * Either value may be null when no device manager is assigned, so each side is checked on
         * its own.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            DeviceManager deviceManager;

            deviceManager = (DeviceManager) evt.getOldValue();
            if (deviceManager != null)
                deviceManager.removeDeviceListener(listener);
            deviceManager = (DeviceManager) evt.getNewValue();
            if (deviceManager != null)
                deviceManager.addDeviceListener(listener);
        }
    }
}
