package com.daldeno.ecmlink.device;

import com.daldeno.ecmlink.device.exception.DeviceScanFailedException;
import com.daldeno.ecmlink.device.exception.DeviceUnexpectedException;
import com.daldeno.ecmlink.util.GenericListenerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single worker thread that serializes all traffic to the device: it drains queued commands in
 * FIFO order, autoconnects on a timer or on demand, and polls the device when idle. Callers hand
 * work over through addUnsentCommandRec and block on the CommandRec monitor for the result.
 */
class DeviceManagerTxThread extends Thread {
	/**
	 * Hand-off record between a caller and the tx thread. The tx thread stores either a response
	 * or an exception here and then calls notifyAll on this record, so a waiter must check the
	 * outcome under the same monitor.
	 */
	static final class CommandRec {
		private Exception storedException;
		private DeviceCommand commandToSend;
		private Object responseObj;
		CommandRec(DeviceCommand cmd) {
			this.commandToSend = cmd;
		}
		private boolean isOnlineRequest() {
			boolean isOnline;
			isOnline = this.commandToSend != null && this.commandToSend instanceof DeviceCommandOnlineRequest;
			return isOnline;
		}
		private boolean isAutoConnect() {
			return this.commandToSend != null && this.commandToSend.getAutoConnect();
		}
		private synchronized DeviceCommand getCommandToSend() {
			return this.commandToSend;
		}
		private synchronized boolean hasException() {
			return (this.storedException != null);
		}
		/**
		 * Called on the caller's thread after waking. IOException and DeviceException pass through
		 * unchanged; any other stored exception is wrapped so the caller only ever sees the two
		 * declared checked types.
		 */
		synchronized void rethrowAnyExceptions() throws IOException, DeviceException {
			if (this.hasException()) {
				// rethrow the failure recorded by the tx thread on the caller's thread
				if (this.storedException instanceof IOException) {
					throw ((IOException) this.storedException);
				} else if (this.storedException instanceof DeviceException) {
					throw ((DeviceException) this.storedException);
				} else {
					throw new DeviceUnexpectedException(this.storedException);
				}
			}
		}
		private synchronized void setException(Exception ex) {
			this.storedException = ex;
		}
		private synchronized void setResponse(Object obj) {
			this.responseObj = obj;
		}
		synchronized Object getResponse() {
			return this.responseObj;
		}
	}
	
	private DeviceManager deviceManager;
	private DeviceManagerRxThread rxThread;
	private boolean backgroundDie = false;
	private ArrayList unsentCommandRecs = new ArrayList();
	private Logger logger;
	private GenericListenerAdapter deviceListeners;
	public static final String TX_THREAD_NAME = "TxThread";
	
	// Upper bound on how long the tx thread waits in one go, so it can
	// still respond to a stop request in a reasonable time.
	private static final long MAX_SLEEP_MILLIS = 2500;
	
	DeviceManagerTxThread(DeviceManager dm, DeviceManagerRxThread rxThread) {
		this.setName(TX_THREAD_NAME);
		this.deviceManager = dm;
		this.deviceListeners = dm.deviceListeners;
		this.rxThread = rxThread;
		this.logger = Logger.getLogger(dm.getClass().getName() + ".TxThread");
	}
	
	/**
	 * Sets the flag under the thread's monitor so that run() sees it either before entering wait
	 * or on waking from it.
	 */
	synchronized void requestStop() {
		this.backgroundDie = true;
		this.interrupt();  // interrupt this thread if it's currently sleeping
		this.notifyAll();  // notify the tx thread if it's wait()ing on an empty command queue
	}

	public void run() {
		logger.fine("TxThread started up");
		
		// Loop invariant: at most one command is taken off the queue per pass, and only while
		// holding this thread's monitor.
		CommandRec cmdRecToSend = null;
		boolean shouldContinue = false;
		
		// Starting both timers at the current time delays the first timed autoconnect by a full
		// interval (3000 ms) and the first poll by a full poll interval.
		long lastAutoConnectMillis = System.currentTimeMillis();
		// lastPollMillis is used to determine when it's time to poll the device online state
		long lastPollMillis = lastAutoConnectMillis;
		
		while (true) {
			cmdRecToSend = null;
			synchronized (this) {
				// The wait releases the monitor, so addUnsentCommandRec can enqueue and notify
				// while the tx thread is idle. The queue and the flag are checked again after
				// waking because the wait may time out or wake spuriously.
				if (this.unsentCommandRecs.size() == 0 && !backgroundDie) {
					// If we have an autoconnect timeout or poll timeout coming up, make sure we sleep
					// for a period less than that to give the tx thread an opportunity to wakeup and
					// do the autoconnect and/or device polling.
					waitForSomethingToDo(lastAutoConnectMillis, lastPollMillis);
				}
				if (backgroundDie) {
					logger.fine("DeviceManager " + deviceManager.device_getPreferencesId() + " shutting down by request");
					break;
				}
				logger.finest("Woke up");
				if (this.unsentCommandRecs.size() != 0) {
					// FIFO order: the oldest queued command is always sent first.
					cmdRecToSend = (CommandRec) this.unsentCommandRecs.remove(0);
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Got command to send: " + cmdRecToSend.getCommandToSend());
					}
				}
			}
			
			// at this point, cmdRecToSend is the next queued command or null
			long currentTimeMillis = System.currentTimeMillis();
			boolean hasCommandToSend = (cmdRecToSend != null);
			boolean shouldForceAutoConnect = hasCommandToSend ? cmdRecToSend.isAutoConnect() : false;
			
			// only autoconnect on the timer if the autoconnect interval has passed and it's enabled
			boolean doAutoConnect = false;
			// The autoconnect flag is only consulted once the interval has elapsed. A command that
			// asks for autoconnect bypasses this timer through shouldForceAutoConnect.
			if ((currentTimeMillis - lastAutoConnectMillis) >= this.getAutoConnectIntervalMillis()) {
				doAutoConnect = deviceManager.getDoAutoConnect();
			}
			
			// give the poll interval 50 msec latitude
			boolean doPoll = false;
			// Example: at 20 polls per minute the interval is 3000 ms, so a poll is due once 2950
			// ms have passed. The 50 ms allowance covers a wait that returns slightly early. If
			// polling is disabled the interval is Long.MAX_VALUE and is never reached.
			if ((currentTimeMillis - lastPollMillis) >= (this.getPollIntervalMillis() - 50)) {
				doPoll = deviceManager.getDoPoll();
			}
			
			shouldContinue = deviceManager.device_isConnected();

			boolean didWork = false;
			if (!shouldContinue) {
				// We're not connected.  Should we try to autoconnect?
				if (shouldForceAutoConnect || doAutoConnect) {
					didWork = true;
					tryToConnect(cmdRecToSend);
					shouldContinue = deviceManager.device_isConnected();
					logger.finest("tryToConnect returned, shouldContinue = " + shouldContinue);
					lastAutoConnectMillis = System.currentTimeMillis();
				} else if (hasCommandToSend) {
					this.failUnsentCommand(cmdRecToSend, new IOException("Not connected"));
				}
			} else {
				// keep the timeout recent while we're connected
				lastAutoConnectMillis = System.currentTimeMillis();
			}

			if (shouldContinue) {
				// An online request is completed by the connect attempt alone and is never sent.
				// When connected, such a record is dropped without being notified here.
				if (hasCommandToSend && !cmdRecToSend.isOnlineRequest()) {
					didWork = true;
					if (tryToSend(cmdRecToSend)) {
						// keep the timeout recent because it's after a recent autoconnect
						lastAutoConnectMillis = System.currentTimeMillis();
					}
				} else if (doPoll) {
					// do a device poll because the timeout is due
					didWork = true;
					deviceManager.device_poll();
				}
			}
			
			// Any connect attempt, send or poll resets the poll timer, so polls happen only after
			// an idle interval.
			if (didWork) {
				// reset the poll counter so we don't try to a poll for a while
				lastPollMillis = System.currentTimeMillis();
			}
		}
		// Runs only after a stop request, on this thread, so the connection is never closed while
		// a send is in progress.
		deviceManager.device_closeConnection();
	}
	
	/**
	 * Must be called while holding this thread's monitor, because Object.wait requires it. Both
	 * timers use Long.MAX_VALUE when disabled, and the cap then gives a 2500 ms wait.
	 */
	private void waitForSomethingToDo(long lastAutoConnectMillis, long lastPollMillis) {
		// In this method, figure out when an auto connect or poll is required and
		// wait until that time, capped at MAX_SLEEP_MILLIS.  A queued command
		// wakes us up early.
		
		long now = System.currentTimeMillis();
		
		// figure out how long until our next auto connect
		long millisUntilNextAutoConnect = Math.max(0L, this.getAutoConnectIntervalMillis() - (now - lastAutoConnectMillis));
		
		if (!deviceManager.getDoAutoConnect()) {
			// ignore the autoconnect timer if autoconnect is disabled
			millisUntilNextAutoConnect = Long.MAX_VALUE;
		}
		
		// figure out how long until our next poll
		long millisUntilNextPoll = Math.max(0L, this.getPollIntervalMillis() - (now - lastPollMillis));
		
		if (!deviceManager.getDoPoll()) {
			// similar to above, ignore a poll condition if it's not enabled
			millisUntilNextPoll = Long.MAX_VALUE;
		}

		long desiredSleepMillis = Math.min(millisUntilNextAutoConnect, millisUntilNextPoll);
		desiredSleepMillis = Math.min(MAX_SLEEP_MILLIS, desiredSleepMillis);
		
		// now sleep the desired period, being interruptible on the way
		try {
			// Example: a due time of 0 ms waits 100 ms and one of 4000 ms waits 2500 ms. The 100
			// ms floor keeps an overdue timer from spinning the loop.
			if (desiredSleepMillis > 100) {
				logger.finest("DeviceManager sleep thread sleeping for " + desiredSleepMillis);
				this.wait(desiredSleepMillis);
			} else {
				// don't sleep less than 100 msec
				this.wait(100);
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (InterruptedException e) {
			logger.finest("DeviceManager sleep thread interrupted");
		}
	}
	
	/**
	 * Never throws a checked or runtime exception. Every failure is stored in cmdRec, if there is
	 * one, and connectAttemptEnd always fires after connectAttemptStart.
	 */
	private boolean tryToConnect(CommandRec cmdRec) {
		logger.fine("Attempting to connect to device");
		deviceManager.setCurrentPort(null);
		this.deviceListeners.fire("connectAttemptStart");
		try {
			bringUpConnection();
			logger.finest("bringUpConnection returned OK");
			return true;
		} catch (IOException ioe) {
			// if we've got a pending command, set it to return
			// an exception
			this.failUnsentCommand(cmdRec, ioe);
			return false;
		} catch (DeviceException de) {
			this.failUnsentCommand(cmdRec, de);
			return false;
		} catch (ThreadDeath th) {
			throw th;
		} catch (Exception e) {
			// need to catch everything so the attempt will ALWAYS exit
			this.failUnsentCommand(cmdRec, new DeviceUnexpectedException(e));
			return false;
		} finally {
			this.deviceListeners.fire("connectAttemptEnd");
		}
	}

	/**
	 * With scanning, tries each port once in a circle starting at the initial port. The first 20%
	 * of progress goes to port attempts and the remaining 80% goes to the open tasks.
	 */
	private void bringUpConnection() throws IOException, DeviceException {
		String initPortId = deviceManager.getInitialPortId();
		logger.fine("Attempting to connect using initial portId '" + initPortId + "'");
		
		List portIdList = null;
		int portIdIndex = 0;
		int stopIdIndex = 0;
		if (DevicePort.getPortTypeForId(initPortId) == DevicePort.TYPE_SOCKET) {
			logger.finer("Using a socket as our port");
			portIdList = new ArrayList();
			portIdList.add(initPortId);
			portIdIndex = 0;
			stopIdIndex = 0;
		} else {
			// we're using a serial port, so ask the SPM which ports to use
			logger.finer("Using a serial port, scanPorts=" + deviceManager.getDoPortScan());
			SerialPortManager spm = SerialPortManager.getInstance();
			portIdList = spm.getUsePortIdList(initPortId);
			// Scanning wraps around until the index returns here. If the initial id is missing,
			// indexOf gives -1 and get(-1) fails.
			portIdIndex = portIdList.indexOf(initPortId);
			stopIdIndex = portIdIndex;  // only used when scanning
		}
		
		// only one attempt if there's just one port or scanning is disabled
		boolean tryOnceOnly = portIdList.size() == 1 || !deviceManager.getDoPortScan();
		
		if (logger.isLoggable(Level.FINER)) {
			StringBuffer idList = new StringBuffer();
			for (Iterator iter = portIdList.iterator(); iter.hasNext(); ) {
				idList.append((String) iter.next());
				if (iter.hasNext()) {
					idList.append(",");
				}
			}
			logger.finer("portIdList: " + idList.toString());
			if (tryOnceOnly) {
				logger.finer("Trying only once, portIdIndex=" + portIdIndex);
			} else {
				logger.finer("Scanning with portIdIndex=" + portIdIndex + ", stopIdIndex=" + stopIdIndex);
			}
		}
		
		Collection openConnectionCommands = null;
		boolean needToScan = true;  // stays true until a port has connected
		DevicePort port = null;

		float startProgress = 0;
		// Example: a scan over 4 ports adds 5% per attempt, and a single attempt adds 20%.
		float progressIncrement = 20f/(tryOnceOnly ? 1 : portIdList.size());

		do {
			// startProgress will be rounded
			deviceListeners.fire("connectProgress", Math.round(startProgress));
			
			port = new DevicePort((String) portIdList.get(portIdIndex));
			logger.fine("Trying to connect on " + port);
			
			deviceManager.sendNewStatusText(port.getPortId() + ": Trying to connect");
			
			needToScan = true;
			boolean portFailure = true;
			
			try {
				// When trying only once, recordPortConnectFailure throws and needToScan stays
				// false. In scan mode a failure is recorded without throwing and the scan
				// continues.
				needToScan = !tryOnceOnly;
				portFailure = true;
				port.open();
				logger.fine("Port opened successfully");
				
				// Now remember this port
				deviceManager.setCurrentPort(port);

				openConnectionCommands = deviceManager.device_openConnection(port);
				logger.finest("device_openConnection returned OK");
							
				needToScan = false;
				portFailure = false;
			} catch (IOException ioe) {
				recordPortConnectFailure(tryOnceOnly, port, ioe);
			} catch (DeviceException de) {
				recordPortConnectFailure(tryOnceOnly, port, de);
			} catch (Exception e) {
				e.printStackTrace();
				recordPortConnectFailure(tryOnceOnly, port, e);
			} finally {
				if (portFailure) {
					// only remember the current port if we're really connected
					deviceManager.setCurrentPort(null);
				}
			}
			
			if (!portFailure) {
				// connected, stop scanning
				break;
			}

			startProgress += progressIncrement;
			portIdIndex++;
			portIdIndex = portIdIndex % portIdList.size();
			
		} while (!tryOnceOnly && stopIdIndex != portIdIndex);
		
		if (needToScan) {
			// every port in the scan failed
			throw new DeviceScanFailedException("Scan failed to find a working connection");
		}
		
		deviceManager.setConnectedPort(port);
		
		startProgress = 20f;
		if (openConnectionCommands != null && openConnectionCommands.size() > 0) {
			logger.finest("Sending additional openConnection commands");
			progressIncrement = 80f/openConnectionCommands.size();
			// if there's any open commands to send, then send them
			for (Iterator iter = openConnectionCommands.iterator(); iter.hasNext(); ) {
				Object commandObj = (Object) iter.next();
				deviceListeners.fire("connectProgress", Math.round(startProgress));
				try {
					String statusText = commandObj.toString();
					if (statusText == null || statusText.length() == 0) {
						statusText = "Connection complete";
					} else {
						statusText = "Reading " + statusText;
					}
					logger.fine(statusText);
					deviceListeners.fire("statusTextUpdate", port.getPortId() + ": " + statusText);
					deviceManager.device_doOpenTask(commandObj);
					startProgress += progressIncrement;
				} catch (IOException ioe) {
					// Passing true makes any failed open task close the port and abort the whole
					// connect, so the status never reports Connected.
					recordPortConnectFailure(true, port, ioe);
				} catch (DeviceException de) {
					recordPortConnectFailure(true, port, de);
				} catch (Exception e) {
					e.printStackTrace();
					recordPortConnectFailure(true, port, e);
				}
			}
		} else {
			logger.finest("No additional openConnection commands to send");
		}
		logger.finest("Exiting bringUpConnection");
		deviceManager.sendNewStatusText(port.getPortId() + ": Connected (" + DeviceMap.getDeviceDisplayName(deviceManager.device_getConnectedDeviceId()) + ")");
		deviceListeners.fire("connectProgress", 100);
	}
	
	/**
	 * Rethrows only when throwEx is true, and then closes the port first.
	 */
	private void recordPortConnectFailure(boolean throwEx, DevicePort port, Exception ex) throws IOException, DeviceException {
		logger.fine("Connect on " + port.getPortId() + " failed: " + ex.toString());
		String errorMsg = ex.getMessage();
		if (errorMsg == null) {
			errorMsg = ex.toString();
		}
		// Prefixes the port id once, so messages that already carry it are not doubled.
		if (!errorMsg.startsWith(port.getPortId())) {
			errorMsg = port.getPortId() + ": " + errorMsg;
		}
		deviceManager.sendNewStatusText(errorMsg);
		
		// detach the rx thread from the port
		this.rxThread.setPort(null);
		
		if (throwEx) {
			port.close();
			if (ex instanceof IOException) {
				throw ((IOException) ex);
			} else if (ex instanceof DeviceException) {
				throw ((DeviceException) ex);
			} else {
				throw new DeviceUnexpectedException(ex);
			}
		}
	}
	
	/**
	 * Returns true only when a reconnect was attempted, and the caller then treats that as a
	 * recent autoconnect. The waiters on cmdRec are notified exactly once, whether or not the send
	 * succeeded.
	 */
	private boolean tryToSend(CommandRec cmdRec) {
		logger.finer("Attempting to send command to device");
		boolean didAutoConnect = false;
		if (!trySingleSend(cmdRec)) {
			// if we failed and we're disconnected, see if we can autoconnect
			if (!deviceManager.device_isConnected() && cmdRec.isAutoConnect()) {
				didAutoConnect = true;
				if (tryToConnect(cmdRec)) {
					// just try to send again, and if it fails for any reason, then
					// we exit here.
					trySingleSend(cmdRec);
				}
			}
		}
		// notify any potential waiters (doesn't matter whether
		// send attempt was successful)
		synchronized (cmdRec) {
			cmdRec.notifyAll();
		}
		logger.finest("tryToSend exiting, didAutoConnect=" + didAutoConnect);
		return didAutoConnect;
	}
		
	private boolean trySingleSend(CommandRec cmdRec) throws ThreadDeath {
		boolean sendSuccess = false;
		try {			
			Object receivedObject = deviceManager.device_sendCommand(cmdRec.getCommandToSend());
			// We've sent a command successfully, so clear any
			// remembered failure
			cmdRec.setException(null);
			cmdRec.setResponse(receivedObject);
			sendSuccess = true;
		} catch (IOException ioe) {
			logger.finer("Failed to send command: " + ioe);
			cmdRec.setException(ioe);
		} catch (DeviceException de) {
			logger.finer("Failed to send command: " + de);
			cmdRec.setException(de);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Exception e) {
			// need to catch everything so the send attempt will ALWAYS exit
			logger.finer("Unexpected failure while sending command: " + e);
			cmdRec.setException(new DeviceUnexpectedException(e));
		}
		return sendSuccess;
	}
	
	private void failUnsentCommand(CommandRec cmdRec, Exception e) {
		logger.fine("Failing unset command rec " + cmdRec + " with exception " + e.toString());
		if (cmdRec != null) {
			// record the failure and wake anyone waiting on the command
			synchronized (cmdRec) {
				cmdRec.setException(e);
				cmdRec.notifyAll();
			}
		}
	}
	
	/**
	 * FIFO append. notifyAll wakes the tx thread from its wait inside run().
	 */
	synchronized void addUnsentCommandRec(CommandRec cmdRec) {
		// now add our command to the unsent list
    	this.unsentCommandRecs.add(cmdRec);
    	// wake the tx thread if it's wait()ing in its message loop
    	this.notifyAll();
    }
	
	protected long getPollIntervalMillis() {
		// A pollsPerMinute value of 0 disables polling. Example: 30 polls per minute gives 2000
		// ms.
		long pollSleepMillis = Long.MAX_VALUE; /* Default: poll request disabled */
		
		if (deviceManager.getPollsPerMinute() != 0) {
			pollSleepMillis = 60000L / deviceManager.getPollsPerMinute();
		}
		return pollSleepMillis;
	}
	
	protected long getAutoConnectIntervalMillis() {
		return 3000;
	}
}
