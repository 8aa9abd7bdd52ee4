package com.daldeno.ecmlink.device;

import com.daldeno.ecmlink.util.XFormatter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This object is used by a DeviceManager-level instance to pull in data from a
 * serial port and decode it. A thread is created and started for each instance
 * of the DeviceManager it works with. It remains waiting for data to come in
 * until an exit request comes in.
 * 
 */
public class DeviceManagerRxThread extends Thread {
	/**
	 * The maximum size of the buffer to use for reading from the port.
	 */
	public static final int MAX_BUFFER_SIZE = 1024;

	/**
	 * Thread name used for the DeviceRxThread object. A distinctive name allows
	 * for easier debugging.
	 */
	public static final String RX_THREAD_NAME = "RxThread";

	/**
	 * The DeviceManager this belongs to.
	 */
	private DeviceManager deviceManager;

	/**
	 * Set to true to ask the thread to stop.
	 */
	private boolean backgroundDie = false;

	/**
	 * Logger for this thread.
	 */
	private Logger logger;

	/**
	 * Cached results for {@link Logger#isLoggable(Level)} for FINER value.
	 */
	private final boolean loggingFiner;

	/**
	 * Cached results for {@link Logger#isLoggable(Level)} for FINEST value.
	 */
	private final boolean loggingFinest;

	/**
	 * Holds the current port for the system to connect to. If it's null there's
	 * no point in poking the port because nothing's there.
	 */
	private DevicePort currentPort;

	/**
	 * Constructs a DeviceManagerRxThread object.
	 * 
	 * @param deviceManager
	 *            The device manager to use when data has been extracted from
	 *            the serial port and needs to be decoded.
	 */
	DeviceManagerRxThread(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
		this.setName(RX_THREAD_NAME);

		logger = Logger.getLogger(deviceManager.getClass().getName() + '.'
				+ RX_THREAD_NAME);
		// Log levels are read once, so changing the logger level later has no effect on this
		// thread's debug output.
		loggingFiner = logger.isLoggable(Level.FINER);
		loggingFinest = logger.isLoggable(Level.FINEST);
	}

	/**
	 * Asks the thread to quit running.
	 */
	synchronized void requestStop() {
		backgroundDie = true;
		// interrupt and notifyAll together wake the thread whether it is blocked in wait, in sleep
		// or in a port read.
		this.interrupt();
		this.notifyAll();
	}

	/**
	 * Sets the port to read from and wakes up the data processing thread.
	 * 
	 * @param newPort
	 *            The instance of the port to use. May be null to just wake it
	 *            up.
	 */
	synchronized void setPort(DevicePort newPort) {
		// Setting a new port wakes the thread; setting null makes it go idle after its current
		// read finishes.
		currentPort = newPort;
		this.notifyAll();
	}

	/**
	 * Standard thread's run method implementation. This overrides the default
	 * version in Thread to implement the desired functionality.
	 */
	public void run() {
		logger.fine("RxThread started up");

		byte buffer[] = new byte[MAX_BUFFER_SIZE];
		int rxData[] = new int[MAX_BUFFER_SIZE];

		DevicePort pollingPort;

		// Keep running until externally requested to die.
		while (true) {
			// Grab the port being used for polling. If it changes while
			// reading, it died or it's new, either way return to wait state
			// and try again.
			pollingPort = null;
			synchronized (this) {
				// The loop re-checks after each wake, so spurious wakeups and interrupts return to
				// waiting unless a port or a stop request is present.
				while (currentPort == null && !backgroundDie) {
					try {
						logger.finer("RxThread waiting for something to do");
						this.wait();
						logger.finer("RxThread woke up");
					} catch (InterruptedException e) {
						logger.info("RxThread wait loop was interrupted: " + e);
					}
				}
				if (backgroundDie) {
					logger.info(deviceManager.device_getPreferencesId()
							+ " shutting down by request");
					return;
				}
				// The port is copied under the lock so the read below runs without holding it,
				// letting setPort proceed during a long read.
				pollingPort = currentPort;
			}

			// Poll the port for data and let the system process it.
			try {
				int readSize = pollingPort.getData(buffer, 0, buffer.length);
				// Data read from a port that was replaced during the read is discarded, not parsed
				// against the new device.
				if (pollingPort != currentPort) {
					logger.finer("Got back from port read with new port installed!");
					continue;
				}
				// A negative read size marks the port as closed; zero means no data yet.
				if (readSize < 0) {
					// The port died; drop it if it is still the current one.
					dropCurrentPortIfSameAs(pollingPort);
				} else {
					// ===========================================================
					// DEBUG SECTION
					// ===========================================================
					if (loggingFiner) {
						logger.finest("Read size = " + readSize);
					}
					if (readSize == 0) {
						// Nothing read yet, wait a moment and try again.
						try {
							// A short pause keeps an idle port from spinning the CPU.
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					} else {
						// Convert the bytes to unsigned values for the parser.
						for (int i = 0; i < readSize; i++) {
							// Masking with 0xFF turns signed bytes into 0 to 255; for example the
							// byte -1 becomes 255.
							rxData[i] = (buffer[i] & 0x00FF);
							// ===========================================================
							// DEBUG SECTION
							// ===========================================================
							if (loggingFinest) {
								StringBuffer buf = new StringBuffer();
								buf.append("Input: 0x");
								buf.append(XFormatter.toHex2(rxData[i]));
								buf.append(" (");
								buf.append(Integer.toString(rxData[i]));
								buf.append(")");
								logger.finest(buf.toString());
							}
							// ===========================================================
							// DEBUG SECTION END
							// ===========================================================
						}

						deviceManager.device_parseAndDispatchRxData(rxData,
								readSize);
					}
				}
			} catch (ThreadDeath e) {
				// ThreadDeath is rethrown so Thread.stop still ends the thread instead of being
				// swallowed.
				throw e;
			} catch (InterruptedException e) {
				// Ignored; the loop checks for a stop request.
			} catch (IOException e) {
				// On an I/O error assume access to the port died.
				// Prevent this thread from continuing to try to pull
				// data from it.
				dropCurrentPortIfSameAs(pollingPort);
			}
		}
	}

	private synchronized void dropCurrentPortIfSameAs(DevicePort suspectPort) {
		logger.finer("Requested to drop port if same");
		// The port is cleared only if it is still the one that failed, so a port installed during
		// the read is not dropped by mistake.
		if (suspectPort == currentPort) {
			logger.finer("Port is same, so it's being dropped");
			currentPort = null;
		} else {
			logger.finer("Port is not same, so it's being kept");
		}
	}
}
