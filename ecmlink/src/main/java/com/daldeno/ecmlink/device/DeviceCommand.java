package com.daldeno.ecmlink.device;

/**
 * Used to send a command to the connected device being managed. This is in the
 * form of instances of classes derived from this one.
 *
 */
public class DeviceCommand {
    /**
     * Default number of times to try sending a command.
     */
    public static final int DEFAULT_TRY_COUNT = 2;

    /**
     * Default autoconnect option setting.
     */
    public static final boolean DEFAULT_AUTOCONNECT = true;

    /**
     * Default timeout setting.
     */
    public static final long DEFAULT_TIMEOUT_MILLIS = -1;

    /**
     * The number of times to retry sending a command if the results time out.
     */
    private int tryCount = DEFAULT_TRY_COUNT;

    /**
     * True to allow autoconnect if connection is not available to send the
     * command and connection is valid.
     */
    private boolean autoConnect = DEFAULT_AUTOCONNECT;

    /**
     * Amount of time to wait for result of sending command in milliseconds.
     */
    private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;

    /**
     * A new command starts with two tries, autoconnect on and a timeout of -1, which leaves the
     * wait time to the device manager.
     */
    public DeviceCommand() {
    }

    /**
     * Get the number of times to retry sending this command if the connection
     * times out. The default value is 2.
     */
    public int getTryCount() {
        return tryCount;
    }

    /**
     * Set the number of times to retry sending this command if the connection
     * times out.
     * 
     * @param tryCount
     *            The number of times to try sending the command.
     */
    public void setTryCount(int tryCount) {
        // The value is stored without checks, so zero or a negative count is passed to whatever
        // reads it.
        this.tryCount = tryCount;
    }

    /**
     * Get the autoconnect option. This is true if a command received when the
     * device manager is disconnected so trigger a reconnect request.
     */
    public boolean getAutoConnect() {
        return autoConnect;
    }

    /**
     * Set the autoconnect option for the command.
     * 
     * @param autoConnect
     *            True to perform an autoconnect if the connection is marked
     *            disconnected when the command is received.
     */
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /**
     * Gets the amount of time in milliseconds to wait for results of a
     * connection request. The default is -1 which will tell the device manager
     * use whatever it thinks is an appropriate amount of time for the current
     * task.
     */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Sets the amount of time in milliseconds to wait for a response from a
     * command request. The default value is -1 which will tell the device
     * manager use whatever it feels is appropriate for the specific type of
     * connection being used.
     * 
     * @param timeoutMillis
     *            Milliseconds to wait for a command to setup and begin
     *            executing.
     */
    public void setTimeoutMillis(long timeoutMillis) {
        // Any negative value is stored as given; -1 is the value that asks the manager to choose
        // the timeout itself.
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The class name is included so subclasses that do not override this still show their
        // concrete command type in logs.
        StringBuffer buf = new StringBuffer();
        buf.append("DeviceCommand{");
        buf.append(this.getClass().getName());
        // The label reads retryCount but the value printed is tryCount, the total number of
        // attempts, not the number of extra retries.
        buf.append(",retryCount=");
        buf.append(tryCount);
        buf.append(",autoConnect=");
        buf.append(autoConnect);
        buf.append(",timeoutMillis=");
        buf.append(timeoutMillis);
        buf.append('}');
        return buf.toString();
    }
}
