/*
 * Keeps one shared live dataset wired to up to two device datastream interfaces, with slot 0 for
 * the main device and slot 1 for the aux device. The factory listener fills these slots from
 * property events. It gives each interface a StreamListener, which pushes packets into the
 * dataset, and a property listener, which refreshes the cached TOC when the device cache data
 * changes. setStreaming rebuilds the dataset from fresh TOCs and configs before it turns the
 * interfaces on. The TOCs and the screen rate are published as bound properties, and the rate is
 * also saved in preferences.
 */
package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.exception.DeviceInternalException;
import com.daldeno.ecmlink.device.exception.DeviceInvalidStateException;
import com.jgoodies.binding.beans.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Enclosing class for the actively running dataset and related info: the live dataset, the TOCs of the main and
 * auxiliary devices and the streaming state.
 */
public final class DatasetManager extends Model
{
	public static final String PROPERTYNAME_STREAMING = "streaming";
	public static final String PROPERTYNAME_SCREEN_UPDATE_HZ = "screenupdatehz";
	public static final String PROPERTYNAME_MAIN_TOC = "mainTOC";
	public static final String PROPERTYNAME_AUX_TOC = "auxTOC";

	/**
	 * Written only by setStreaming, and only after the devices were started or stopped without
	 * throwing; StreamListener reads it to drop data.
	 */
	private boolean streaming = false;

	/**
	 * Loaded from preferences in the constructor, falling back to 10 Hz, and saved again on every
	 * set.
	 */
	private float screenUpdateHz;
	private static final float DEFAULT_SCREEN_UPDATE_HZ = 10.0f;

	/**
	 * Sizes both parallel arrays; every loop below walks indices 0 and 1.
	 */
	public static final int MAX_MANAGER_COUNT = 2;  //Main, plus expansion
	public static final int MAIN_DEVICE_INDEX = 0;
	public static final int AUX_DEVICE_INDEX = 1;
	
	/**
	 * Filled only by deviceFactoryListener; a slot stays null until a manager with a non-null
	 * datastream interface is announced for it.
	 */
	private final DeviceManager[] managers;

	private final DeviceDatastreamInterface[] datastreamInterfaces;

	private final Dataset liveDataset;

	private LocationTOC mainTOC;
	private LocationTOC auxTOC; //May be null if there is no expander

	private static DatasetManager instance;
	private static Object createMutex = new Object();
	
	private static final Logger logger = Logger.getLogger(DatasetManager.class.getName());
	private static final boolean LOGFINE = logger.isLoggable(Level.FINE);

	private DatasetManager()
	{
		managers = new DeviceManager[MAX_MANAGER_COUNT];
		datastreamInterfaces = new DeviceDatastreamInterface[MAX_MANAGER_COUNT];
		Arrays.fill(managers, null); //Just in case...
		Arrays.fill(datastreamInterfaces, null);

		// deviceFactoryListener is a field initializer, so it is already assigned when this
		// constructor body runs.
		DeviceManagerFactory.getInstance().
			addPropertyChangeListener(deviceFactoryListener);

		screenUpdateHz = getPrefsNode().getFloat(PROPERTYNAME_SCREEN_UPDATE_HZ,
			DEFAULT_SCREEN_UPDATE_HZ);

		liveDataset = new Dataset();
	}

	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each building an instance.
	 */
	public static DatasetManager getInstance()
	{
		if (instance == null)
		{
			synchronized(createMutex)
			{
				if (instance == null)
					instance = new DatasetManager();
			}
		}
		return instance;
	}
	
	public Dataset getLiveDataset()
	{
		return liveDataset;
	}

	/**
	 * Returns the cached TOC if there is one; otherwise it reads without forcing and caches the
	 * result. A null result, such as when there is no interface, leaves the cache empty, so the
	 * next call reads again.
	 */
	public LocationTOC getLiveMainTOC() throws DeviceException, IOException
	{
		if (mainTOC != null)
			return mainTOC;
		setMainTOC(getLiveTOC(MAIN_DEVICE_INDEX));
		return mainTOC;
	}
	
	public void setLiveMainTOC(LocationTOC mainTOC) throws DeviceException, IOException
	{
		// mainTOC is not changed here, so getMainTOC keeps returning the old value until
		// setMainTOC runs, for example from the deviceCacheData listener.
		setLiveTOC(MAIN_DEVICE_INDEX, mainTOC);
	}
	
	public LocationTOC getMainTOC() { return mainTOC; }
	
	protected void setMainTOC(LocationTOC mainTOC)
	{
		LocationTOC oldMainTOC = this.mainTOC;
		this.mainTOC = mainTOC;
		// The true flag makes the JGoodies change check compare by identity, so a new TOC object
		// equal to the old one still notifies listeners.
		firePropertyChange(PROPERTYNAME_MAIN_TOC, oldMainTOC, mainTOC, true);
	}
	
	public LocationTOC getLiveAuxTOC() throws DeviceException, IOException
	{
		if (auxTOC != null)
			return auxTOC;
		setAuxTOC(getLiveTOC(AUX_DEVICE_INDEX));
		return auxTOC;
	}

	public void setLiveAuxTOC(LocationTOC auxTOC) throws DeviceException, IOException
	{
		setLiveTOC(AUX_DEVICE_INDEX, auxTOC);
	}
	
	public LocationTOC getAuxTOC() { return auxTOC; }

	protected void setAuxTOC(LocationTOC auxTOC)
	{
		LocationTOC old = this.auxTOC;
		this.auxTOC = auxTOC;
		firePropertyChange(PROPERTYNAME_AUX_TOC, old, auxTOC, true);
	}

	protected LocationTOC getLiveTOC(int managerIndex) throws DeviceException, IOException
	{
		// A missing interface yields null rather than an error; with forceRead false the interface
		// may answer from its cache.
		if (datastreamInterfaces[managerIndex] == null)
			return null;
		return datastreamInterfaces[managerIndex].getLiveTOC(false);
	}

	/**
	 * Passes the TOC on to the device interface at the given index.
	 * The TOC held in this manager is NOT updated when this call is made.
	 */
	public void setLiveTOC(int managerIndex, LocationTOC liveTOC) throws DeviceException, IOException
	{
		// Unlike getLiveTOC, a missing interface is an error here, since the TOC would have
		// nowhere to go.
		if (datastreamInterfaces[managerIndex] == null)
			throw new DeviceInternalException("Can't set TOC on non-existent interface");
		datastreamInterfaces[managerIndex].setLiveTOC(liveTOC);
	}

	public float getScreenUpdateHz() { return screenUpdateHz; }

	public void setScreenUpdateHz(float screenUpdateHz)
	{
		float oldVal = this.screenUpdateHz;
		this.screenUpdateHz = screenUpdateHz;
		getPrefsNode().putFloat(PROPERTYNAME_SCREEN_UPDATE_HZ, screenUpdateHz);
		firePropertyChange(PROPERTYNAME_SCREEN_UPDATE_HZ, oldVal, screenUpdateHz);
	}

	public boolean isStreaming() { return streaming; }

	/**
	 * Guards only the check-and-mark of setStreamingInProgress; the device work itself runs
	 * outside the lock.
	 */
	Object setStreamingMutex = new Object();
	boolean setStreamingInProgress = false;
	public void setStreaming(boolean streaming) throws DeviceException, IOException
	{
		synchronized(setStreamingMutex)
		{
			// A call made while another is under way returns at once without waiting, so a stop
			// requested during a start is dropped.
			if (setStreamingInProgress)
				return;
			if (streaming == this.streaming)
				return; //Sanity: No change
			setStreamingInProgress = true;
		}
		try
		{
			if (streaming)
				startStreaming();
			else
				stopStreaming();

			// Reached only if start or stop did not throw; on an exception the flag stays as it
			// was and no event fires.
			boolean oldVal = this.streaming;
			this.streaming = streaming;

			//Tell the currently active Dataset instance whether it's allowed to store incoming data
			liveDataset.setStreamState(this.streaming);

			firePropertyChange(PROPERTYNAME_STREAMING, oldVal, streaming);
		}
		finally
		{
			setStreamingInProgress = false;
		}
	}

	/**
	 * The dataset is reset first so it already holds the fresh TOCs before any packet can arrive.
	 * If the reset or any interface throws, the finally block stops every connected interface,
	 * including those already started, and the exception still propagates.
	 */
	private synchronized void startStreaming() throws DeviceException, IOException
	{
		boolean streamingStarted = false;
		try
		{
			//Prepare new Dataset to hold incoming data...
			resetLiveDataset();

			for (int managerIdx = 0; managerIdx < MAX_MANAGER_COUNT; managerIdx++)
			{
				if (datastreamInterfaces[managerIdx] != null)
					datastreamInterfaces[managerIdx].setStreaming(true);
			}
			streamingStarted = true;
		}
		finally
		{
			if (! streamingStarted)
			{
				for (int managerIdx = 0; managerIdx < MAX_MANAGER_COUNT; managerIdx++)
				{
					safeStopStream(datastreamInterfaces[managerIdx]);
				}
			}
		}
	}

	/**
	 * Call this to flush out all current data and configuration so that a new set of data can be collected coherently.
	 * @throws DeviceException Invalid internal state or device communication problem
	 * @throws IOException Device communication exception
	 * @throws DeviceInvalidStateException A device interface returned a null TOC
	 */
	public void resetLiveDataset() throws DeviceException, IOException, DeviceInvalidStateException
	{
		// Slots without an interface stay null and go to reset as null; with no expander, for
		// example, the aux TOC and config are both null.
		LocationTOC[] devTOCs = new LocationTOC[MAX_MANAGER_COUNT];
		DeviceConfigData[] devConfigs = new DeviceConfigData[MAX_MANAGER_COUNT];
		for (int managerIdx = 0; managerIdx < MAX_MANAGER_COUNT; managerIdx++)
		{
			if (datastreamInterfaces[managerIdx] != null)
			{
				// forceRead true makes the interface read the TOC fresh instead of returning a
				// cached copy.
				devTOCs[managerIdx] = datastreamInterfaces[managerIdx].getLiveTOC(true);
				if (devTOCs[managerIdx] == null)
					throw new DeviceInvalidStateException("Received invalid null TOC");
				devConfigs[managerIdx] = datastreamInterfaces[managerIdx].getStaticConfigData();
			}
		}
		liveDataset.reset(devTOCs[MAIN_DEVICE_INDEX], devTOCs[AUX_DEVICE_INDEX], devConfigs[MAIN_DEVICE_INDEX],
			devConfigs[AUX_DEVICE_INDEX]);
	}
	
	private void safeStopStream(DeviceDatastreamInterface ddi)
	{
		// Exceptions are swallowed so that a failure stopping one device neither skips the rest
		// nor replaces the exception that caused the cleanup.
		if (ddi == null || (! ddi.isConnected()))
			return;
		try
		{
			ddi.setStreaming(false);
		}
		catch (Exception e)
		{
			logger.info("Failed to stop streaming of device");
		}
	}
	
	private synchronized void stopStreaming() throws DeviceException, IOException
	{
		// Interfaces that are not connected are skipped; the first exception ends the loop, and
		// the caller then leaves the streaming flag unchanged.
		for (int managerIdx = 0; managerIdx < MAX_MANAGER_COUNT; managerIdx++)
		{
			if (datastreamInterfaces[managerIdx] != null && datastreamInterfaces[managerIdx].isConnected())
				datastreamInterfaces[managerIdx].setStreaming(false);
		}
	}

	private static Preferences getPrefsNode()
	{
		return DataManager.getDataPrefsNode();
	}

	/**
	 * Receives the stream data of one device interface and feeds it into the live dataset while streaming is on.
	 */
	class StreamListener implements DatastreamListener
	{
		/**
		 * True for the interface in the main slot and false for the aux slot, as chosen by the
		 * factory listener.
		 */
		final boolean primaryDevice;

		StreamListener(boolean primaryDevice)
		{
			this.primaryDevice = primaryDevice;
		}

		public void streamDataReceived(List dataReceived)
		{
			// The flag turns true only after startStreaming returns, so packets that arrive during
			// startup are dropped as well.
			if (! streaming)
				return; //Extra check to keep stream data arriving after a stop out of the dataset
			liveDataset.newDataReceived(primaryDevice, dataReceived);
		}
	}

	class DeviceManagerPropertyListener implements PropertyChangeListener
	{
		final boolean isMain;

		public DeviceManagerPropertyListener(boolean isMain)
		{
			this.isMain = isMain;
		}

		public void propertyChange(PropertyChangeEvent e)
		{
			// All other property names are ignored.
			if ("deviceCacheData".equals(e.getPropertyName()))
			{
				try
				{
					if (LOGFINE)
						logger.fine("Was notified of new device cache data, isMain = " + isMain);
					//Just assume the TOC changed
					LocationTOC newTOC;
					if (isMain)
					{
						setMainTOC(getLiveTOC(MAIN_DEVICE_INDEX));
						// If the interface returns a null TOC, newTOC is null and the log line
						// below throws; the catch then logs that as a warning.
						newTOC = mainTOC;
					}
					else
					{
						setAuxTOC(getLiveTOC(AUX_DEVICE_INDEX));
						newTOC = auxTOC;
					}

					if (LOGFINE)
						logger.info("Got new TOC data, entries count = " + newTOC.getTOCEntries().size());
				}
				catch (Exception ex)
				{
					// If getLiveTOC throws, setMainTOC or setAuxTOC never runs and the previously
					// cached TOC stays in place.
					logger.log(Level.WARNING, "Manager indicated device data changed, but failed to provide TOC", ex);
				}
			}
		}
	}

	PropertyChangeListener deviceFactoryListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			boolean isMainPCLEvent;
			if ("mainDeviceManager".equals(e.getPropertyName()))
				isMainPCLEvent = true;
			else if ("auxDeviceManager".equals(e.getPropertyName()))
				isMainPCLEvent = false;
			else
				return;

			if (e.getNewValue() == null || (! (e.getNewValue() instanceof DeviceManager)))
			{
				logger.warning("DatasetManager received invalid DeviceManager instance, " + e.getNewValue());
				return;
			}

			DeviceManager newManager = (DeviceManager)e.getNewValue();
			DeviceDatastreamInterface ddi = newManager.getDatastreamInterface();
			// A manager without a datastream interface is ignored entirely, and any earlier
			// manager in that slot is kept.
			if (ddi == null)
				return;
			int managerIdx = ((isMainPCLEvent) ? MAIN_DEVICE_INDEX : AUX_DEVICE_INDEX);
			// Both arrays are written together so that one index always pairs a manager with its
			// own interface.
			managers[managerIdx] = newManager;
			datastreamInterfaces[managerIdx] = ddi;
			// Each announcement attaches a fresh StreamListener that carries the main/aux flag, so
			// packets reach the right side of the dataset.
			ddi.setDatastreamListener(new StreamListener(isMainPCLEvent));
			newManager.addPropertyChangeListener(
				new DeviceManagerPropertyListener(isMainPCLEvent));
		}
	};
}
