package com.daldeno.ecmlink.device;

/**
 * This interface is used to receive notifications used by the
 * {@link DeviceManager} class.
 *
 */
public interface DeviceListener {
    /**
     * These strings must match the interface method names exactly, since listeners are notified by
     * firing a method by its name through the listener adapter.
     */
    public static final String METHODNAME_USER_REQUEST_START = "userRequestStart";
    public static final String METHODNAME_USER_REQUEST_END = "userRequestEnd";
    public static final String METHODNAME_CONNECT_ATTEMPT_START = "connectAttemptStart";
    public static final String METHODNAME_CONNECT_PROGRESS = "connectProgress";
    public static final String METHODNAME_CONNECT_STATUS = "connectStatus";
    public static final String METHODNAME_CONNECT_ATTEMPT_END = "connectAttemptEnd";
    public static final String METHODNAME_COMMAND_SEND_START = "commandSendStart";
    public static final String METHODNAME_COMMAND_SEND_END_ERROR = "commandSendEndError";
    public static final String METHODNAME_COMMAND_SEND_END = "commandSendEnd";
    /**
     * Renaming a method in this interface without changing its matching constant here breaks
     * notification for that event.
     */
    public static final String METHODNAME_STATUS_TEXT_UPDATE = "statusTextUpdate";

    /**
     * Request to do a task has started. This generally means it's been pushed
     * onto a queue.
     */
    public void userRequestStart();

    /**
     * The task are executed from a user request has completed.
     */
    public void userRequestEnd();

    /**
     * The device manager is starting an activity to try to connect to something.
     * This call it to inform the device interface of the start.
     */
    public void connectAttemptStart();

    /**
     * Progress of a connection attempt.
     * 
     * @param percentComplete
     *            Value in range 0 - 100 indicating how close the connection is
     *            to being complete.
     */
    public void connectProgress(int percentComplete);

    /**
     * Used to indicate the connection status has either gone valid, or gone
     * invalid.
     * 
     * @param status
     *            True if the connection is good.
     */
    public void connectStatus(boolean status);

    /**
     * The device manager has finished with the current connect attempt
     * sequence. This is different from a connect status of true since a device
     * manager may try multiple methods to connect, so while it's trying the
     * connectStatus calls might be false, but at some point they'll be true.
     * 
     */
    public void connectAttemptEnd();

    /**
     * The device manager has started sending a command to the device and
     * listeners may want to turn on display indicators of this fact.
     */
    public void commandSendStart();

    /**
     * There was an uncecoverable error trying to send a command to the device.
     * It hit a time-out or other error so all the retries were used up.
     */
    public void commandSendEndError();

    /**
     * The device manager has finished sending a command and listeners may want
     * to turn off display indicators of this fact.
     */
    public void commandSendEnd();

    /**
     * The connected device has a new status update (or is now disconnected).
     * 
     * @param statusFormatted
     *            The status suitable for displaying in the status report region
     *            of the summary view; not null but string length may be zero.
     */
    public void statusTextUpdate(String statusFormatted);
}
