package com.daldeno.ecmlink.device;

/**
 * Sent to inform the tx thread that online status should be checked. This will
 * cause a connection to be set up to the device if there isn't already one, or
 * the device will be polled if there is a connection.
 *
 */
class DeviceCommandOnlineRequest extends DeviceCommand {
}
