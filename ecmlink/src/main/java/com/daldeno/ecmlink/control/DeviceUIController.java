package com.daldeno.ecmlink.control;

import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.data.DeviceConfigData;
import com.daldeno.ecmlink.view.main.DatalogTab;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * This class is responsible for gluing device-specific UI adapters into the
 * main framework. It collects graph view actions from the adapters and
 * matches the known adapters with the correct DeviceManager instance as they
 * arrive.
 */
public class DeviceUIController implements PropertyChangeListener
{
	private DeviceUIAdapterInterface mainAdapter;
	private DeviceUIAdapterInterface auxAdapter;
	private Logger logger = Logger.getLogger(DeviceUIController.class.getName());
	/**
	 * Shared by every controller; add and the single-adapter check are locked on this list, while
	 * the lookups below iterate it without the lock.
	 */
	private static Collection knownAdapters = new ArrayList();

	public static void addKnownUIAdapter(DeviceUIAdapterInterface duiai)
	{
		synchronized (knownAdapters) {
			// The same adapter registered twice is stored once, so it cannot contribute its
			// actions or open a file twice.
			if (!knownAdapters.contains(duiai))
				knownAdapters.add(duiai);
		}
	}

	/**
	 * Registers this controller for changes of the main and aux device
	 * managers.
	 */
	public void initEventHandling()
	{
		// Main and aux changes arrive as separate property names, both handled by propertyChange.
		DeviceManagerFactory dmf = DeviceManagerFactory.getInstance();
		dmf.addPropertyChangeListener("mainDeviceManager", this);
		dmf.addPropertyChangeListener("auxDeviceManager", this);
	}

	public boolean openFile(File f)
	{
		boolean opened = false;
		// Adapters are tried in registration order and the first one that accepts the file ends
		// the search; false means none took it.
		Iterator i = knownAdapters.iterator();
		while (!opened && i.hasNext()) {
			DeviceUIAdapterInterface duiai = (DeviceUIAdapterInterface) i.next();
			if (duiai.openFile(f))
				opened = true;
		}

		return opened;
	}

	public DeviceUIAdapterInterface getMainAdapter()
	{
		return mainAdapter;
	}

	public DeviceUIAdapterInterface getAuxAdapter()
	{
		return auxAdapter;
	}

	/**
	 * Installs an adapter for a newly arrived main or aux device manager.
	 * 
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent ev)
	{
	    if ("mainDeviceManager".equals(ev.getPropertyName())) {
			// The first adapter wins; a later manager change is logged and ignored, and a null
			// adapter (none found) allows the next event to try again.
			if (mainAdapter != null)
				/*
				 * This shouldn't happen; the existing adapter is kept.
				 */
				logger.warning("Set new main adapter while old still existed!");
			else
				mainAdapter = installNewAdapter((DeviceManager) ev.getNewValue());
		} else if ("auxDeviceManager".equals(ev.getPropertyName())) {
			if (auxAdapter != null)
				/*
				 * This shouldn't happen; the existing adapter is kept.
				 */
				logger.warning("Set new aux adapter while old still existed!");
			else
				auxAdapter = installNewAdapter((DeviceManager) ev.getNewValue());
		}
	}

	public List getGraphViewEditActions(DatalogTab dt, boolean editing)
	{
		ArrayList actions = new ArrayList();

		// Live views ask only the installed main and aux adapters; saved datalogs ask every
		// registered adapter that supports either recorded device id.
		if (dt.isLiveView()) {
			/*
			 * If we are looking at live data, we need to scan the main
			 * and aux adapters for actions to perform
			 */
			if (mainAdapter != null) {
				List deviceActions = mainAdapter.getGraphViewEditActions(dt, editing);
				// Main-adapter actions come before aux-adapter actions; a null list from an
				// adapter adds nothing.
				if (deviceActions != null)
					actions.addAll(deviceActions);
			}
			if (auxAdapter != null) {
				List deviceActions = auxAdapter.getGraphViewEditActions(dt, editing);
				if (deviceActions != null)
					actions.addAll(deviceActions);
			}
		} else {
			/*
			 * This is not a live view. By looking at the deviceIds for each
			 * of main and aux data, we can figure out which adapters to query.
			 */
			int mainDeviceId = getMainDeviceId(dt);
			int auxDeviceId = getAuxDeviceId(dt);

			// Each adapter is queried at most once even when it supports both the main and aux
			// device ids.
			for (DeviceUIAdapterInterface duiai : (Collection<DeviceUIAdapterInterface>) knownAdapters) {
				if (duiai.supportsDeviceId(mainDeviceId) || duiai.supportsDeviceId(auxDeviceId)) {
					List deviceActions = duiai.getGraphViewEditActions(dt, editing);
					if (deviceActions != null)
						actions.addAll(deviceActions);
				}
			}
		}

		return actions;
	}

	/**
	 * A dataset without main config data yields id 0, which is passed to supportsDeviceId like any
	 * other id.
	 */
	private int getMainDeviceId(DatalogTab dt)
	{
		DeviceConfigData mainDeviceData = dt.getDataset().getMainConfigData();

		if (mainDeviceData == null)
			return 0;

		return mainDeviceData.getDeviceId();
	}

	private int getAuxDeviceId(DatalogTab dt)
	{
		DeviceConfigData auxDeviceData = dt.getDataset().getAuxConfigData();

		if (auxDeviceData == null)
			return 0;

		return auxDeviceData.getDeviceId();
	}

	public List getGraphViewExtActions(DatalogTab dt)
	{
		ArrayList actions = new ArrayList();

		if (dt.isLiveView()) {
			/*
			 * If we are looking at live data, we need to scan the main
			 * and aux adapters for actions to perform
			 */
			if (mainAdapter != null) {
				List deviceActions = mainAdapter.getGraphViewExtActions(dt);
				if (deviceActions != null)
					actions.addAll(deviceActions);
			}
			if (auxAdapter != null) {
				List deviceActions = auxAdapter.getGraphViewExtActions(dt);
				if (deviceActions != null)
					actions.addAll(deviceActions);
			}
		} else {
			/*
			 * This is not a live view. By looking at the deviceIds for each
			 * of main and aux data, we can figure out which adapters to query.
			 */
			int mainDeviceId = getMainDeviceId(dt);
			int auxDeviceId = getAuxDeviceId(dt);

			for (DeviceUIAdapterInterface duiai : (Collection<DeviceUIAdapterInterface>) knownAdapters) {
				if (duiai.supportsDeviceId(mainDeviceId) || duiai.supportsDeviceId(auxDeviceId)) {
					List deviceActions = duiai.getGraphViewExtActions(dt);
					if (deviceActions != null)
						actions.addAll(deviceActions);
				}
			}
		}

		return actions;
	}

	/**
	 * Scan the list of known adapters to find one that can operate against the
	 * specified DeviceManager
	 * 
	 * @param dm
	 *            the DeviceManager that needs a partner
	 * @return the desired adapter, null if one was not found
	 */
	public static DeviceUIAdapterInterface findAdapterFor(DeviceManager dm)
	{
		if (dm == null)
			return null;

		DeviceUIAdapterInterface newAdapter = null;

		Iterator i = knownAdapters.iterator();
		// First match in registration order wins, so an earlier, broader adapter hides later ones
		// for the same manager.
		while (newAdapter == null && i.hasNext()) {
			DeviceUIAdapterInterface duiai = (DeviceUIAdapterInterface) i.next();
			if (duiai.accept(dm))
				newAdapter = duiai;
		}

		return newAdapter;
	}

	private DeviceUIAdapterInterface installNewAdapter(DeviceManager dm)
	{
		DeviceUIAdapterInterface newAdapter = findAdapterFor(dm);
		// Activation always runs on the event dispatch thread; calling invokeAndWait from that
		// thread would throw, so the swap runs inline there.
		if (SwingUtilities.isEventDispatchThread())
			swapAdapterIn(newAdapter);
		else
			try {
				// Blocks until the adapter is active, so the adapter returned below is already
				// activated unless the wait failed.
				SwingUtilities.invokeAndWait(new SwapThread(newAdapter));
			} catch (InterruptedException e) {
				logger.warning("Internal error: invokeAndWait interrupted");
			} catch (InvocationTargetException e) {
				// Logs the adapter's own failure rather than the wrapper; the adapter is still
				// returned and stored even if activation threw.
				logger.warning("Internal error: invokeAndWait " + 
					(e.getCause() == null ? e : e.getCause()));
			}

		return newAdapter;
	}

	/**
	 * Activates the given adapter; a null adapter (none found) is ignored.
	 */
	void swapAdapterIn(DeviceUIAdapterInterface newAdapter)
	{
		// Null means no adapter accepted the manager, so there is nothing to activate.
		if (newAdapter != null)
			newAdapter.activate();
	}

	/**
	 * Swaps a new adapter in on the event dispatch thread.
	 */
	class SwapThread implements Runnable
	{
		DeviceUIAdapterInterface newAdapter;
		SwapThread(DeviceUIAdapterInterface newAdapter) { this.newAdapter = newAdapter; }
		public void run() { swapAdapterIn(newAdapter); }
	}
}
