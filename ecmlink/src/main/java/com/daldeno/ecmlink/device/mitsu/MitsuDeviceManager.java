package com.daldeno.ecmlink.device.mitsu;

import com.daldeno.ecmlink.device.DeviceCommand;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.DevicePort;
import com.daldeno.ecmlink.device.DevicePortFailedException;
import com.daldeno.ecmlink.device.data.AliasAssignment;
import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.data.DatasetManager;
import com.daldeno.ecmlink.device.data.DeviceDatastreamInterface;
import com.daldeno.ecmlink.device.data.Location;
import com.daldeno.ecmlink.device.data.LocationTOC;
import com.daldeno.ecmlink.device.data.LocationTOCEntry;
import com.daldeno.ecmlink.device.exception.DeviceInterruptedException;
import com.daldeno.ecmlink.device.exception.DeviceTimeoutException;
import com.daldeno.ecmlink.util.BasicStrings;
import com.daldeno.ecmlink.util.XFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

 /**
  * Device manager for Mitsubishi ECUs; the connected device ID packs the connect-try family in the
  * top byte, the definition ID in bits 16-23 and two config bytes in the low 16 bits.
  */
 public class MitsuDeviceManager extends DeviceManager {

	static final Logger logger = Logger.getLogger(MitsuDeviceManager.class.getName());
	
	// Cache these for optimized code
	private static final boolean loggingFinest	= logger.isLoggable(Level.FINEST);
	private static final boolean loggingFiner	= logger.isLoggable(Level.FINER);
	private static final boolean loggingFine	= logger.isLoggable(Level.FINE);
	
	// Property constants
	public static final String	PROPERTYNAME_BIT_RATE = "BitRate";
	public static final String	PROPERTYNAME_DIAG_SLEEP_TIME_MILLIS = "diagSleepTimeMillis";
	public static final String	PROPERTYNAME_BYTE_DELAY_MILLIS = "byteDelayMillis";
	public static final String	PROPERTYNAME_CMD_TIMEOUT_MILLIS = "cmdTimeoutMillis";
	public static final String	PROPERTYNAME_TOC_LIST = "tocList";
	public static final String	PROPERTYNAME_CONNECT_TRY_DEVID = "connectTryDevId";
	// Default property values
	private static final int	DEFAULT_BIT_RATE = 1952;
	private static final long	DEFAULT_DIAG_SLEEP_TIME_MILLIS = 100;
	private static final long	DEFAULT_BYTE_DELAY_MILLIS = 0;
	private static final long	DEFAULT_CMD_TIMEOUT_MILLIS = 250;
	private static final String	DEFAULT_TOC_LIST = "RawFrO2Volts,RPM32,DegreesBTDC,RawKnock,RawThrotPos,SmallMAFFreq";
	private static final int	DEFAULT_CONNECT_TRY_DEVID = 0x7E000000;
	
	private int		bitRate;
	private long	diagSleepTimeMillis;
	private long	byteDelayMillis;
	private long	cmdTimeoutMillis;
	private String	tocList;
	private int		connectTryDevId;

	private static final long RETRY_DELAY_MILLIS = 250;
	
	final Object		currentCommandMutex = new Object();
	MitsuCommand	currentCommand = 
						null;
	
	private static final long MINIMUM_POLL_INTERVAL_MILLIS = 2000;
	private long lastResponseCommandMillis = 0;

	private MitsuDataAdapter	dataAdapter;
	
	private int connectedDeviceId;
	private LocationTOC locationTOC;
	
	private MitsuStreamThread		streamThread;
	private Object					streamThreadMutex = new Object();
	
	private boolean	installed = 
			false;
	
	public MitsuDeviceManager() {
	}

	//--------------------------------------------------------------------------
	// Abstract superclass implementation
	//--------------------------------------------------------------------------
	public void setConnected(boolean state)
			throws IOException, DeviceException {
		// Calls from the transmit thread return immediately; connecting from there would send a
		// command through the same thread that is meant to process it.
		if (isInTxThread()) {
			// Ignore calls - Nothing we can do anyway...
			return;
		}

		if (!state && isConnected()) {
			try {
				// Shutdown streaming
				DatasetManager.getInstance().setStreaming(false);
			} finally {
				device_closeConnection();
			}
		} else if (state && !isConnected()) {
			// Just send a placeholder command to get it connected
			local_sendCommand(new MitsuPre95Command(-1));
		}
	}

	public int getConnectedDefinitionID()
			throws IOException, DeviceException {
		// Bits 16-23 hold the definition ID, e.g. 0x7E98ABCD gives 0x98.
		return (getConnectedDeviceId() & 0x00ff0000) >> 16;
	}
	
	/**
	 * Returns -1 when disconnected instead of triggering a connect the way
	 * getConnectedDefinitionID does.
	 */
	public int getSafeDefinitionID() {
		if (!isConnected()) {
			return -1;
		}
		return (connectedDeviceId & 0x00ff0000) >> 16;
	}
	
	public int getConnectedConfigID()
			throws IOException, DeviceException {
		// The two config bytes, e.g. 0x7E98ABCD gives 0xABCD.
		return getConnectedDeviceId() & 0x0000ffff;
	}
	
	public void setStreaming(boolean state)
			throws IOException, DeviceException {
		if (state) {
			setConnected(true);

			// Close the comm-based latches
			getCurrentPort().setRTS(true);
			
			// The mutex ensures only one stream thread runs; repeated calls while one is running
			// do nothing.
			synchronized (streamThreadMutex) {
				if (streamThread == null) {
					// Startup up mitsu data streaming
					streamThread = new MitsuStreamThread(getConnectedLocationTOC(), this);
					streamThread.start();
					sendNewStatusText("Stream data started");
				}
			}
		} else {
			tearDownStream();
		}
	}

	// These LocationTOC functions are generic
	
	public LocationTOC getConnectedLocationTOC()
			throws IOException, DeviceException {
		setConnected(true);
		return locationTOC;
	}
	
	public void setConnectedLocationTOC(LocationTOC newLocationTOC)
			throws IOException, DeviceException {
		setConnected(true);
		logger.fine("Attempting to store new TOC data");
		
		LocationTOC oldLocationTOC = getConnectedLocationTOC();
		
		// Make a copy of the old TOC entries for later...
		List oldTOCEntries = new ArrayList(oldLocationTOC.getTOCEntries());

		// Short-circuit if no changes from current list.
		if (newLocationTOC.getTOCEntries().equals(oldTOCEntries)) {
			// No changes - Get out.
			logger.fine("No changes to TOC.  Ignoring update.");
			return;
		}
		
		List newTOCEntries = newLocationTOC.getTOCEntries();
		
		// Save the location names into a comma-delimited string, and assign to the
		//  property-bound innards of this object
		StringBuffer newTOC = new StringBuffer();
		// Stores the real assigned names, never the aliases, so the list can be resolved again
		// with the device's alias assignments at the next connect.
		for (Iterator i = newTOCEntries.iterator(); i.hasNext();) {
			LocationTOCEntry tocEntry = (LocationTOCEntry)i.next();
			newTOC.append(tocEntry.getRealLocation().getAssignedName());
			if (i.hasNext()) {
				newTOC.append(',');
			}
		}
		setTocList(newTOC.toString());

		// Now, shove the new TOC into the Collection we are wrapping...
		oldLocationTOC.setTOCEntries(newTOCEntries);

	}
	
	public int readData(int address, boolean twoBytes)
			throws IOException, DeviceException {
		setConnected(true);
		
		if (loggingFinest) {
			logger.finest("address = 0x" + XFormatter.toHex2(address) + " (" + address + "), twoByte = " + twoBytes);
		}
		
		MitsuCommand command = MitsuCommandMgr.createReadCommand(connectedDeviceId, address);
		command = local_sendCommand(command);
		
		int data = command.getResponseData();
		if (twoBytes) {
			command = MitsuCommandMgr.createReadCommand(connectedDeviceId, address + 1);
			command = local_sendCommand(command);
			
			// The two bytes are combined high byte first: 0x12 at address and 0x34 at address + 1
			// give 0x1234.
			data = data * 256 + command.getResponseData();
		}
		if (loggingFinest) {
			logger.finest("response = 0x" + XFormatter.toHex4(data) + " (" + data + ")");
		}
		return data;
	}
	
	MitsuCommand sendCommand(MitsuCommand command)
			throws DeviceException, IOException {
		setConnected(true);
		if (loggingFine) {
			logger.fine("requested to send command: " + command.toString());
		}
			
		command = local_sendCommand(command);
		if (loggingFine) {
			logger.fine("got response command: " + command.toString());
		}
		return command;
	}

	//--------------------------------------------------------------------------
	// ConnectThread callbacks
	//--------------------------------------------------------------------------
	protected Collection device_openConnection(DevicePort port)
			throws IOException, DeviceException {
		
		if (loggingFine) {
			logger.fine("Called for port " + port);
		}

		// Set the port's bit-rate.  But if it throws, we know the port doesn't really
		//  support that speed.
		try {
			if (loggingFine) {
				logger.fine("Setting bitrate to " + getBitRate());
			}
			// Any failure to set the rate, checked or not, is reported as
			// DevicePortFailedException.
			port.setBitRate(getBitRate());
		} catch (Exception ex) {
			// Fail the open if this happens
			throw new DevicePortFailedException("Port refused to accept required bitrate");
		}
		
		// Now, run through the identification steps: definition ID, then the
		//  two config bytes.
		MitsuCommand command;
		int deviceDefnId, configId1, configId2;
		
		command = MitsuCommandMgr.createDefinitionIdReadCommand(connectTryDevId);
		// Each identification read gets two tries; a failure throws out of the open, and
		// _device_sendCommand closes the current port.
		command.setTryCount(2);
		command = _device_sendCommand(command, port);
		deviceDefnId = command.getResponseData();
		if (loggingFine) {
			logger.fine("Got ID response [1 of 3]: 0x" + XFormatter.toHex2(deviceDefnId));
		}
		sendNewStatusText(port.getPortId() + ": Got device definition ID [1 of 3]");
		
		command = MitsuCommandMgr.createConfig1ReadCommand(connectTryDevId);
		command.setTryCount(2);
		command = _device_sendCommand(command, port);
		configId1 = command.getResponseData();
		if (loggingFine) {
			logger.fine("Got configByte1 response [2 of 3]: 0x" + XFormatter.toHex2(configId1));
		}
		sendNewStatusText(port.getPortId() + ": Got first config byte [2 of 3]");
		
		command = MitsuCommandMgr.createConfig2ReadCommand(connectTryDevId);
		command.setTryCount(2);
		command = _device_sendCommand(command, port);
		configId2 = command.getResponseData();
		if (loggingFine) {
			logger.fine("Got configByte2 response [3 of 3]: 0x" + XFormatter.toHex2(configId2));
		}
		sendNewStatusText(port.getPortId() + ": Got second config byte [3 of 3]");
		
		logger.fine("CONNECTED!");

		// We are connected, and can get data - update the device ident object...
		//  (To make an ID number that is consistent across this device type, we
		//   just OR the 3 bytes together into 1 big word.  To extract a specific
		//   part of the ID later we just have to use bitmasks to get it out of the
		//   total.
		connectedDeviceId = getConnectTryDevId();
		connectedDeviceId |= (deviceDefnId & 0xff) << 16;
		connectedDeviceId |= (configId1 & 0xff) << 8;
		connectedDeviceId |= (configId2 & 0xff);
		
		logger.info("Connected to device ID: 0x" + XFormatter.toHex8(connectedDeviceId));
		
		// Build the LocationTOC for the connected device.
		if (locationTOC == null || locationTOC.getDeviceId() != connectedDeviceId) {
			locationTOC = null; // Reset if device is changing!
		}
		if (locationTOC == null) {
			// First, parse the TOC-entry list that we get by default (or in the
			//  preferences we read it from) into usable chunks
			String[] realNames = BasicStrings.trimAll(tocList.split(","));
			
			// Now, get the path aliases for the connected device.
			List aliasAssignmentList = DataManager.getAliasAssignments(getConnectedDeviceId(), getConnectedSerialNum());
			
			// Loop thru listed real-names, and create a TOC-entry for each one
			List allTOCEntries = new ArrayList();
			for (int i = 0; i < realNames.length; i++) {
				// Names with no known location are left out instead of failing the connect.
				LocationTOCEntry newTOCEntry = createTOCEntry(aliasAssignmentList, realNames[i]);
				if (newTOCEntry != null) {
					allTOCEntries.add(newTOCEntry);
				}
			}
			locationTOC = new LocationTOC(connectedDeviceId, allTOCEntries);
		}
		
		// Always returns null; the connect result is carried in connectedDeviceId and locationTOC.
		return null;
	}
	
	public void updateDTCRecord()
			throws IOException, DeviceException {
		setConnected(true);

		
	}

	/**
	 * Creates a TOC entry from the raw real-location name.
	 * 
	 * <p>
	 * This code uses the passed-in aliasAssignementList to find the real-location in the
	 * assignment list and map it to an alias.  If an alias isn't found for the real-location,
	 * no alias will be used.
	 * </p>
	 */
	private LocationTOCEntry createTOCEntry(List aliasAssignmentList, String realLocationString)
			throws IOException, DeviceException {
		
		int deviceId = getConnectedDeviceId();
		
		// First thing, look up the location by its name
		Location realLocation = DataManager.getLocationByName(deviceId, realLocationString);
		Location aliasLocation = null;
		
		if (loggingFine) {
			logger.fine("Real TOC location: from='" + realLocationString + "' - to=" +
					(realLocation == null ? "null" : realLocation.getDisplayName()));
		}
		
		// Now, trace the location to its alias.
		// 
		// NOTE: Just because a location didn't show up in the aliasAssignmentList
		//  doesn't mean it is invalid.  Such locations don't have
		//  any alias, and they can be directly viewed and used.
		if (realLocation == null) {
			// An unknown name is logged and returns null so that the caller can drop it from the
			// TOC.
			logger.warning("Unknown location returned from device: deviceId = " + deviceId + ", assignedName = '" + realLocationString + "'");
			return null;
		}
		AliasAssignment aliasAssignment = DataManager.findAssignmentOfLocation(aliasAssignmentList, realLocation);
		if (aliasAssignment != null) {
			aliasLocation = new Location(realLocation, aliasAssignment.getFinalAlias());
			if (loggingFine) {
				logger.fine("    aliased as: " + aliasLocation.getDisplayName() + ", type " + aliasLocation.getDataType());
			}
		}
		
		// Create the LocationTOCEntry
		return new LocationTOCEntry(realLocation, aliasLocation, false);
	}

	protected void device_doOpenTask(Object opaqueTask)
			throws IOException, DeviceException {
	}

	protected void device_closeConnection() {
		if (loggingFiner) {
			logger.finer("Called");
		}
		
		// Close the port object, which will shut down its receive thread
		setCurrentPort(null);

		// Destroy any active things that can't live after the comm closes...
		tearDownStream();
		
		// Resetting to 0 makes the next 97-up command send the MUT override again.
		lastResponseCommandMillis = 0;
	}

	private void tearDownStream() {
		MitsuStreamThread localRef;
		
		synchronized (streamThreadMutex) {
			localRef = streamThread;
			streamThread = null;
		}
		// Only the caller that took the reference stops the thread, so concurrent teardowns stop
		// it once.
		if (localRef != null) {
			localRef.requestStop();
			sendNewStatusText("Stream data stopped");
			try {
				DevicePort port = getCurrentPort();
				if (port != null) {
					port.setRTS(false);
				}
			} catch (IOException ex) {
				logger.log(Level.INFO, "Got exception while trying to setRTS off", ex);
			}
		}
	}

	protected boolean device_isConnected() {
		return getCurrentPort() != null;
	}
	
	MitsuCommand local_sendCommand(MitsuCommand command)
			throws IOException, DeviceException {
		MitsuCommand c;
		// Commands issued on the transmit thread go straight to the device; others are queued
		// through the manager to avoid a deadlock.
		if (isInTxThread()) {
			c = (MitsuCommand)device_sendCommand(command);
		} else {
			c = (MitsuCommand)manager_sendCommand(command);
		}
		return c;
	}
	
	//--------------------------------------------------------------------------
	// ComThread callbacks
	//--------------------------------------------------------------------------
	protected Object device_sendCommand(DeviceCommand opaqueCommand)
			throws IOException, DeviceException {
		MitsuCommand command = (MitsuCommand)opaqueCommand;

		if (command.getCmdId() == -1) {
			// Do nothing (Used to help fill out the connect function)
			return command; 
		}
		
		// Send it to the guts...
		return _device_sendCommand(command, getCurrentPort());
	}
	
	private MitsuCommand _device_sendCommand(MitsuCommand command, DevicePort commPort)
			throws IOException, DeviceException {
		if (commPort == null || !commPort.isOpen()) {
			throw new IOException("Port closed before sendCommand");
		}

		MitsuCommand c;
		boolean completed =
			false;

		deviceListeners.fire("commandSendStart");
		
		try {
			c = __device_sendCommand(command, commPort);
			// completed must be set before anything else can throw, otherwise the finally block
			// would close a working port.
			completed = true; // So we don't shutdown the comm when it is OK
			deviceListeners.fire("commandSendEnd");
		} catch (DeviceException ex) {
			if (loggingFinest) {
				logger.finest("Got exception: " + ex);
				logger.finest("CLOSING PORT");
			}
			throw ex;
		} catch (IOException ex) {
			if (loggingFinest) {
				logger.finest("Got exception: " + ex);
				logger.finest("CLOSING PORT");
			}
			throw ex;
		} finally {
			// completed is false for any throwable, including unchecked ones, so the port is
			// always closed when the send does not finish normally.
			if (!completed) {
				// Something bad happened
				deviceListeners.fire("commandSendEndError");
				
				// Make things speedy in this case by closing the comm.
				//  This code isn't fancy, as doing this should make the comm-port throw
				//  a read exception, making its comm-thread exit and
				//  change the status to indicate it isn't connected.
				setCurrentPort(null);
			}
		}
		
		return c;
	}

	private MitsuCommand __device_sendCommand(MitsuCommand command, DevicePort commPort)
			throws IOException, DeviceException {
		int retriesLeft;
		
		// Pre-95 devices need RTS raised while sending, unless streaming
		boolean doRTSChanges = 
				!DatasetManager.getInstance().isStreaming() && MitsuDeviceMap.isPre95DeviceId(connectTryDevId);
		if (doRTSChanges) {
			if (!commPort.supportsRTS()) {
				throw new IOException("'" + commPort.getPortId() + "' does not support required RTS signaling");
			}
			commPort.setRTS(true);
			// The diagnostic sleep gives the device time after RTS is raised before the request is
			// written; an interrupt is ignored and sending continues.
			try { Thread.sleep(diagSleepTimeMillis); } catch (Exception ex) {
				// Do nothing
			}
		}
		
		long interByteDelayMillis = this.byteDelayMillis;
		int rawRequestBytes[];
		long cmdToutMs;
		
		cmdToutMs = command.getTimeoutMillis();
		if (cmdToutMs == -1) {
			cmdToutMs = this.cmdTimeoutMillis;
		}
		rawRequestBytes = command.getRawRequestBytes();
		
		retriesLeft = command.getTryCount();
		
		try {
			// Have a couple tries available...
			while (retriesLeft > 0) {
				// This code is to activate the "MUT override" bit in the ECU.  If
				// there are too many millis between a command response and the next
				// command request, it locks the ECU bus listeners out of its port...
				long millisSinceLastResponse = System.currentTimeMillis() - lastResponseCommandMillis;
				// After more than 4.5 s without a usable response, a 97-up device must be sent the
				// MUT override sequence before the next request; lastResponseCommandMillis is 0
				// after close, so the first command always triggers it.
				if (millisSinceLastResponse > 4500 && 
						MitsuDeviceMap.is97UpDeviceId(connectTryDevId)) {
					logger.fine("Need to trigger 97+ MUT mode");
					
					// If called out early, wait a little extra time, aka, if more than 4.5 secs have
					// passed, then need more than 5 sec or so, so wait at least a sec
					if (millisSinceLastResponse < 5750) {
						try {
							logger.fine("Waiting a little longer to ensure ECU is out of MUT override");
							Thread.sleep(5700 - millisSinceLastResponse);
						} catch (InterruptedException ex) {
							// Do nothing...
						}
					}
	
					logger.fine("Sending MUT override signal to ECU");
					commPort.setRTS(true);
					// A 1800 ms break with RTS raised is the override signal; the one-second sleep
					// after it gives the ECU time before the request bytes go out.
					commPort.sendBreak(1800);
					commPort.setRTS(false); // Going to sleep, so shut off RTS
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						// Do nothing...
					}
				}
				
				// Stale bytes from an earlier reply or from noise would otherwise be parsed as
				// this command's response.
				commPort.clearReadBuffer();
				
				// Wrap the next part in a synch-block, so the response
				//  notification can't be missed.
				synchronized (currentCommandMutex) {
					try {
						command.resetResponseState();
						currentCommand = command;
						
						// Now, write the bytes to the port
						writeBytes(commPort, rawRequestBytes, interByteDelayMillis);
						
						// Now, wait for the response to be received
						long startWaitMillis = System.currentTimeMillis();
						// Loops on spurious wakeups and on partial data; the remaining time is
						// recomputed each pass and waiting stops once 50 ms or less is left.
						while (!currentCommand.hasResponseData()) {
							long waitForResponseMillis =
									cmdToutMs - (System.currentTimeMillis() - startWaitMillis);
							if (waitForResponseMillis <= 50) {
								break;
							}
							currentCommandMutex.wait(waitForResponseMillis);
						}
					} finally {
						// Cleared even on exception so that later bytes from the reader are
						// dropped instead of being parsed into a finished command.
						currentCommand = null;
					}
				}
				
				// A command that allows no response ends the loop after the first attempt even
				// without data.
				if (command.hasResponseData() || command.isNoResponseOk()) {
					break;
				}

				// Didn't get a reply within the timeout period
				try {
					if (retriesLeft > 1) {
						logger.fine("Issuing retry of timed out command");
						Thread.sleep(RETRY_DELAY_MILLIS);
					} else {
						logger.fine("Command timed out, no more retries allowed");
					}
				} catch (InterruptedException ex) {
					// Do nothing...
					//
					// Continue, and cause the retry code to run...
				}
				
				// An interrupt during the retry sleep is swallowed, so the retry still runs; an
				// interrupt during the response wait ends all retries with
				// DeviceInterruptedException.
				retriesLeft--;
			}
		} catch (InterruptedException ex) {
			throw new DeviceInterruptedException("Interrupted while waiting for reply");
		} finally {
			// RTS is dropped on every exit path, including timeout and interrupt, when it was
			// raised for a pre-95 send.
			if (doRTSChanges) {
				commPort.setRTS(false);
			}
		}
		
		if (!command.hasResponseData() &&
				!command.isNoResponseOk()) {
			throw new DeviceTimeoutException("No response received!");
		}
		
		// The caller gets a copy, so the command object can be reset and reused by a later send
		// without changing the returned response.
		MitsuCommand newCommand = command.createCopy();
		
		return newCommand;
	}
	
	private void writeBytes(DevicePort commPort, int[] rawRequestBytes, long interByteDelayMillis)
			throws IOException, DeviceException {
		int i = 0;
		while (i < rawRequestBytes.length) {
			int val = rawRequestBytes[i];
			// Only the low 8 bits of each value are kept when there is an inter-byte delay.
			val &= 0xff;
			
			try {
				if (interByteDelayMillis > 0) {
					Thread.sleep(interByteDelayMillis);
				}
			} catch (InterruptedException ex) {
				// Ignore the exception, and keep trucking...
			}

			// With no delay the whole array is written once; i is moved past the end so the loop
			// ends after one pass.
			if (interByteDelayMillis > 0) {
				if (loggingFinest) {
					logOutput(val);
				}
				commPort.putBytes(new int[] { val }, 0, 1);
			} else {
				if (loggingFinest) {
					for (int k = 0; k < rawRequestBytes.length; k++) {
						logOutput(rawRequestBytes[k]);
					}
				}
				commPort.putBytes(rawRequestBytes, 0, rawRequestBytes.length);
				i += rawRequestBytes.length; // All bytes written; this ends the loop
			}
			
			i++;
		}
	}

	protected void logOutput(int theByte) {
		StringBuffer line = new StringBuffer();
		line.append("Output: 0x");
		line.append(XFormatter.toHex2(theByte));
		line.append(" (");
		line.append(Integer.toString(theByte));
		line.append(")");

		logger.finest(line.toString());
	}

	//--------------------------------------------------------------------------
	// Reader callbacks
	//--------------------------------------------------------------------------
	protected void device_parseAndDispatchRxData(int[] rxData, int rxDataLen) {
		synchronized (currentCommandMutex) {
			// currentCommand is null except during a send, so bytes that arrive between commands
			// are discarded.
			if (currentCommand == null) {
				// Do nothing if we aren't actively waiting for input.
				//  Note: This is to protect against the case where the
				//   current connected package settings don't produce a close
				//   enough baud rate set for both sides and we end up
				//   receiving lots of extra bytes for a long time.  That
				//   shouldn't cause lots of error logging, just to protect
				//   against other problems.
				return;
			}
			currentCommand.parseIncomingData(rxData, rxDataLen);
			if (currentCommand.hasResponseData()) {
				currentCommandMutex.notifyAll();
				
				// Note a "completed" response that was usable...
				lastResponseCommandMillis = System.currentTimeMillis();
			}
		}
	}

	//--------------------------------------------------------------------------
	// TimerThread callback
	//--------------------------------------------------------------------------
	protected void device_poll() {
		if (loggingFinest) {
			logger.finest("Called");
		}

		// Don't poll if a response came in recently
		if ((System.currentTimeMillis() - lastResponseCommandMillis) < MINIMUM_POLL_INTERVAL_MILLIS) {
			return;
		}
		
		if (!device_isConnected()) {
			return;
		}

		if (DatasetManager.getInstance().isStreaming()) {
			// In middle of streaming; don't poll.
			return;
		}
		
		try {
			local_sendCommand(MitsuCommandMgr.createDefinitionIdReadCommand(connectTryDevId));
			if (loggingFinest) {
				logger.finest("Poll completed OK");
			}
		} catch (ThreadDeath ex) {
			throw ex; // Force the thread to exit
		} catch (Exception ex) {
			// Don't rethrow...
			if (loggingFinest) {
				logger.finest("Got exception: " + ex);
			}
		}
	}

	protected DeviceDatastreamInterface device_createDatastreamInterface() {
		return new MitsuDeviceDatastream(this);
	}

	protected int device_getConnectedDeviceId()
			throws IOException, DeviceException {
		setConnected(true);
		return connectedDeviceId;
	}
	
	protected int device_getConnectedSerialNum()
			throws IOException, DeviceException {
		setConnected(true);
		
		// Mitsu doesn't have a serial-number, as far as I can tell
		return 1;
	}

	protected int device_getConnectedFirmwareId()
			throws IOException, DeviceException {
		setConnected(true);
		
		// Mitsu doesn't have a firmware ID, as far as I can tell
		return -1;
	}

	protected String device_getDeviceDisplayName(int deviceId) {
		// Shows only the low 16 config bits, e.g. 0x7E98ABCD becomes MUTII-ABCD.
		return "MUTII-" + XFormatter.toHex4(deviceId & 0x0000ffff);
	}
	
	// ------------------------------------------------------------------------
	// Preference-using functions
	// ------------------------------------------------------------------------

	protected String device_getPreferencesId() {
		return "MitsuDevice";
	}

	protected boolean device_supportsDeviceId(int deviceId) {
		return isSupportedDeviceId(deviceId);
	}

	public static boolean isSupportedDeviceId(int deviceId) {
		int basicDeviceId = deviceId & 0xff000000;
		// Supported families are the pre-95 (0x7F) and 97-up (0x7E) top bytes; the lower bytes are
		// ignored.
		return (basicDeviceId == 0x7F000000 ||
				basicDeviceId == 0x7E000000);
	}

	public void manager_install() {
		// Add dataAdapter to list of available adapters
		if (!installed) {
			dataAdapter = new MitsuDataAdapter(this);
			DataManager.addKnownDataAdapter(dataAdapter);
	
			installed = true;
		}
	}
	
	// ------------------------------------------------------------------------
	// Property Accessors
	// ------------------------------------------------------------------------
	public int getBitRate() {
		return bitRate;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public long getDiagSleepTimeMillis() {
		return diagSleepTimeMillis;
	}

	public void setDiagSleepTimeMillis(long diagSleepTimeMillis) {
		long oldValue = this.diagSleepTimeMillis;
		this.diagSleepTimeMillis = diagSleepTimeMillis;
		firePropertyChange(PROPERTYNAME_DIAG_SLEEP_TIME_MILLIS, oldValue, diagSleepTimeMillis);
	}

	public long getByteDelayMillis() {
		return byteDelayMillis;
	}

	public void setByteDelayMillis(long byteDelayMillis) {
		long oldValue = this.byteDelayMillis;
		this.byteDelayMillis = byteDelayMillis;
		firePropertyChange(PROPERTYNAME_BYTE_DELAY_MILLIS, oldValue, byteDelayMillis);
	}

	public long getCmdTimeoutMillis() {
		return cmdTimeoutMillis;
	}

	public void setCmdTimeoutMillis(long cmdTimeoutMillis) {
		long oldValue = this.cmdTimeoutMillis;
		this.cmdTimeoutMillis = cmdTimeoutMillis;
		firePropertyChange(PROPERTYNAME_CMD_TIMEOUT_MILLIS, oldValue, cmdTimeoutMillis);
	}
	
	public String getTocList() {
		return this.tocList;
	}
	
	public void setTocList(String tocList) {
		String oldValue = this.tocList;
		this.tocList = tocList;
		firePropertyChange(PROPERTYNAME_TOC_LIST, oldValue, tocList);
	}

	public int getConnectTryDevId() {
		return connectTryDevId;
	}
	
	public void setConnectTryDevId(int defId) {
		int oldValue = this.connectTryDevId;
		this.connectTryDevId = defId;
		firePropertyChange(PROPERTYNAME_CONNECT_TRY_DEVID, oldValue, defId);
	}
	
	// ------------------------------------------------------------------------
	// Preferences Management
	// ------------------------------------------------------------------------
	protected void device_restoreFrom(Preferences prefs) {
		// Store the members
		setBitRate(prefs.getInt(PROPERTYNAME_BIT_RATE, DEFAULT_BIT_RATE));
		// Millisecond values are stored as int, so values above Integer.MAX_VALUE lose their upper
		// bits when saved.
		setDiagSleepTimeMillis(prefs.getInt(PROPERTYNAME_DIAG_SLEEP_TIME_MILLIS, (int)DEFAULT_DIAG_SLEEP_TIME_MILLIS));
		setByteDelayMillis(prefs.getInt(PROPERTYNAME_BYTE_DELAY_MILLIS, (int)DEFAULT_BYTE_DELAY_MILLIS));
		setCmdTimeoutMillis(prefs.getInt(PROPERTYNAME_CMD_TIMEOUT_MILLIS, (int)DEFAULT_CMD_TIMEOUT_MILLIS));
		setTocList(prefs.get(PROPERTYNAME_TOC_LIST, DEFAULT_TOC_LIST));
		setConnectTryDevId(prefs.getInt(PROPERTYNAME_CONNECT_TRY_DEVID, DEFAULT_CONNECT_TRY_DEVID));
	}

	protected void device_storeIn(Preferences prefs) {
		prefs.putInt(PROPERTYNAME_BIT_RATE, getBitRate());
		prefs.putInt(PROPERTYNAME_DIAG_SLEEP_TIME_MILLIS, (int)getDiagSleepTimeMillis());
		prefs.putInt(PROPERTYNAME_BYTE_DELAY_MILLIS, (int)getByteDelayMillis());
		prefs.putInt(PROPERTYNAME_CMD_TIMEOUT_MILLIS, (int)getCmdTimeoutMillis());
		prefs.put(PROPERTYNAME_TOC_LIST, getTocList());
		prefs.putInt(PROPERTYNAME_CONNECT_TRY_DEVID, getConnectTryDevId());
	}
	
}
